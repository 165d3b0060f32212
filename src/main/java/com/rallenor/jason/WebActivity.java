/*
 * Hosts web content through a CustomWebView.WebContainer built on insertLayout and
 * flVideoContainer, with a status-bar strip view and a movable surfaceView. A decor layout
 * listener hides certain views after every layout pass while active is true. Buttons and D-pad
 * keys move surfaceView in 60 px steps. At the top or bottom edge they instead send swipe gestures
 * through Instrumentation on a single background thread. A static weak reference lets getObj
 * return the newest instance, and back first lets the container consume the press.
 */
package com.rallenor.jason;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import app.media.core.base.BaseActivity;
import app.text.TextHelper;
import web.browser.CustomWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    public View imageView;
    public View clickArea;
    public View surfaceView;
    public FrameLayout flVideoContainer;
    public ViewGroup insertLayout;
    public CustomWebView.WebContainer videoController;
    public DisplayMetrics displayMetrics;
    public Instrumentation instrumentation;
    public float statusBarHeight;
    /**
     * A single worker, so gestures sent through instrumentation run off the main thread one after
     * another; it is shut down in onDestroy.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate only when the screen was narrower than tall; toggleOrientation does nothing
     * otherwise.
     */
    public boolean rotatable;

    /**
     * True from onCreate until onDestroy; the layout listener does nothing once it is false.
     */
    public boolean active;


    @SuppressLint("SourceLockedOrientationActivity")
    private void toggleOrientation() {

        if (!rotatable) {
            return;
        }

        int ori = getResources().getConfiguration().orientation;     //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void hideUnwantedViews() {

        // Runs after every layout of the decor view, so views added or shown later get hidden
        // again on the next pass; each step skips ids that are not present.
        getWindow().getDecorView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            if (!active) {
                return;
            }

            View v = findViewById(35);
            if (v != null) {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
            }

            v = findViewById(33);
            if (v != null) {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
            }

            // For this id it is the parent that gets hidden, not the view itself.
            v = findViewById(82);
            if (v != null) {
                if (v.getParent() != null) {
                    v = (View) v.getParent();
                    if (v.getVisibility() == View.VISIBLE) {
                        v.setVisibility(View.GONE);
                    }
                }
            }


            v = findViewById(62);
            if (v != null) {

                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }

            }


            // Collects every view whose text contains the string, but hides only the first match.
            ArrayList<View> found = new ArrayList<>();
            getWindow().getDecorView().findViewsWithText(found, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
            if(found.size()>0){
                found.get(0).setVisibility(View.GONE);
            }

            PNUtils.msg(TextHelper.newBuilder("change layout ")
                    .append(Thread.currentThread())
                    .toString());
        });
    }

    private void makeWindowTransparent() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        active = true;

        makeWindowTransparent();
        setContentView(R.layout.web_item);

        // The previous instance's reference is dropped, so getObj returns this newest activity.
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);

        displayMetrics = PNUtils.getScreenSize(this);
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            rotatable = true;
        }

        imageView = findViewById(R.id.image);
        clickArea = findViewById(R.id.dianjiquyu);
        flVideoContainer = findViewById(R.id.flVideoContainer);
        surfaceView = findViewById(R.id.surfaceView);
        insertLayout = findViewById(R.id.insertLayout);

        flVideoContainer.setOnClickListener(view -> PNUtils.msg("穿透"));


        // The url extra may be absent, in which case null is passed on to the container.
        videoController = new CustomWebView.WebContainer(this, insertLayout, flVideoContainer, getIntent().getStringExtra("url"));
        instrumentation = new Instrumentation();

        this.statusBarHeight = PNUtils.getStatusBarHeight();
        // The cast requires the parent to give imageView margin layout params. A negative top
        // margin equal to its height moves it into the status bar strip; a 72 px bar gives
        // topMargin -72 and height 72.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

        marginLayoutParams.topMargin = (int) -statusBarHeight;
        marginLayoutParams.height = (int) statusBarHeight;
        imageView.setLayoutParams(marginLayoutParams);

        DisplayMetrics screenSize = PNUtils.getScreenSize(this);
        // This runs before the first layout, when surfaceView's left and top are still 0, so its
        // margins become half the screen width and a quarter of the screen height.
        moveView(surfaceView, screenSize.widthPixels / 2, displayMetrics.heightPixels / 4);


        hideUnwantedViews();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Portrait forces the window out of fullscreen and landscape forces it into fullscreen;
        // each case clears the opposite flag so the two are never both set.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }


    /**
     * The new margins are surfaceView's current laid-out position plus the offset, whichever view
     * is passed. Because getLeft and getTop update only after a relayout, two moves before one all
     * start from the same point.
     */
    private void moveView(View view, int x, int y) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.leftMargin = surfaceView.getLeft() + x;
        marginLayoutParams.topMargin = surfaceView.getTop() + y;
        view.setLayoutParams(marginLayoutParams);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button4) {

            // Near the top edge, moving is replaced by a gesture down the screen centre from y 100
            // to 1400. For example, statusBarHeight 72 and top 120 give 48, which is at most 60,
            // so the gesture runs.
            if (surfaceView.getTop() - statusBarHeight <= 60) {

                executor.execute(() -> PNUtils.keyDown(instrumentation, displayMetrics.widthPixels / 2f, 100, displayMetrics.widthPixels / 2f, 1400));

            } else {
                moveView(surfaceView, 0, -60);
            }
        }

        if (v.getId() == R.id.button5) {

            // At or within 60 px of the screen bottom, the gesture runs the other way, from y 1400
            // to 100.
            if (surfaceView.getTop() >= (displayMetrics.heightPixels - 60)) {
                executor.execute(() -> PNUtils.keyDown(instrumentation, displayMetrics.widthPixels / 2f, 1400, displayMetrics.widthPixels / 2f, 100));
            } else {
                moveView(surfaceView, 0, +60);
            }
        }

        if (v.getId() == R.id.button6) {
            moveView(surfaceView, -60, 0);
        }

        if (v.getId() == R.id.button7) {
            moveView(surfaceView, 60, 0);
        }

        if (v.getId() == R.id.dianjiquyu) {
            PNUtils.toast(TextHelper.newBuilder("点击到了")
                    .append(statusBarHeight)
                    .append("---")
                    .append(clickArea.getBottom())
                    .append("---")
                    .append(surfaceView.getTop() - statusBarHeight)
                    .toString());
        }

        if (v.getId() == R.id.button8) {
            // Sends an event at surfaceView's current top-left corner, read on the worker thread
            // when the task runs.
            executor.execute(() -> PNUtils.keyDown(instrumentation, surfaceView.getLeft(), surfaceView.getTop()));
        }
    }


    public static WeakReference<WebActivity> reference;


    /**
     * Returns null when no instance has registered, after back has cleared it, or once the
     * activity has been garbage collected.
     */
    public static WebActivity getObj() {

        if (reference == null) {
            return null;
        }

        if (reference.get() == null) {
            return null;
        }

        return reference.get();
    }

    @Override
    public void onBackPressed() {

        // When the container reports that it handled back, the activity stays open and reference
        // is left as it is.
        if (videoController.free()) {
            return;
        }

        // Only the instance getObj returns clears reference, so an older instance still leaves on back.
        if (getObj() == this) {
            reference.clear();
            reference = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        active = false;
        // Queued gestures still finish, but any later execute call on this executor would be
        // rejected.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Maps D-pad keys to the matching button ids, so a key press acts just like clicking that
        // button.
        int id = 0;

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            id = R.id.button6;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            id = R.id.button7;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            id = R.id.button4;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            id = R.id.button5;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            id = R.id.button8;
        }


        if (id != 0) {
            // The layout must contain the mapped button, because onClick reads the id of the view
            // it is given.
            onClick(findViewById(id));
        }


        // The mapped action does not consume the key, so the default handling still runs for every
        // key.
        return super.onKeyDown(keyCode, event);
    }
}
