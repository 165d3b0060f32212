/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: an audio source that records nothing.
 */
package org.webrtc;

public class AudioSource {
}
