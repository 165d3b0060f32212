/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): no EGL context is made.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
