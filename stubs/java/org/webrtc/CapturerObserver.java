/*
 * STAND-IN for WebRTC (org.webrtc), which is not served in a form that runs on the JVM (its AAR
 * needs Android native libraries). A plain stand-in: what a capturer hands frames
 * to (capturers here draw nothing).
 */
package org.webrtc;

public interface CapturerObserver {
}
