/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: a capturer of the named camera
 * that draws nothing.
 */
package org.webrtc;

public class Camera1Capturer implements CameraVideoCapturer {
    final String cameraName;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.cameraName = cameraName;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
