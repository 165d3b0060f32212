/*
 * Hosts a ScreenCaptureSession that gets this activity as its event handler: the capture
 * permission result is forwarded to it, and closing takes two steps, with Back asking the session
 * to free itself and the activity closing only when the session answers through handle.
 */
package com.rallenor.jason.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.media.core.base.BaseActivity;
import app.remote2.ScreenCaptureSession;
import app.ui.EventHandler;

/**
 * The phone's screen mirroring: asks for the screen capture, then ScreenCaptureSession offers the
 * screen to PushController.targetIp. Back frees the session, whose handle(200) closes this screen.
 */
public class RTCPushRemoteActivity extends BaseActivity implements EventHandler {

    public ScreenCaptureSession session;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate because onActivityResult and onBackPressed use it without a null check.
        session = new ScreenCaptureSession(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        session.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // There is no super call here, so the screen stays up until the session's event arrives.
        session.free();
    }

    @Override
    public void handle(int eventId, Object... obj) {
        // 200: the session is freed
        if (eventId == 200) {
            super.onBackPressed();
        }
    }
}
