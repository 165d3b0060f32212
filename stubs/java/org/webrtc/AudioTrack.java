/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: an audio track with its id.
 */
package org.webrtc;

public class AudioTrack {
    final String id;

    AudioTrack(String id) {
        this.id = id;
    }
}
