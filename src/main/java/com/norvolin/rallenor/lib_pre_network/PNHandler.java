/*
 * Runs posted work on the main thread, with or without a delay.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper whose pending work can be dropped at once.
 */
public class PNHandler extends Handler {

    public PNHandler() {
        super(Looper.getMainLooper());
    }

    public void mPost(Runnable runnable) {
        post(runnable);
    }

    /**
     * @param delayMs delay from now, in ms
     */
    public void mPostAtTime(Runnable runnable, int delayMs) {
        postDelayed(runnable, delayMs);
    }

    public void cancel() {
        // A null token matches everything, so every pending runnable and message on this handler
        // is removed.
        removeCallbacksAndMessages(null);
    }
}
