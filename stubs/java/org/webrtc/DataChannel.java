/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): a channel with no transport,
 * so it never opens, sends nothing and calls no observer.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public Buffer(ByteBuffer data, boolean binary) {
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public void registerObserver(Observer observer) {
    }

    /** The channel never opens, so nothing is sent. */
    public boolean send(Buffer buffer) {
        return false;
    }
}
