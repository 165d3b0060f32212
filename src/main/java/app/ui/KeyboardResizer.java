/*
 * Resizes an activity's content view when the visible window area shrinks, as when a soft keyboard
 * opens. The constructor reads the status bar height, takes the first child of the content frame
 * and registers a global layout listener. The first callback records the view's height; every
 * callback then compares the visible display frame with the root view height. If more than a
 * quarter is hidden, the content height becomes the visible height plus the status bar, otherwise
 * the recorded height is restored.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import app.text.TextHelper;

/**
 * Keyboard resize触发器
 */
public class KeyboardResizer {

    /**
     * Stays true until the first layout callback, so originalHeight is captured once.
     */
    public boolean layoutPending = true;
    public int originalHeight;
    public Activity activity;
    public int statusBarHeight;//状态条的长度


    /**
     * 触发activity内容调整规则
     *
     * @param activity 窗口的activity
     */
    public static void assistActivity(Activity activity) {
        // The instance is not kept here; the registered listener holds a reference to it.
        new KeyboardResizer(activity);
    }

    /**
     * Starts at 0, so the first callback with a nonzero visible height applies a height.
     */
    public int previousVisibleHeight;
    public View contentView;
    public FrameLayout.LayoutParams contentParams;

    public KeyboardResizer(Activity activity) {

        Resources resources = activity.getResources();
        // getIdentifier returns 0 when not found, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        this.statusBarHeight = resources.getDimensionPixelSize(resourceId);
        this.activity = activity;
        // The first child of the content frame is the view that gets resized.
        this.contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

        //监听全局布局变化
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (layoutPending) {
                        originalHeight = contentView.getHeight();
                        layoutPending = false;
                    }

                    adjustContentHeight();
                } catch (Exception e) {
                    // Logged instead of rethrown, so an error does not escape the layout pass.
                    PNUtils.msg("ContentValues",
                            TextHelper.appendWithStackTrace(e, "onGlobalLayout: error:").append(e.getMessage()).toString());

                }

            }
        });
        // adjustContentHeight changes this same params object, and requestLayout applies it.
        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }


    private void adjustContentHeight() {
        int visibleHeight = this.getVisibleHeight();
        // Skipping unchanged heights keeps requestLayout from running again on every callback with
        // the same value.
        if (visibleHeight != previousVisibleHeight) {
            int rootHeight = this.contentView.getRootView().getHeight();
            int heightDifference = rootHeight - visibleHeight;
            // With root 2000 and visible 1100, the difference is 900 > 500, so the height is 1100
            // + statusBarHeight. With visible 1900 the difference is 100, so originalHeight is
            // restored.
            if (heightDifference > rootHeight / 4) {
                this.contentParams.height = rootHeight - heightDifference + statusBarHeight;
            } else {
                this.contentParams.height = originalHeight;
            }

            contentView.requestLayout();
            previousVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The frame's top sits below the status bar, which is why statusBarHeight is added back
        // above.
        return r.bottom - r.top;
    }
}
