/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: no constraints are read.
 */
package org.webrtc;

public class MediaConstraints {
}
