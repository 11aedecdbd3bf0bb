/*
 * Binder plumbing that lets a middleware-event listener be called from another process, in one
 * direction only. Proxy writes a token, then a presence flag and the event's type, and sends it
 * with FLAG_ONEWAY, so the caller does not wait and gets no reply parcel. Stub.onTransact checks
 * the token, rebuilds the event and calls onMiddlewareEvent without writing any result.
 * asInterface returns the local object directly within one process. Proxy's write order must match
 * the order Stub reads in.
 */
package nus.dtn.middleware.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MiddlewareAidlListener extends IInterface {
    /**
     * Called when a middleware event occurs.
     * 
     * @param event
     *            The event that occurred.
     */
    public void onMiddlewareEvent(MiddlewareEvent event) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements MiddlewareAidlListener {
        /**
         * Token the proxy writes and the stub enforces. Both sides must use the same value.
         */
        private static final String DESCRIPTOR = "nus.dtn.middleware.api.MiddlewareAidlListener";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface in asInterface find this object for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an MiddlewareAidlListener interface,
         * generating a proxy if needed.
         */
        public static MiddlewareAidlListener asInterface(IBinder obj) {
            // A null binder gives a null listener.
            if ((obj == null)) {
                return null;
            }
            // A local Stub is returned as is, so in-process calls bypass parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof MiddlewareAidlListener))) {
                return ((MiddlewareAidlListener) iin);
            }
            // A binder from another process is wrapped so each call becomes a one-way transact.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            // Replies to the framework's descriptor query.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onMiddlewareEvent: {
                // Checks the token before the flag is read, keeping the parcel position aligned.
                data.enforceInterface(DESCRIPTOR);
                MiddlewareEvent _arg0;
                // 0 stands for a null event. Otherwise the single int eventType follows.
                if ((0 != data.readInt())) {
                    _arg0 = MiddlewareEvent.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                // Nothing is written to the reply: the proxy sends one-way and passes no reply
                // parcel, so no result or exception is sent back to the caller.
                this.onMiddlewareEvent(_arg0);
                return true;
            }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Remote-side proxy that forwards calls to the binder. */
        private static class Proxy implements MiddlewareAidlListener {
            /**
             * The remote binder, exposed through asBinder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Called when a middleware event occurs.
             * 
             * @param event
             *            The event that occurred.
             */
            public void onMiddlewareEvent(MiddlewareEvent event) throws RemoteException {
                // Only a data parcel is needed, because a one-way call has no reply. It is
                // recycled in finally.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag, mirrored by the stub's readInt.
                    if ((event != null)) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the listener to run,
                    // so the sender is not held up by it.
                    mRemote.transact(Stub.TRANSACTION_onMiddlewareEvent, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * The only method's code, taken from the first user transaction value.
         */
        static final int TRANSACTION_onMiddlewareEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
