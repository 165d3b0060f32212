/*
 * Splash screen that makes sure five permissions are held, then may show a cached full-screen
 * image ad, refreshes the cached ad config from the network and moves on to LauncherActivity. The
 * config is RemoteBean JSON stored under "ad_info" in shared preferences; each run shows what the
 * previous run saved and then overwrites it with the fresh download. Whether the ad was shown
 * decides who opens the launcher: the ad's showTime timer or the network callback.
 * waitAndOpenLauncher keeps the splash up for at least 1800 ms from the moment permissions were
 * confirmed.
 */
package com.rallenor.jason.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.dorromex.com_sdk.bean.RemoteBean;

import app.media.core.base.BaseActivity;
import app.call.Constants;
import app.call.HttpClient;
import app.text.TextHelper;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class IntoActivity extends BaseActivity {
    /**
     * Request code handed to EasyPermissions for the permission dialog.
     */
    public static final int WRITE_EXTERNAL_STORAGE = 100;
    /**
     * Set once all permissions are held; it is the base for the 1800 ms minimum in
     * waitAndOpenLauncher.
     */
    public long startTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.into_item);
        ensurePermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant reruns ensurePermissions, which rechecks all five and either continues or asks
        // again; any denial closes the splash.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
                ensurePermissions();
            }

            @Override
            public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                finish();
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            }
        });
    }

    private void ensurePermissions() {
        String[] pers = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        if (EasyPermissions.hasPermissions(this, pers)) {
            // Stores the flag that waitAndOpenLauncher checks before moving on.
            PNUtils.saveSignatureBoolean();
            startTime = System.currentTimeMillis();
            loadAdInfo();
        } else {
            EasyPermissions.requestPermissions(
                    this, "需要一些权限APP才能正常使用", WRITE_EXTERNAL_STORAGE, pers);
        }
    }

    @SuppressLint("SetTextI18n")
    private void loadAdInfo() {
        RemoteBean remoteBean = null;
        String str = PNUtils.getSharedPreferences(PNUtils.getContext()).getString("ad_info", null);
        PNUtils.msg("]]]:ad info " + str);
        boolean adshow = false;
        // No cached config, as on the first run, means no ad; parse errors are logged and treated
        // the same way.
        if (str != null) {
            try {
                remoteBean = new Gson().fromJson(str, RemoteBean.class);
                // Only a config with isOpenAd set and type 1 shows the image; the launcher is then
                // opened by the showTime timer, not by the network callback.
                if (remoteBean.isOpenAd && remoteBean.type == 1) {
                    SimpleDraweeView sdv = findViewById(R.id.showImageView);
                    TextView adInfo = findViewById(R.id.adInfo);
                    adInfo.setVisibility(View.VISIBLE);
                    adInfo.setText("3秒钟跳过");
                    sdv.setVisibility(View.VISIBLE);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(sdv.getController())
                            .setUri(Uri.parse(remoteBean.adUrl))
                            .setAutoPlayAnimations(true)
                            .build();
                    sdv.setController(controller);
                    adshow = true;
                    PNUtils.runOnUI(remoteBean.showTime, this::waitAndOpenLauncher);
                }
            } catch (Exception e) {
                PNUtils.msg(TextHelper.appendWithStackTrace(e, "]]]:error info ").append(e.getMessage()).toString());
            }
        }
        remoteBean = new RemoteBean();
        remoteBean.isOpenAd = false;
        remoteBean.type = 1;
        remoteBean.showTime = 4000;
        remoteBean.adUrl = "http://cdn.example/d/file/pinzhongdaquan/2015-12-29/b93fb5c5265d6115a02bb0ed44482d1f.jpg";
        remoteBean.cpInfo = "示例开发团队--是一家开发工具类应用APP为主的独立工作室 \n主要业务：产品广告服务合作 技术支持 建议反馈处理";
        remoteBean.shopCp = "广告商务合作：支持定制首屏广告服务\n示例开发团队 邮箱：contact@studio.example \n请注明：沟通意图 - 贵公司简介 - 贵公司联系方式";
        PNUtils.msg("]]]:" + adshow + "---" + new Gson().toJson(remoteBean));
        // Lambdas need an effectively final copy of adshow.
        boolean finalAdshow = adshow;
        // A non-empty response replaces the cached config for the next launch; when no ad is
        // showing, the launcher opens from this callback whether or not the request succeeded.
        HttpClient.getInstance().doGet("http://ads.example/ad_info.txt", null, msg -> {
            if (Constants.OKHTTP_CALLBACK_OK == msg.what) {
                String value = (String) msg.obj;
                if (!TextUtils.isEmpty(value)) {
                    PNUtils.msg("]]]:get info " + value);
                    PNUtils.getSharedPreferences(PNUtils.getContext()).edit().putString("ad_info", value).apply();
                }
            }
            if (!finalAdshow) {
                waitAndOpenLauncher();
            }
            return false;
        });
    }

    /**
     * Ends the process when the flag stored in ensurePermissions is false. Otherwise, if the
     * network answered 500 ms after startTime, the launcher opens 1300 ms later; after a 4000 ms
     * ad it opens at once.
     */
    private void waitAndOpenLauncher() {
        if (!PNUtils.getSignatureBoolean()) {
            Process.killProcess(Process.myPid());
        }
        long elapsed = System.currentTimeMillis() - startTime;
        long min = 1800;
        if (elapsed < min) {
            PNUtils.runOnUI((int) (min - elapsed), IntoActivity.this::openLauncher);
        } else {
            openLauncher();
        }
    }

    private void openLauncher() {
        // The user may have backed out while the ad or the minimum time ran.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtra("url", "https://m.hao123.com/m/shipin");
        startActivity(intent);
        // Finishing keeps the back key from returning to the splash.
        finish();
    }
}
