/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: capturers capture nothing, so
 * all but isScreencast do nothing.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    default void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    default void startCapture(int width, int height, int framerate) {
    }

    default void stopCapture() throws InterruptedException {
    }

    default void dispose() {
    }

    boolean isScreencast();
}
