/*
 * Thin shell that forwards back presses, key presses, clicks on three buttons and pause/resume to
 * a LivePlayerPresenter built from this activity and the "remote" extra. The presenter closes the
 * screen by calling handle with event 100, which reaches the base back handling because this
 * class's onBackPressed only delegates. fire starts the screen with "url" and "remote" extras.
 */
package com.rallenor.jason.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.rallenor.jason.R;
import com.rallenor.jason.presenter.LivePlayerPresenter;

import app.ui.EventHandler;
import app.media.core.base.BaseActivity;

public class LivePlayerActivity extends BaseActivity implements EventHandler, View.OnClickListener {

    public LivePlayerPresenter presenter;

    /**
     * Shorthand that starts the player with remote set to false.
     */
    public static void fire(Activity activity, String path) {
        fire(activity, path, false);
    }

    @Override
    public void handle(int eventId, Object... obj) {
        // 100: close the player
        if (eventId == 100) {
            // Calling super skips this class's override, which would otherwise send the back press
            // to the presenter again.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.one) {
            presenter.leftKey();
        }
        if (view.getId() == R.id.two) {
            presenter.rightKey();
        }
        if (view.getId() == R.id.three) {
            presenter.centerKey();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LivePlayerPresenter(this, getIntent().getBooleanExtra("remote", false));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        presenter.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The presenter pauses before the base onPause and resumes after the base onResume.
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    public static void fire(Activity activity, String path, boolean remote) {
        Intent intent = new Intent(activity, LivePlayerActivity.class);
        intent.putExtra("url", path);
        intent.putExtra("remote", remote);
        activity.startActivity(intent);
    }
}
