/*
 * Declares the view's side of the presenter link: exposing its reply handler, accepting an
 * Observer and receiving Messages.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Message;

import java.util.Observer;

/**
 * The view side of a PNBaseClass: it hands out its PNReplyHandler, takes the presenter's observer
 * and sees each message the presenter sends.
 */
public interface PNMvpInterface {
    PNReplyHandler getMsg();

    void setMsgContent(Observer observer);

    void update(Message msg);
}
