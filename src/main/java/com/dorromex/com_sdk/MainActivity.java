/*
 * Runs a call screen. It asks for storage, camera and audio permissions, then binds views, wires
 * up the buttons and dialogs, and builds an RtcSession that gets the views, the text fields and a
 * shared PNHandler. The session reports progress back as Messages, and handleMessage turns them
 * into UI steps: answering an incoming offer, or showing and closing the dialling dialog. Setup
 * must run in this order: view binding in onCreate, then setupViews to create the handler, then
 * the session that receives it. onDestroy closes the dialog, session and handler, each only if it
 * was created.
 */
package com.dorromex.com_sdk;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNHandler;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;
import com.dorromex.com_sdk.bean.RtcMsgBean;

import app.call.Constants;
import app.call.RtcSession;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hosts the call screen. Message codes handled here: IS_ACCEPT_CALL carries an incoming RtcMsgBean,
 * CREATE_OFFER_OK shows the dialling dialog, and CONNECT_OK closes it.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * Null until all three permissions are held, which is why onDestroy checks it.
     */
    public RtcSession rtcCall;
    /**
     * Request code passed to EasyPermissions for all three permissions; it is not a permission
     * itself.
     */
    public static final int WRITE_EXTERNAL_STORAGE = 100;
    /**
     * These annotated views are filled in by PNViewFind.Bind.init in onCreate and are null before
     * then.
     */
    @PNViewFind
    public SurfaceViewRenderer otherView, selfView;
    @PNViewFind
    public EditText editText, editText2;
    @PNViewFind
    public Button button, button2, button3;
    @PNViewFind
    public TextView show;
    @PNViewFind
    public ViewGroup inputLayout;

    /**
     * Built non-cancelable so the user cannot dismiss it; only cancelCallTask and onDestroy close
     * it.
     */
    public AlertDialog callDialog;
    public AlertDialog incomingDialog;
    /**
     * Set by IS_ACCEPT_CALL and read again by the incoming dialog's accept button.
     */
    public RtcMsgBean incomingMsg;

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == Constants.IS_ACCEPT_CALL) {
            // The cast sits outside the try, so msg.obj must be an RtcMsgBean for this branch.
            incomingMsg = (RtcMsgBean) msg.obj;
            try {
                editText2.setText(incomingMsg.getFrom_phone());
                // The offer text is parsed into a JSONObject here; malformed JSON or a null field
                // ends in the catch below, which only logs it.
                rtcCall.receiveOffer(new JSONObject(incomingMsg.getJson()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (msg.what == Constants.CREATE_OFFER_OK) {
            this.callDialog.show();
            // Hands cancelCallTask to the handler with the value 1000; CONNECT_OK below runs the
            // same task directly.
            handler.mPostAtTime(cancelCallTask, 1000);
        }
        if (msg.what == Constants.CONNECT_OK) {
            cancelCallTask.run();
        }
        // Returning false lets a Handler using this callback also run its own handleMessage.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is forwarded, so data may be null, as the parameter's annotation allows.
        if (requestCode == 101) {
            rtcCall.initScreen(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_test);
        // Binding must come before checkPermissionsAndStart, since setupViews and the session use
        // the bound views.
        PNViewFind.Bind.init(this);

        checkPermissionsAndStart();
    }

    /**
     * Called again after a grant, so it re-checks all three permissions before building anything.
     */
    private void checkPermissionsAndStart() {
        String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, params)) {
            // setupViews comes first because it creates handler, which the session constructor
            // receives.
            setupViews();

            rtcCall = new RtcSession(this, otherView, selfView, editText, editText2, button, button2, show, handler);
            rtcCall.setInputLayout(inputLayout);
            rtcCall.initStream();
        } else {
            // Asks for all three permissions at once under request code 100; the answer arrives in
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "需要读写本地权限", WRITE_EXTERNAL_STORAGE, params);
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is cancelled before the window goes away so it does not leak.
        if (callDialog != null && callDialog.isShowing()) {
            callDialog.cancel();
        }
        if (rtcCall != null) {
            rtcCall.free();
        }
        if (handler != null) {
            handler.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results and calls the callbacks below: a denial closes the
        // activity, and a grant reruns the permission check.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                finish();
            }

            @Override
            public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
                startAfterPermission(MainActivity.this);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            }
        });
    }

    /**
     * Created in setupViews and shared with the session; null until then.
     */
    public PNHandler handler;

    private void setupViews() {
        handler = new PNHandler();

        button.setOnClickListener(v -> {
            if (TextUtils.isEmpty(editText.getText())) {
                PNUtils.toast("你需要绑定手机");
            } else {
                // Both are disabled so the request cannot be repeated; nothing in this class
                // enables them again.
                editText.setEnabled(false);
                button.setEnabled(false);
                rtcCall.getMsg();
            }
        });
        button2.setOnClickListener(v -> {
            if (TextUtils.isEmpty(editText2.getText())) {
                PNUtils.toast("你需要绑定手机");
            } else {
                // 发起链接
                rtcCall.createOffer();
            }
        });

        callDialog = new AlertDialog.Builder(this)
                .setMessage("正在拨号中....")
                .setCancelable(false)
                .create();
        // Accepting repeats the IS_ACCEPT_CALL path. incomingMsg must already be set, otherwise the
        // null access is caught and only logged.
        incomingDialog = new AlertDialog.Builder(this)
                .setMessage("有人呼你 接听吗")
                .setCancelable(true)
                .setPositiveButton("接听", (dialog, which) -> {
                    try {
                        // The dialog is cancelled before parsing, so it closes even when the offer
                        // fails.
                        dialog.cancel();
                        editText2.setText(incomingMsg.getFrom_phone());
                        rtcCall.receiveOffer(new JSONObject(incomingMsg.getJson()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .create();

        button3.setOnClickListener(v -> {
            // Static call on RtcSession that does not use the rtcCall instance.
            RtcSession.setSpeakerphoneOn();
        });
    }

    /**
     * Static entry point used by the grant callback to rerun checkPermissionsAndStart.
     */
    public static void startAfterPermission(MainActivity activity) {
        activity.checkPermissionsAndStart();
    }

    /**
     * Used after CREATE_OFFER_OK through the handler and directly on CONNECT_OK; it reads
     * callDialog only when it runs, so setupViews must have run first.
     */
    public Runnable cancelCallTask = new Runnable() {
        @Override
        public void run() {
            getCallDialog(MainActivity.this).cancel();
        }
    };

    public static AlertDialog getCallDialog(MainActivity activity) {
        return activity.callDialog;
    }
}
