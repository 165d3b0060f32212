/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): no texture and no thread are
 * made.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
