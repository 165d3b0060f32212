/*
 * Shows a team description and a business-contact text, first setting built-in texts and then
 * replacing each with cpInfo or shopCp from the cached "ad_info" JSON that IntoActivity stores.
 * Parse failures are logged and leave the built-in texts in place.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.dorromex.com_sdk.bean.RemoteBean;

import app.media.core.base.BaseActivity;
import app.text.TextHelper;

public class IntroActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_item);
        TextView introTV = findViewById(R.id.intro);
        TextView msgTV = findViewById(R.id.contentPanel);
        introTV.setText("示例开发团队--是一家开发工具类应用APP为主的独立工作室 \n主要业务：产品广告服务合作 技术支持 建议反馈处理");
        msgTV.setText("广告商务合作：支持定制首屏广告服务\n示例开发团队 邮箱：contact@studio.example \n请注明：沟通意图 - 贵公司简介 - 贵公司联系方式");
        String str = PNUtils.getSharedPreferences(PNUtils.getContext()).getString("ad_info", null);
        if (str != null) {
            try {
                RemoteBean remoteBean = new Gson().fromJson(str, RemoteBean.class);
                // A missing field keeps its default, so a partial config replaces only the text it
                // carries.
                if (remoteBean.cpInfo != null) {
                    introTV.setText(remoteBean.cpInfo);
                }
                if (remoteBean.shopCp != null) {
                    msgTV.setText(remoteBean.shopCp);
                }
            } catch (Exception e) {
                PNUtils.msg(TextHelper.appendWithStackTrace(e, "]]]:error info ").append(e.getMessage()).toString());
            }
        }
    }
}
