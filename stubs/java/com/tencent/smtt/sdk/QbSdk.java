/*
 * STAND-IN for Tencent's X5 browser SDK (com.tencent.smtt), which no registry serves. Only the
 * members the app calls. There is no X5 core here, so the system WebView (android.webkit) stays in
 * use: initialisation reports the core as done and the X5 view as not loaded.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        });
    }
}
