/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): what a capturer hands frames
 * to (capturers here draw nothing).
 */
package org.webrtc;

public interface CapturerObserver {
}
