package nus.dtn.middleware.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the binder driver between two processes: a binder as another process sees it. It
 * has no local interface, so callers go through their Proxy, and each transaction reaches the
 * target binder's onTransact as parcels.
 */
public class RemoteBinder extends Binder {

	private final IBinder target;

	public RemoteBinder(IBinder target) {
		this.target = target;
	}

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		return null;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Even one-way calls run synchronously here, unlike a real binder.
		return target.transact(code, data, reply, flags);
	}
}
