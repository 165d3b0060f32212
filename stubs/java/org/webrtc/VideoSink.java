/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): what a video track draws into
 * (no frames are drawn).
 */
package org.webrtc;

public interface VideoSink {
}
