/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): a camera capturer that draws
 * nothing.
 */
package org.webrtc;

public class Camera1Capturer implements CameraVideoCapturer {
    @Override
    public boolean isScreencast() {
        return false;
    }
}
