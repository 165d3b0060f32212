package com.rallenor.jason.activity;

import com.dorromex.com_sdk.bean.ComBean;

import app.media.core.base.BaseActivity;

// SKELETON: replaced by its owner
public class VideoActivity extends BaseActivity {
    public static VideoActivity getObj() {
        return null;
    }

    public static boolean send2(byte[] bytes) {
        return false;
    }

    public static void send(ComBean bean, String ip) {
    }
}
