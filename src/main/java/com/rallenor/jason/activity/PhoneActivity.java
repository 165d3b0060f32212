/*
 * Lets the user discover receivers, choose one and send it commands. The find button starts
 * discovery on a PushController and starts a half-second loop that copies the controller's device
 * list into the ListView. Tapping a row sets the shared PushController.targetIp, and the other
 * buttons pass the URL field's text to the matching controller call. onDestroy stops both the loop
 * and the controller.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rallenor.jason.R;
import com.rallenor.jason.bean.DeviceBean;
import com.norvolin.rallenor.lib_pre_network.PNHandler;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;

import app.media.core.base.BaseActivity;
import app.remote2.PushController;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone controller: finds the TVs on the network, picks one and sends it pages, streams,
 * pushed videos and the mirrored screen (PushController, UDP 3704).
 */
public class PhoneActivity extends BaseActivity {
    @PNViewFind
    public Button findDevice, openWeb, openPlayer, pushVideo, mirrorScreen;
    @PNViewFind
    public ListView deviceList;
    @PNViewFind
    public TextView targetDevice;
    @PNViewFind
    public EditText url;

    public PushController controller;
    public PNHandler handler = new PNHandler();
    public List<DeviceBean> shownDevices = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_item);
        // Comes after setContentView and before the annotated fields are first used.
        PNViewFind.Bind.init(this);
        controller = new PushController(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes shownDevices, which is rebuilt together with the adapter rows, so
            // the two stay in the same order.
            PushController.targetIp = shownDevices.get(position).ip;
            targetDevice.setText(getString(R.string.target_device, PushController.targetIp));
        });
        findDevice.setOnClickListener(v -> {
            controller.findDevice();
            refreshDevices();
        });
        openWeb.setOnClickListener(v -> controller.openWeb(url.getText().toString()));
        openPlayer.setOnClickListener(v -> controller.openUKPlayer(url.getText().toString()));
        pushVideo.setOnClickListener(v -> controller.startPushVideo(url.getText().toString()));
        mirrorScreen.setOnClickListener(v -> controller.startRemotePush());
    }

    /**
     * The answers come in on the UDP thread, so the list is read again every half second.
     */
    private void refreshDevices() {
        // A copy, so later changes to the controller's list do not alter what the rows were built
        // from.
        List<DeviceBean> devices = new ArrayList<>(controller.getDeviceBeans());
        // Rows are rebuilt only when the count differs from what is shown.
        if (devices.size() != shownDevices.size()) {
            shownDevices = devices;
            adapter.clear();
            for (DeviceBean device : devices) {
                adapter.add(getString(R.string.device_item, device.id, device.ip));
            }
        }
        // Clearing pending work first keeps a single loop running even when find is pressed again.
        handler.cancel();
        handler.mPostAtTime(this::refreshDevices, 500);
    }

    @Override
    public void onDestroy() {
        // Stops the refresh loop before the controller is torn down.
        handler.cancel();
        controller.onDestroy();
        super.onDestroy();
    }
}
