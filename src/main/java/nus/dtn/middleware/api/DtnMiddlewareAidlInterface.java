/*
 * Defines the binder contract between DtnMiddlewareProxy and the middleware service as a Stub and
 * Proxy pair in the usual AIDL form. Stub, on the service side, unpacks each transaction, calls
 * the matching method of its subclass and packs the result. Proxy, on the client side, packs the
 * arguments, sends the transaction and unpacks the reply. Both sides share the descriptor and the
 * transaction codes, and every reply carries, in this order, the exception header, the result if
 * any, and the ErrorCode. A change to one side's order of reads or writes must be made on the
 * other side too.
 */
package nus.dtn.middleware.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder form of the middleware service, as DtnMiddlewareProxy calls it. Every call reports its
 * outcome in the ErrorCode out-parameter: 0 means success, any other code comes with a message.
 */
public interface DtnMiddlewareAidlInterface extends IInterface {
    /**
     * Loads the component jar at the given location and returns its cookie.
     */
    public String loadComponent(String jarLocation, IBinder yourBinder, ErrorCode status)
            throws RemoteException;

    /**
     * Unloads the component with the given cookie.
     */
    public void unloadComponent(String cookie, ErrorCode status) throws RemoteException;

    /**
     * Returns the interfaces that the component with the given cookie provides.
     */
    public List<DtnInterface> getProvidedInterfaces(String cookie, IBinder yourBinder,
            ErrorCode status) throws RemoteException;

    /**
     * Returns the named interface that the component with the given cookie provides.
     */
    public DtnInterface getProvidedInterface(String cookie, String interfaceName,
            IBinder yourBinder, ErrorCode status) throws RemoteException;

    /**
     * Returns one interface of the given name that matches the filter.
     */
    public DtnInterface getInterface(String interfaceName, String filter, IBinder yourBinder,
            ErrorCode status) throws RemoteException;

    /**
     * Returns all the interfaces of the given name that match the filter.
     */
    public List<DtnInterface> getInterfaces(String interfaceName, String filter,
            IBinder yourBinder, ErrorCode status) throws RemoteException;

    /**
     * Releases the interface obtained with the given cookie.
     */
    public void ungetInterface(String cookie, ErrorCode status) throws RemoteException;

    /**
     * Registers a component-event listener; it crosses the binder as its IBinder and the stub
     * turns it back into a listener with ComponentAidlListener.Stub.asInterface.
     */
    public void addComponentListener(ComponentAidlListener listener, ErrorCode status)
            throws RemoteException;

    /**
     * Removes a component listener; it is sent and rebuilt the same way as in
     * addComponentListener.
     */
    public void removeComponentListener(ComponentAidlListener listener, ErrorCode status)
            throws RemoteException;

    /**
     * Registers an interface-event listener, sent and rebuilt the same way as a component
     * listener.
     */
    public void addInterfaceListener(InterfaceAidlListener listener, ErrorCode status)
            throws RemoteException;

    /**
     * Removes an interface listener, sent the same way.
     */
    public void removeInterfaceListener(InterfaceAidlListener listener, ErrorCode status)
            throws RemoteException;

    /**
     * Returns the components currently loaded.
     */
    public List<DtnComponent> getComponents(ErrorCode status) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements DtnMiddlewareAidlInterface {
        /**
         * Written as the interface token before each call's arguments and checked by
         * enforceInterface on arrival; attachInterface and queryLocalInterface also key on it, so
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "nus.dtn.middleware.api.DtnMiddlewareAidlInterface";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface on this binder in the same
            // process gets the object itself back and skips the parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an DtnMiddlewareAidlInterface interface,
         * generating a proxy if needed.
         */
        public static DtnMiddlewareAidlInterface asInterface(IBinder obj) {
            // A null binder yields a null interface instead of a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // Only an in-process binder that attached an interface under DESCRIPTOR answers here,
            // and the instanceof check makes sure what it attached really is this interface; any
            // other binder, including one from another process, is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DtnMiddlewareAidlInterface))) {
                return ((DtnMiddlewareAidlInterface) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each call gets a fresh ErrorCode, written into the reply after the result, so the
         * proxy can read it back into the caller's object.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Created anew for each transaction, so no status carries over from one call to the
            // next; the implementation fills it in and each case writes it after the result.
            ErrorCode _status = new ErrorCode();
            switch (code) {
            // The standard descriptor query carries no interface token, so it is answered without
            // enforceInterface.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_loadComponent: {
                // Throws SecurityException if the token the caller wrote is not DESCRIPTOR, so a
                // transaction meant for another interface is rejected before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in exactly the order Proxy.loadComponent wrote them: jar
                // location, then the caller's binder.
                String _arg0 = data.readString();
                IBinder _arg1 = data.readStrongBinder();
                String _result = this.loadComponent(_arg0, _arg1, _status);
                // The no-exception header must come before the result, because Proxy.call consumes
                // it with readException before anything else is read.
                reply.writeNoException();
                reply.writeString(_result);
                // Example reply for a load: header, cookie string, then ErrorCode;
                // Proxy.loadComponent reads the cookie and then the ErrorCode into the caller's
                // status, so swapping these two writes would scramble both values.
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_unloadComponent: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                this.unloadComponent(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_getProvidedInterfaces: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                IBinder _arg1 = data.readStrongBinder();
                List<DtnInterface> _result = this.getProvidedInterfaces(_arg0, _arg1, _status);
                reply.writeNoException();
                // A typed list is written with its length first and read back by
                // createTypedArrayList with DtnInterface.CREATOR; a null list travels as length -1
                // and comes back as null.
                reply.writeTypedList(_result);
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_getProvidedInterface: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                IBinder _arg2 = data.readStrongBinder();
                DtnInterface _result = this.getProvidedInterface(_arg0, _arg1, _arg2, _status);
                reply.writeNoException();
                // A single interface goes through writeInterface, which adds a presence flag so
                // that a null result survives the trip.
                writeInterface(reply, _result);
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_getInterface: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                IBinder _arg2 = data.readStrongBinder();
                DtnInterface _result = this.getInterface(_arg0, _arg1, _arg2, _status);
                reply.writeNoException();
                writeInterface(reply, _result);
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_getInterfaces: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                IBinder _arg2 = data.readStrongBinder();
                List<DtnInterface> _result = this.getInterfaces(_arg0, _arg1, _arg2, _status);
                reply.writeNoException();
                reply.writeTypedList(_result);
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_ungetInterface: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                this.ungetInterface(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_addComponentListener: {
                data.enforceInterface(DESCRIPTOR);
                // The listener arrives as a bare binder and is turned back into a
                // ComponentAidlListener by that type's Stub.asInterface before the implementation
                // sees it.
                ComponentAidlListener _arg0 = ComponentAidlListener.Stub.asInterface(data
                        .readStrongBinder());
                this.addComponentListener(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_removeComponentListener: {
                data.enforceInterface(DESCRIPTOR);
                ComponentAidlListener _arg0 = ComponentAidlListener.Stub.asInterface(data
                        .readStrongBinder());
                this.removeComponentListener(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_addInterfaceListener: {
                data.enforceInterface(DESCRIPTOR);
                InterfaceAidlListener _arg0 = InterfaceAidlListener.Stub.asInterface(data
                        .readStrongBinder());
                this.addInterfaceListener(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_removeInterfaceListener: {
                data.enforceInterface(DESCRIPTOR);
                InterfaceAidlListener _arg0 = InterfaceAidlListener.Stub.asInterface(data
                        .readStrongBinder());
                this.removeInterfaceListener(_arg0, _status);
                reply.writeNoException();
                _status.writeToParcel(reply, 0);
                return true;
            }
            case TRANSACTION_getComponents: {
                data.enforceInterface(DESCRIPTOR);
                // Carries no argument besides the token; the list goes out like the interface
                // lists, but holds DtnComponent objects.
                List<DtnComponent> _result = this.getComponents(_status);
                reply.writeNoException();
                reply.writeTypedList(_result);
                _status.writeToParcel(reply, 0);
                return true;
            }
            }
            // Codes not handled above go to Binder.onTransact, which handles the system codes and
            // returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The leading int is a presence flag: 0 means a null interface, 1 means one follows.
         */
        private static void writeInterface(Parcel reply, DtnInterface dtnInterface) {
            // Example: a null result writes just the int 0; a found interface writes 1 followed by
            // the DtnInterface's own parcel form, and readInterface calls the CREATOR only when
            // the int is not 0.
            if ((dtnInterface != null)) {
                reply.writeInt(1);
                dtnInterface.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        /** Remote-side proxy that forwards calls to the binder. */
        private static class Proxy implements DtnMiddlewareAidlInterface {
            /**
             * The binder every call is sent to, and what asBinder hands out for this proxy.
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
             * Sends the call and rethrows on this side any exception the remote side reported.
             * The reply is then positioned at the result.
             */
            private void call(int code, Parcel _data, Parcel _reply) throws RemoteException {
                // Flags 0 make the call two-way, so transact returns only once the reply is filled
                // in; readException must run before any other read because the header sits at the
                // start of the reply.
                mRemote.transact(code, _data, _reply, 0);
                _reply.readException();
            }

            /**
             * The read order must mirror the writes in Stub.writeInterface.
             */
            private static DtnInterface readInterface(Parcel _reply) {
                // Any non-zero flag counts as present, although writeInterface only ever writes 1.
                if ((0 != _reply.readInt())) {
                    return DtnInterface.CREATOR.createFromParcel(_reply);
                }
                return null;
            }

            public String loadComponent(String jarLocation, IBinder yourBinder, ErrorCode status)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Each proxy method writes the token first and then its arguments in the order
                    // the matching Stub case reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jarLocation);
                    _data.writeStrongBinder(yourBinder);
                    // Once call returns, the reply's read position is just past the header, at the
                    // cookie.
                    call(Stub.TRANSACTION_loadComponent, _data, _reply);
                    String _result = _reply.readString();
                    // Copies the service's ErrorCode into the caller's object, which is how the
                    // out-parameter gets its value; it is read after the result because the stub
                    // wrote it last.
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    // Both parcels go back to the pool in finally, on success and when transact or
                    // readException throws, and neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unloadComponent(String cookie, ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cookie);
                    call(Stub.TRANSACTION_unloadComponent, _data, _reply);
                    status.readFromParcel(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<DtnInterface> getProvidedInterfaces(String cookie, IBinder yourBinder,
                    ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cookie);
                    _data.writeStrongBinder(yourBinder);
                    call(Stub.TRANSACTION_getProvidedInterfaces, _data, _reply);
                    // Reads the list the stub wrote with writeTypedList; a null list from the
                    // service comes back here as null rather than empty.
                    List<DtnInterface> _result = _reply.createTypedArrayList(DtnInterface.CREATOR);
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public DtnInterface getProvidedInterface(String cookie, String interfaceName,
                    IBinder yourBinder, ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cookie);
                    _data.writeString(interfaceName);
                    _data.writeStrongBinder(yourBinder);
                    call(Stub.TRANSACTION_getProvidedInterface, _data, _reply);
                    // Reads through the presence flag, so a null interface from the service
                    // returns null, and the ErrorCode is still read after it.
                    DtnInterface _result = readInterface(_reply);
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public DtnInterface getInterface(String interfaceName, String filter,
                    IBinder yourBinder, ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(interfaceName);
                    // A null filter is written as a null string and read back as null by the stub,
                    // so the implementation sees the same null.
                    _data.writeString(filter);
                    _data.writeStrongBinder(yourBinder);
                    call(Stub.TRANSACTION_getInterface, _data, _reply);
                    DtnInterface _result = readInterface(_reply);
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<DtnInterface> getInterfaces(String interfaceName, String filter,
                    IBinder yourBinder, ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(interfaceName);
                    _data.writeString(filter);
                    _data.writeStrongBinder(yourBinder);
                    call(Stub.TRANSACTION_getInterfaces, _data, _reply);
                    List<DtnInterface> _result = _reply.createTypedArrayList(DtnInterface.CREATOR);
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void ungetInterface(String cookie, ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cookie);
                    call(Stub.TRANSACTION_ungetInterface, _data, _reply);
                    status.readFromParcel(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void addComponentListener(ComponentAidlListener listener, ErrorCode status)
                    throws RemoteException {
                sendListener(Stub.TRANSACTION_addComponentListener, listener, status);
            }

            public void removeComponentListener(ComponentAidlListener listener, ErrorCode status)
                    throws RemoteException {
                sendListener(Stub.TRANSACTION_removeComponentListener, listener, status);
            }

            public void addInterfaceListener(InterfaceAidlListener listener, ErrorCode status)
                    throws RemoteException {
                sendListener(Stub.TRANSACTION_addInterfaceListener, listener, status);
            }

            public void removeInterfaceListener(InterfaceAidlListener listener, ErrorCode status)
                    throws RemoteException {
                sendListener(Stub.TRANSACTION_removeInterfaceListener, listener, status);
            }

            /**
             * The four listener calls differ only in their code: the listener travels as its
             * binder, and the stub turns it back into a listener of the right type.
             */
            private void sendListener(int code, IInterface listener, ErrorCode status)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder instead of failing on this side.
                    _data.writeStrongBinder(((listener != null) ? (listener.asBinder()) : (null)));
                    call(code, _data, _reply);
                    status.readFromParcel(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<DtnComponent> getComponents(ErrorCode status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    call(Stub.TRANSACTION_getComponents, _data, _reply);
                    // Same list form as the interface lists, rebuilt with DtnComponent.CREATOR.
                    List<DtnComponent> _result = _reply.createTypedArrayList(DtnComponent.CREATOR);
                    status.readFromParcel(_reply);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, one per method, used by both
         * the Stub switch and every Proxy method; each must stay unique, and both ends must share
         * the same numbering or a call would run a different method.
         */
        static final int TRANSACTION_loadComponent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unloadComponent = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getProvidedInterfaces = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getProvidedInterface = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getInterface = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getInterfaces = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_ungetInterface = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_addComponentListener = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_removeComponentListener = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_addInterfaceListener = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_removeInterfaceListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getComponents = (IBinder.FIRST_CALL_TRANSACTION + 11);
    }
}
