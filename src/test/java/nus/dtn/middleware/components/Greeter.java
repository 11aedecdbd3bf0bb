package nus.dtn.middleware.components;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the test components provide: a greeting for a name, one string each way.
 */
public interface Greeter {

	String greet(String name);

	/** Calls a Greeter through its binder, as a client in another bundle or process does. */
	static String call(IBinder binder, String name) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(name);
			// GreeterBinder answers every code alike and reads just the one string written here.
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			return reply.readString();
		} finally {
			// The pooled parcels are recycled even when transact throws.
			reply.recycle();
			data.recycle();
		}
	}
}
