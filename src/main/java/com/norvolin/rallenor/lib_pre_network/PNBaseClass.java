/*
 * Routes messages between this object and a PNMvpInterface peer. onCreate builds a PNReplyHandler
 * bound to this object, then loadProxy takes the peer from getClassName(), stores its handler and
 * registers a ReplyObserver on it. Replies arriving through that observer go to update(), then to
 * repHandler on the main thread, unless their data flags "is_close_run_on_ui_thread". sendState
 * hands outgoing messages to the peer's update, then to either the peer's handler or a redirect
 * callback. onCreate must run first, since sendState does nothing while messenger or oReply is
 * null.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Observer;

public abstract class PNBaseClass implements PNReplyMessageInterface {
    /**
     * messenger is the peer's handler, taken in loadProxy; repHandler is this side's handler,
     * created in onCreate, with this object as its reply interface.
     */
    public PNReplyHandler messenger, repHandler;
    public PNMvpInterface oReply;
    public String TAG = PNBasePresenter.tag;

    /**
     * 可用于替换 Message.obtain(int msgWhat,Object obj)
     *
     * @param msgWhat 信号标记
     * @param msgObj  操作的数据
     * @return 返回message
     */
    public static Message getMsgObj(int msgWhat, Object msgObj) {
        return PNUtils.msgObj(msgWhat, msgObj);
    }

    /**
     * 加载传输回调观察者模式
     * 获取 PNMvpInterface 实现的Msger(处理事件的handler)
     * ReplyObserver 加入观察者中
     */
    private void loadProxy() {
        try {

            // If this cast or the next one fails, the exception is only printed, and messenger
            // stays null, so sendState silently drops every message.
            oReply = (PNMvpInterface) getClassName();
            messenger = (PNReplyHandler) oReply.getMsg();
            ReplyObserver observer = new ReplyObserver();
            oReply.setMsgContent(observer);
            PNUtils.msg(TAG, "loadProxy: observer:" + observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract Object getClassName();

    public PNMvpInterface getOReply() {
        return oReply;
    }

    public void onCreate() {
        repHandler = new PNReplyHandler();
        repHandler.setReplyMessageInterface(this);


        loadProxy();
    }

    public void onDestroy() {
        // Only messenger is cleared, which is enough to turn later sendState calls into no-ops;
        // oReply and repHandler are kept.
        messenger = null;
    }


    public void sendState(Message msg) {
        if (messenger != null && oReply != null) {

            oReply.update(msg);
            // Message.getData() creates an empty Bundle when none is set, so a message without the
            // flag reads false and goes to messenger.
            if (msg.getData().getBoolean("is_close_run_on_ui_thread")) {
                try {
                    PNUtils.msg(TAG, "sendState: redirect message:" + msg.what + "---" + msg.obj);
                    // The callback is looked up lazily: a message with what 2542 and a null obj is
                    // passed to this object's update, and whatever update puts in obj is cached.
                    // If obj stays null, the lookup repeats on the next flagged message; a
                    // non-Callback obj throws and is logged.
                    if (redirectCallback == null) {
                        Message message = PNUtils.obtain(2542, null);
                        update(message);
                        redirectCallback = (Handler.Callback) message.obj;
                    }
                    if (redirectCallback != null) {
                        redirectCallback.handleMessage(msg);
                    }
                } catch (Exception e) {
                    PNUtils.msg("jason", "sendState: error:" + e.getMessage());
                }

            } else {
                messenger.handleMessage(msg);
            }
        }
    }

    public void sendStateSelf(Message msg) {
        try {
            PNUtils.runOnUI(new Runs(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Handler.Callback redirectCallback;

    /**
     * 更新UI线程中的事件
     *
     * @param msg 用于更新的消息
     */
    public abstract void update(Message msg);

    //回调消息的观察者设置
    public final class ReplyObserver implements Observer {

        private ReplyObserver() {
        }

        @Override
        public void update(Observable observable, Object data) {
            PNUtils.msg(PNBasePresenter.tag, "Observable update");

            // A null message skips the flag check and still reaches repHandler.handleMessage(null)
            // through Runs.
            Message message = ((OnGetReplyMsgListener) observable).getReplyMsg();
            PNBaseClass.this.update(message);

            if (message != null && message.getData().getBoolean("is_close_run_on_ui_thread")) {
                PNUtils.msg(TAG, "update: do nothing message:" + message.what + "---" + message.obj);

            } else {
                // Already on the main thread, the message runs at once, so repHandler sees it
                // before this method returns.
                if (PNUtils.isRunOnMainThread()) {
                    new Runs(message).run();
                } else {
                    PNUtils.runOnUI(new Runs(message));
                }
            }
        }
    }

    public interface OnGetReplyMsgListener {
        Message getReplyMsg();
    }

    public final class Runs implements Runnable {
        public Message message;

        public Runs(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Messages are dropped while repHandler is null, that is, before onCreate.
            if (repHandler != null)
                repHandler.handleMessage(message);
        }
    }
}
