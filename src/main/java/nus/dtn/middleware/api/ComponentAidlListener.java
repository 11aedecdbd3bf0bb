/*
 * Binder plumbing that lets a component-event listener be called from another process. The calling
 * side goes through Proxy, which writes an interface token, then a presence flag of 1 followed by
 * the event's fields (or 0 for a null event), and waits for the reply. The receiving side's
 * Stub.onTransact checks the token, rebuilds the event, calls onComponentEvent and writes a
 * success marker. asInterface skips all of this when the binder lives in the same process. Proxy's
 * write order must match the order Stub reads in.
 */
package nus.dtn.middleware.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ComponentAidlListener extends IInterface {
    /**
     * Called when a bundle event occurs.
     * 
     * @param event
     *            The event that occurred.
     */
    public void onComponentEvent(ComponentEvent event) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ComponentAidlListener {
        /**
         * Proxy writes this token and the stub checks it, so both sides must use the same string
         * or the call is rejected.
         */
        private static final String DESCRIPTOR = "nus.dtn.middleware.api.ComponentAidlListener";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // very object to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ComponentAidlListener interface,
         * generating a proxy if needed.
         */
        public static ComponentAidlListener asInterface(IBinder obj) {
            // A null binder gives a null listener, not a proxy.
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder is a local Stub, so same-process calls go
            // straight to the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ComponentAidlListener))) {
                return ((ComponentAidlListener) iin);
            }
            // Otherwise every call is marshalled through the remote binder's transact.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            // Standard descriptor query: the caller asks which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onComponentEvent: {
                // Reads and checks the token the proxy wrote first; it must run before the flag is
                // read, or the parcel position would be wrong.
                data.enforceInterface(DESCRIPTOR);
                ComponentEvent _arg0;
                // The leading int is a presence flag: 0 gives a null event, any other value means
                // the event's fields follow in writeToParcel order.
                if ((0 != data.readInt())) {
                    _arg0 = ComponentEvent.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                this.onComponentEvent(_arg0);
                // Marks success, so the proxy's readException returns normally.
                reply.writeNoException();
                return true;
            }
            }
            // Codes this stub does not handle fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Remote-side proxy that forwards calls to the binder. */
        private static class Proxy implements ComponentAidlListener {
            /**
             * Binder of the other side. asBinder returns it so the listener can be passed on or
             * compared.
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
             * Called when a bundle event occurs.
             * 
             * @param event
             *            The event that occurred.
             */
            public void onComponentEvent(ComponentEvent event) throws RemoteException {
                // Both parcels come from Android's pool and are returned in finally, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This flag must mirror what the stub reads: 1 followed by the fields, or just
                    // 0 for null.
                    if ((event != null)) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking call that returns only after the remote
                    // onTransact finishes.
                    mRemote.transact(Stub.TRANSACTION_onComponentEvent, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply; otherwise it
                    // just consumes the success marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The interface's only method takes the first user transaction code. The proxy sends this
         * code and the stub switches on it.
         */
        static final int TRANSACTION_onComponentEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
