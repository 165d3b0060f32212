package com.rallenor.jason.activity;

import app.media.core.base.BaseActivity;

// SKELETON: replaced by its owner
public class RTCPushRemoteActivity extends BaseActivity {
}
