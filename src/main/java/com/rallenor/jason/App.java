/*
 * Application subclass that sets up shared libraries once per process at startup. It initialises
 * the toast helper, Fresco image loading, the Tencent X5 web core and Umeng analytics, in that
 * order. Each of these runs in onCreate, before any activity of the app is created.
 */
package com.rallenor.jason;

import android.app.Application;

import app.ui.ToastHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        ToastHelper.getInstance().init(this);
        Fresco.initialize(this);
        initX5();
        initUmeng();
    }

    private void initUmeng()
    {
        //第二个参数为appkey，由友盟分配
        //第三个参数为渠道号
        //第四个参数为设备类型
        //第五个参数为Push推送业务的secret
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Baidu", UMConfigure.DEVICE_TYPE_PHONE, null);
        //设置是否打印日志
        UMConfigure.setLogEnabled(true);
        //设置为手动采集页面
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    private void initX5() {
        // Both callbacks are empty, so startup neither waits for nor reacts to the end of X5 core
        // setup.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {

            }

            @Override
            public void onCoreInitFinished() {

            }
        });
    }

    private void initLeakCanary() {
        // In the LeakCanary analyzer process this only shows a message; install runs only in the
        // normal process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            PNUtils.msg("leak error");
        } else {
            LeakCanary.install(this);
        }
    }
}
