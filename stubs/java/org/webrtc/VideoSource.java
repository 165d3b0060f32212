/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): a video source whose capturer
 * observer takes no frames.
 */
package org.webrtc;

public class VideoSource {
    final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
