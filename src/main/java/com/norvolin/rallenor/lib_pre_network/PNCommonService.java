/*
 * Bound service whose onBind returns a new PNCommonStub for each bind, forwarding every call to
 * the subclass's call. Calls from other processes run on a binder thread, not the main thread.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

public abstract class PNCommonService extends Service {
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new PNCommonStub() {
            @Override
            public String call(String str) throws RemoteException {
                return PNCommonService.this.call(str);
            }
        };
    }

    public abstract String call(String str);


}
