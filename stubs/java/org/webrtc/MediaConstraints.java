/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): no constraints are read.
 */
package org.webrtc;

public class MediaConstraints {
}
