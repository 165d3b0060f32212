/*
 * Runs preHandler on the thread that calls call, then passes the same observable to handler.mPost,
 * which later runs lastHandlerInUIThread.
 */
package com.norvolin.rallenor.lib_pre_network;

/**
 * 这里是通过Handler的post实现
 */
public abstract class PNHandlerObserver extends PNObserver {
    public PNHandler handler;

    /**
     * The handler must be non-null, or call throws.
     */
    public PNHandlerObserver(PNHandler handler) {
        this.handler = handler;
    }

    @Override
    public void call(final PNRequestObservable observable) {
        preHandler(observable);
        handler.mPost(new Runnable() {
            @Override
            public void run() {
                lastHandlerInUIThread(observable);
            }
        });

    }

    public abstract void preHandler(PNRequestObservable observable);

    public abstract void lastHandlerInUIThread(PNRequestObservable observable);
}
