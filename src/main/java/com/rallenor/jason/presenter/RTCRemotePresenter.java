package com.rallenor.jason.presenter;

import android.app.Activity;

import com.dorromex.com_sdk.bean.ComBean;

// SKELETON: replaced by its owner
public class RTCRemotePresenter {
    public Activity activity;

    public static RTCRemotePresenter getObj() {
        return null;
    }

    public static void send(ComBean bean, String ip) {
    }
}
