/*
 * Defines a Binder IPC listener that receives integer state changes and android.os.Message objects
 * across processes. The sending side, Proxy, writes the interface token and arguments into a
 * Parcel and sends a one-way transaction. The receiving side, Stub.onTransact, checks the token,
 * rebuilds the arguments and calls the abstract methods that an implementation supplies.
 * asInterface hands back the Stub itself when the binder lives in the same process, and wraps a
 * remote binder in a Proxy otherwise. Because both calls are one-way, no reply is read and callers
 * do not wait for the listener to finish.
 */
package bratania.android.wake_lock_service;

import android.os.IBinder;

public interface IWakeLockServiceEventListener extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements bratania.android.wake_lock_service.IWakeLockServiceEventListener {
        /**
         * Proxy writes this descriptor as the interface token and Stub checks it with
         * enforceInterface, so both sides must use the same string or each incoming call is
         * rejected.
         */
        private static final java.lang.String DESCRIPTOR = "bratania.android.wake_lock_service.IWakeLockServiceEventListener";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an bratania.android.wake_lock_service.IWakeLockServiceEventListener interface,
         * generating a proxy if needed.
         */
        public static bratania.android.wake_lock_service.IWakeLockServiceEventListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the Stub itself for an in-process binder, so calls skip parceling; for a
            // remote binder it returns null and a Proxy is built below.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof bratania.android.wake_lock_service.IWakeLockServiceEventListener))) {
                return ((bratania.android.wake_lock_service.IWakeLockServiceEventListener) iin);
            }
            return new bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query by writing the token into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Message _arg0;
                    // Reads the presence flag that Proxy.onMessage writes: 0 means the sender
                    // passed null, and any other value means a parcelled Message follows.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Message.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so sender and receiver must assign the
         * same offset to each method.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements bratania.android.wake_lock_service.IWakeLockServiceEventListener {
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
            public void onStateChanged(int state) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting, so
                    // failures inside the remote listener are not reported back here.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the pooled Parcel even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(android.os.Message msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msg != null)) {
                        // The leading 1 lets Stub tell a real message apart from the 0 written for
                        // null.
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    void onStateChanged(int state) throws android.os.RemoteException;

    void onMessage(android.os.Message msg) throws android.os.RemoteException;
}
