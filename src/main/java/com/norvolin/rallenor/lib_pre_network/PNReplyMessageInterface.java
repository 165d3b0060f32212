/*
 * One-method listener that a PNReplyHandler calls for each message.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Message;

/**
 * Receives the messages a PNReplyHandler is handed, on the main thread.
 */
public interface PNReplyMessageInterface {
    void replyMessage(Message msg);
}
