/*
 * Binder interface exposing one string-to-string call, implemented client-side by PNCommonProxy.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.IInterface;
import android.os.RemoteException;

public interface PNCommonProvider extends IInterface {
    String call(String method) throws RemoteException;
}
