/* STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README). */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
