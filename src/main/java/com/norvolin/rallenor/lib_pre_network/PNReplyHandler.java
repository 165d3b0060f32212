/*
 * Delivers the messages sent to it, on the main thread, to a single settable
 * PNReplyMessageInterface.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-looper Handler that hands each message to its PNReplyMessageInterface.
 */
public class PNReplyHandler extends Handler {
    public PNReplyMessageInterface replyMessageInterface;

    public PNReplyHandler() {
        super(Looper.getMainLooper());
    }

    public void setReplyMessageInterface(PNReplyMessageInterface replyMessageInterface) {
        this.replyMessageInterface = replyMessageInterface;
    }

    @Override
    public void handleMessage(Message msg) {
        // Until an interface is set, or after it is set to null, messages are consumed and
        // dropped.
        if (replyMessageInterface != null) {
            replyMessageInterface.replyMessage(msg);
        }
    }
}
