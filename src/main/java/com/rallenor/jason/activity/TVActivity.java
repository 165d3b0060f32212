/*
 * Shows this TV's id on screen and starts a RemoteCommandRouter tied to this activity, which lives
 * until onDestroy closes it. The id is kept in shared preferences, so the phone sees the same one
 * across launches.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;

import app.media.core.base.BaseActivity;
import app.remote2.RemoteCommandRouter;

import java.util.UUID;

/**
 * The TV receiver: answers the phone's find_device with this device's id and opens the screens
 * the phone asks for (RemoteCommandRouter, UDP 3704).
 */
public class TVActivity extends BaseActivity {
    @PNViewFind
    public TextView deviceId;
    public RemoteCommandRouter router;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_item);
        PNViewFind.Bind.init(this);
        // Stored in the static field before the router is built, so the id is in place from the
        // router's first moment.
        RemoteCommandRouter.deviceId = loadDeviceId();
        deviceId.setText(getString(R.string.device_id, RemoteCommandRouter.deviceId));
        router = new RemoteCommandRouter(this);
    }

    /**
     * A random id made once per install; 32 characters, since the phone keeps only ids longer
     * than 16.
     */
    private String loadDeviceId() {
        String id = PNUtils.getSharedPreferences(this).getString("device_id", null);
        if (id == null) {
            // A UUID string is 36 characters; dropping its four hyphens leaves 32 hex digits.
            id = UUID.randomUUID().toString().replace("-", "");
            PNUtils.getSharedPreferences(this).edit().putString("device_id", id).apply();
        }
        return id;
    }

    @Override
    public void onDestroy() {
        router.onDestroy();
        super.onDestroy();
    }
}
