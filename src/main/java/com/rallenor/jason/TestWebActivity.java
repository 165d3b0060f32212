/*
 * Shows one fixed web page in a WebView built in code and added full size to insertLayout, with
 * JavaScript, DOM storage, zoom and multiple windows enabled. A back press tears the WebView down
 * and sets the field to null. onDestroy tears down only a WebView that back has not already
 * released.
 */
package com.rallenor.jason;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.norvolin.rallenor.lib_pre_network.PNViewFind;

import app.media.core.base.BaseActivity;

public class TestWebActivity extends BaseActivity {

    @PNViewFind
    public ViewGroup insertLayout;
    public WebView webView;

    @Override
    public void onBackPressed() {

        // The WebView is detached from its parent before destroy. The field is set to null so that
        // onDestroy skips a second teardown.
        if (webView != null) {
            insertLayout.removeView(webView);
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Finished or recreated other than by back: the WebView is still here.
        if (webView != null) {
            insertLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_web_item);
        // insertLayout is assigned nowhere else in this class and is used at the addView below, so
        // this binding must come after setContentView and before that call.
        PNViewFind.Bind.init(this);

        // The WebView is created with the activity as context rather than inflated, so this class
        // owns both its attachment and its teardown.
        webView = new WebView(this);

        insertLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.setOnScrollChangeListener((view, x, y, oldx, oldy) -> {

        });

        webView.loadUrl("https://m.v.qq.com");

    }
}
