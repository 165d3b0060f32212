package com.rallenor.jason.presenter;

import android.view.KeyEvent;

import com.rallenor.jason.activity.LivePlayerActivity;

// SKELETON: replaced by its owner
public class LivePlayerPresenter {
    public LivePlayerPresenter(LivePlayerActivity activity, boolean remote) {
    }

    public void onBackPressed() {
    }

    public void leftKey() {
    }

    public void rightKey() {
    }

    public void centerKey() {
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
