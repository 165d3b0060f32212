/*
 * Helpers the tests share for work that would need a device or a user: until polls a condition
 * while advancing the main looper so callbacks posted by background threads can run,
 * answerPermissions replies to an activity's latest permission request through AppStart, and
 * drawingView builds a MySurfaceView whose holder draws into a given bitmap and records each
 * posted canvas.
 */
package com.rallenor.jason;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper playing the host's part: runs the main looper while other threads work, and answers
 * an activity's permission request as a user would.
 */
public class Host {

    /** Runs the main looper in 10 ms steps until the condition holds (at most timeoutMs of real time). */
    public static void until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is in wall-clock time; each pass sleeps 10 ms so other threads can
        // progress, then advances the main looper's clock by 10 ms so posted and delayed work
        // runs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            // The condition is checked before the deadline on each pass, so a condition that is
            // already true returns without waiting, and an exception from it propagates.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Answers the activity's last permission request: all allowed, or all denied. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Started activities are cleared so tests that read the next started activity see the
        // app's own starts, not the one from the request.
        shadowOf(activity).clearNextStartedActivities(); // the system's permission screen
        // Allowing passes an empty denied list; denying passes every permission that was
        // requested.
        AppStart.answerPermissions(activity, request, allow ? List.of() : Arrays.asList(request.requestedPermissions));
    }

    /**
     * A MySurfaceView whose surface is the bitmap (Robolectric gives SurfaceViews none); each canvas
     * it posts is added to posted.
     */
    public static MySurfaceView drawingView(Context context, Bitmap screen, List<Canvas> posted) {
        // A dynamic proxy implements SurfaceHolder: lockCanvas returns a new Canvas over the
        // bitmap, unlockCanvasAndPost records the canvas, and every other method returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen)
                        : method.getName().equals("unlockCanvasAndPost") ? posted.add((Canvas) args[0]) : null);
        return new MySurfaceView(context) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }
}
