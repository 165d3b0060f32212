/*
 * Sets the layout, then hands the view over to RTCRemotePresenter; Back goes to the presenter,
 * which releases the connection and the view and then calls handle so the activity really closes.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.rallenor.jason.R;
import com.rallenor.jason.presenter.RTCRemotePresenter;

import app.media.core.base.BaseActivity;
import app.ui.EventHandler;

/**
 * The TV's view of the phone's mirrored screen, opened by open_remote_view with the phone's
 * screen size in the int extras w and h. RTCRemotePresenter answers the phone's offer.
 */
public class RTCRemoteActivity extends BaseActivity implements EventHandler {

    public RTCRemotePresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtc_remote_item);
        // A missing w or h extra arrives as 0 and is passed on to the presenter's sizing
        // unchanged.
        presenter = new RTCRemotePresenter(this, getIntent().getIntExtra("w", 0), getIntent().getIntExtra("h", 0));
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    public void handle(int eventId, Object... obj) {
        // 100: close the view
        if (eventId == 100) {
            super.onBackPressed();
        }
    }
}
