/*
 * Binder contract with one call, printLog, that carries a log line across processes. The service
 * side extends Stub and implements printLog. A client wraps the IBinder it gets with
 * Stub.asInterface and calls printLog on the result: in the same process the call runs directly,
 * and otherwise Proxy marshals it into a transaction that Stub.onTransact unpacks. Proxy and
 * onTransact must write and read level, tag and content in the same order.
 */
package com.tencent.grobot.api.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MultiProcessService: other processes hand their log lines to the main one.
 * Written by hand in the form the aidl tool gives.
 */
public interface IMultiProcessService extends IInterface {

    void printLog(int level, String tag, String content) throws RemoteException;

    abstract class Stub extends Binder implements IMultiProcessService {
        /**
         * Interface token that Proxy writes and onTransact checks; both sides must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.tencent.grobot.api.service.IMultiProcessService";
        /**
         * The first user transaction code; another method would take the next code.
         */
        static final int TRANSACTION_printLog = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub itself in its own process, else a proxy that parcels the calls.
         */
        public static IMultiProcessService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMultiProcessService) {
                return (IMultiProcessService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_printLog) {
                // Throws SecurityException when the token differs, so a mismatched interface is
                // rejected before any field is read.
                data.enforceInterface(DESCRIPTOR);
                printLog(data.readInt(), data.readString(), data.readString());
                // Writes the no-exception marker that Proxy's readException expects.
                reply.writeNoException();
                return true;
            }
            // Other codes go to Binder, which handles the system's own codes and returns false for
            // unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiProcessService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void printLog(int level, String tag, String content) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    data.writeString(tag);
                    data.writeString(content);
                    // Flags 0 make the call synchronous: it blocks until the other process has run
                    // printLog.
                    remote.transact(TRANSACTION_printLog, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels come from a pool, so both are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
