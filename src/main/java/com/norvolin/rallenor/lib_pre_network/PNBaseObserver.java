/*
 * Reads the request result on the calling thread and asks PNGetPostUtil.isError for an error text,
 * then posts one runnable to the main looper. That runnable calls pre, then error or result, then
 * end.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.os.Handler;
import android.os.Looper;

//在主线程回调请求结果
public abstract class PNBaseObserver extends PNObserver {
    /**
     * 在用户界面上操作请求结果
     *
     * @param observable 被观察者，用于获取返回结果
     */
    @Override
    public void call(PNRequestObservable observable) {
        final String result = observable.getResult();
        final String errorMessage = PNGetPostUtil.isError(result);
        // The error check is done before posting, so the main thread only branches: a non-null
        // errorMessage sends the call to error, even when result is non-empty.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pre();
                if (errorMessage != null) {
                    error(errorMessage);
                } else {
                    result(result);
                }
                end();
            }
        });
    }

    /**
     * 具体实现内容的回调
     *
     * @param json 返回的结果，在网络请求成功的时候回调
     */
    public abstract void result(String json);

    /**
     * 错误情况的回调
     *
     * @param error 错误的理由
     */
    public abstract void error(String error);

    /**
     * 准备操作
     */
    public abstract void pre();

    /**
     * 结束操作
     */
    public abstract void end();
}
