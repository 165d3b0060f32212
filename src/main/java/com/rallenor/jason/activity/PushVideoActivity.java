package com.rallenor.jason.activity;

import com.dorromex.com_sdk.bean.ComBean;

import app.media.core.base.BaseActivity;

// SKELETON: replaced by its owner
public class PushVideoActivity extends BaseActivity {
    public static PushVideoActivity getObj() {
        return null;
    }

    public static boolean send2(byte[] bytes) {
        return false;
    }

    public static void send(ComBean bean) {
    }
}
