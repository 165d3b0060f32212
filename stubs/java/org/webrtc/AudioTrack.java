/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): an audio track with its id.
 */
package org.webrtc;

public class AudioTrack {
    final String id;

    AudioTrack(String id) {
        this.id = id;
    }
}
