/*
 * Receives binder transactions for PNCommonProvider and answers code 1 by passing the sent string
 * to the subclass's call method and writing back its result.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of PNCommonProvider: reads what PNCommonProxy.call writes and writes the reply.
 */
public abstract class PNCommonStub extends Binder implements PNCommonProvider {
    public static final String DESCRIPTOR = "com.norvolin.rallenor.lib_pre_network.PNCommonProvider";
    public static final int TRANSACTION_CALL = 1;

    public PNCommonStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_CALL) {
            // Throws SecurityException if the caller wrote a different interface token.
            data.enforceInterface(DESCRIPTOR);
            String result = call(data.readString());
            // The no-exception marker goes before the result, the order the reading side expects.
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
