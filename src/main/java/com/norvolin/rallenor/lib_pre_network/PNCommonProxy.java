/*
 * Client side of a one-method Binder interface. asInterface returns the local object when the
 * binder lives in this process; otherwise it wraps the binder in a proxy whose call parcels the
 * string and waits for the reply string.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class PNCommonProxy implements PNCommonProvider {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public PNCommonProxy(IBinder binder) {
        this.binder = binder;
    }

    public static PNCommonProvider asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iin =
                binder.queryLocalInterface(PNCommonStub.DESCRIPTOR);
        // queryLocalInterface finds a result only for a same-process binder registered under the
        // descriptor; such calls skip parceling entirely.
        if ((iin != null) && (iin instanceof PNCommonProvider)) {
            return ((PNCommonProvider) iin);
        }
        return new PNCommonProxy(binder);
    }

    @Override
    public String call(String str) throws RemoteException {
        String result = null;
        Parcel req = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Token, string, then TRANSACTION_CALL: the receiving side must read in the same
            // order and code.
            req.writeInterfaceToken(PNCommonStub.DESCRIPTOR);
            req.writeString(str);
            binder.transact(PNCommonStub.TRANSACTION_CALL, req, reply, 0);
            // Rethrows any exception written by the remote side. RemoteException passes to the
            // caller; any other failure is printed and null is returned.
            reply.readException();
            result = reply.readString();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both parcels go back to the pool on every path, including a rethrown
            // RemoteException.
            req.recycle();
            reply.recycle();
        }
        return result;
    }
}
