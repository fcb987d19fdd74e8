/*
 * Binder interface of the wake lock service, with three calls: read a boolean by key, and register
 * or unregister an event listener. Clients pass the service's IBinder to asInterface and get
 * either the local object or a Proxy. The Proxy writes the interface token and the arguments into
 * a Parcel and transacts with a call code. On the other side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the real method and writes the result. Both sides
 * must agree on the descriptor, the call codes and the argument order.
 */
package bratania.android.wake_lock_service;

import android.os.IBinder;

public interface IWakeLockService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements bratania.android.wake_lock_service.IWakeLockService {
        /**
         * Interface token the Proxy writes before each call and enforceInterface checks; a
         * mismatch makes the call fail with SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "bratania.android.wake_lock_service.IWakeLockService";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it and asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an bratania.android.wake_lock_service.IWakeLockService interface,
         * generating a proxy if needed.
         */
        public static bratania.android.wake_lock_service.IWakeLockService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A null binder gives null. In the same process the local object is returned as is, so
            // calls are direct Java calls; across processes a Proxy wraps the binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof bratania.android.wake_lock_service.IWakeLockService))) {
                return ((bratania.android.wake_lock_service.IWakeLockService) iin);
            }
            return new bratania.android.wake_lock_service.IWakeLockService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the platform's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The boolean goes back as an int, 1 for true and 0 for false, which the Proxy
                // reads back as true when non-zero.
                case TRANSACTION_getBooleanValue: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.getBooleanValue(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // The listener arrives as a binder and is turned into a listener object, or into
                // null if a null binder was sent.
                case TRANSACTION_registerEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    bratania.android.wake_lock_service.IWakeLockServiceEventListener _arg0;
                    _arg0 = bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder());
                    this.registerEventListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    bratania.android.wake_lock_service.IWakeLockServiceEventListener _arg0;
                    _arg0 = bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterEventListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Call codes follow FIRST_CALL_TRANSACTION in method order. Stub and Proxy share them, so
         * the values must match in the client and the service process.
         */
        static final int TRANSACTION_getBooleanValue = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterEventListener = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Client-side form of a remote binder; each method makes one synchronous transact call
         * with flags 0.
         */
        private static class Proxy implements bratania.android.wake_lock_service.IWakeLockService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getBooleanValue(java.lang.String key) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getBooleanValue, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerEventListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterEventListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

    /**
     * Implemented by the service; across processes it may throw RemoteException when the binder
     * dies.
     */
    boolean getBooleanValue(java.lang.String key) throws android.os.RemoteException;

    void registerEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener) throws android.os.RemoteException;

    void unregisterEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener) throws android.os.RemoteException;
}
