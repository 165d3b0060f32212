/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: a video source whose capturer
 * observer takes no frames.
 */
package org.webrtc;

public class VideoSource {
    final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource(boolean isScreencast) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
