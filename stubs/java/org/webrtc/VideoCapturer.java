/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): capturers capture nothing, so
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
