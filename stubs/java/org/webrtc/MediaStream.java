/* STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README). */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
