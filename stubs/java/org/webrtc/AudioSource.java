/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): an audio source that records
 * nothing.
 */
package org.webrtc;

public class AudioSource {
}
