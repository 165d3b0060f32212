/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): a video track with its id; no
 * frames go through it, so it keeps no sinks.
 */
package org.webrtc;

public class VideoTrack {
    final String id;

    VideoTrack(String id) {
        this.id = id;
    }

    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
