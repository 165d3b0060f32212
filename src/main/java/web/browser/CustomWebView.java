/*
 * Builds a web page view in code and manages its full-screen video: WebContainer adds the view to
 * a given layout, configures it and loads the page, its chrome client moves a page's full-screen
 * view into a separate container and back, and free() gives Back a two-step meaning.
 */
package web.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

/**
 * The page view of WebActivity (android.webkit; the X5 core is not available).
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        // Only the Context constructor exists, so the view is created in code, not inflated from
        // XML.
        super(context);
    }

    /**
     * Puts a CustomWebView into insertLayout and loads url. A page's full-screen video is shown in
     * videoContainer until the page leaves full screen or free() is called.
     */
    public static class WebContainer {
        public ViewGroup insertLayout;
        public FrameLayout videoContainer;
        public CustomWebView webView;
        /**
         * customView is non-null exactly while full screen is shown; the callback is held
         * alongside it so it can be told when full screen ends.
         */
        public View customView;
        public WebChromeClient.CustomViewCallback customViewCallback;

        @SuppressLint("SetJavaScriptEnabled")
        public WebContainer(Activity activity, ViewGroup insertLayout, FrameLayout videoContainer, String url) {
            this.insertLayout = insertLayout;
            this.videoContainer = videoContainer;
            webView = new CustomWebView(activity);
            insertLayout.addView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);
            // JavaScript and DOM storage are on for pages that rely on script and localStorage;
            // wide viewport with overview mode fits the page to the view width.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);

            // A plain WebViewClient keeps link navigation inside this view instead of handing it
            // to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // 已在全屏时，新的全屏请求直接结束
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    customView = view;
                    customViewCallback = callback;
                    WebContainer.this.videoContainer.addView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    WebContainer.this.videoContainer.setVisibility(View.VISIBLE);
                    // The page view is hidden while the video view fills videoContainer, and
                    // leaveFullScreen reverses each step.
                    webView.setVisibility(View.GONE);
                    PNUtils.msg("web full screen");
                }

                @Override
                public void onHideCustomView() {
                    leaveFullScreen();
                }
            });
            webView.loadUrl(url);
        }

        public void leaveFullScreen() {
            if (customView == null) {
                return;
            }
            videoContainer.removeView(customView);
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // customView is cleared before the callback runs, so any onHideCustomView it triggers
            // finds nothing left to do.
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            PNUtils.msg("web leave full screen");
        }

        /**
         * True when it only left full screen; otherwise the web view is released and false returned.
         */
        public boolean free() {
            // Back first leaves full screen and returns true; only a call made outside full screen
            // destroys the view, and once webView is null, later calls just return false.
            if (customView != null) {
                leaveFullScreen();
                return true;
            }
            if (webView != null) {
                // The view is removed from the layout and stopped before destroy, so no load
                // continues on a view being destroyed.
                insertLayout.removeView(webView);
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
            return false;
        }
    }
}
