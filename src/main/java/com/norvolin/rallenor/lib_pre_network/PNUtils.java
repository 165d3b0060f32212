/*
 * Collects the static helpers the rest of the app calls: the application context borrowed from
 * ToastHelper, main-thread posting through one shared Handler, logging, Message building, pixel
 * measurements, byte-array splitting and joining, bitmap decoding, synthetic touches and a stored
 * check of the signing certificate. Everything that needs a Context goes through getContext, so
 * ToastHelper.init must run first.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Toast;

import app.ui.ToastHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the library: context, toasts, logs, threads, messages, screen sizes, bytes,
 * bitmaps, injected touches and the app's signature check.
 */
public class PNUtils {
    public static final String TAG = "jason";
    public static final String PREFERENCES_NAME = "pn_preferences";
    public static final String SIGNATURE_KEY = "signature_ok";
    /**
     * SHA-1 of the maker's release signing certificate. The project does not hold it, so no
     * signature matches and the check fails.
     */
    public static final String RELEASE_SIGNATURE_SHA1 = "";
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return ToastHelper.getInstance().getContext();
    }

    public static void toast(String text) {
        runOnUI(() -> Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show());
    }

    public static void msg(String msg) {
        msg(TAG, msg);
    }

    public static void msg(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void runOnUI(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runOnUI(int delayMs, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public static void runThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static Message obtain(int what, Object obj) {
        // The Message has no target handler; callers pass it on to a callback or handler
        // themselves.
        return Message.obtain(null, what, obj);
    }

    public static Message msgObj(int what, Object obj) {
        return obtain(what, obj);
    }

    public static boolean isRunOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 is 27.5 px, plus 0.5
        // is 28.0, cast to 28.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static String md5(String text) {
        try {
            StringBuilder builder = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the result is always 32
            // characters; the wrapping covers the checked exceptions of the digest and charset
            // lookups.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes the file at a power-of-two sample size that keeps it at least reqWidth wide; with
     * exactWidth a wider result is then scaled down to reqWidth, keeping its ratio.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, boolean exactWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight and decodes no pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while halving again still leaves at least reqWidth. For 4000 px wide
        // and reqWidth 900, widths 2000 and 1000 pass and 500 does not, so sample is 4 and the
        // decode is 1000 wide.
        while (reqWidth > 0 && options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Scales only with exactWidth and only when the decode came out wider: in the example,
        // 1000 x 750 becomes 900 x 675. A failed decode returns null, and a reqWidth of 0 or less
        // means no sampling and no scaling.
        if (bitmap != null && exactWidth && reqWidth > 0 && bitmap.getWidth() > reqWidth) {
            int height = Math.max(1, bitmap.getHeight() * reqWidth / bitmap.getWidth());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, height, true);
            // The larger intermediate is recycled at once; only the scaled copy is returned.
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    public static List<byte[]> splitArray(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        // Every part is size bytes except the last: 10 bytes in parts of 4 give 4, 4 and 2. Empty
        // input gives an empty list, and size must be positive for the loop to advance.
        for (int i = 0; i < data.length; i += size) {
            byte[] part = new byte[Math.min(size, data.length - i)];
            System.arraycopy(data, i, part, 0, part.length);
            list.add(part);
        }
        return list;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        return concat(a, b, 0, b.length);
    }

    public static byte[] concat(byte[] a, byte[] b, int offset, int length) {
        // Copies all of a, then length bytes of b starting at offset; neither input is changed.
        byte[] result = new byte[a.length + length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, offset, result, a.length, length);
        return result;
    }

    public static void looperDelay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so the caller's thread can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    public static int getStatusBarHeight() {
        Resources resources = getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * A tap at (x, y), sent through the instrumentation; off the main thread only.
     */
    public static void keyDown(Instrumentation instrumentation, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up share one down time, with the up 50 ms later; sendPointerSync waits for each
        // event to be handled and cannot be called on the main thread.
        instrumentation.sendPointerSync(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        instrumentation.sendPointerSync(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A swipe from (x1, y1) to (x2, y2) in ten moves; off the main thread only.
     */
    public static void keyDown(Instrumentation instrumentation, float x1, float y1, float x2, float y2) {
        long time = SystemClock.uptimeMillis();
        instrumentation.sendPointerSync(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i sits i tenths of the way along: from x 0 to 100 the moves land at 10, 20 ...
            // 100 at 10 ms steps, and the up follows at 110 ms.
            instrumentation.sendPointerSync(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        instrumentation.sendPointerSync(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Compares the app's signing certificates with the maker's release certificate and saves the
     * outcome for getSignatureBoolean.
     */
    @SuppressWarnings("deprecation")
    public static void saveSignatureBoolean() {
        boolean match = false;
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    StringBuilder sha1 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
                        // Lowercase hex, compared ignoring case, so the stored constant may be
                        // written in either case.
                        sha1.append(String.format("%02x", b & 0xff));
                    }
                    // match stays true once any certificate equals the release hash.
                    match |= !RELEASE_SIGNATURE_SHA1.isEmpty() && RELEASE_SIGNATURE_SHA1.equalsIgnoreCase(sha1.toString());
                }
            }
        } catch (Exception e) {
            msg("signature error:" + e.getMessage());
        }
        // Saved even after an exception, which leaves it false.
        getSharedPreferences(getContext()).edit().putBoolean(SIGNATURE_KEY, match).apply();
    }

    public static boolean getSignatureBoolean() {
        // false until saveSignatureBoolean has stored a value.
        return getSharedPreferences(getContext()).getBoolean(SIGNATURE_KEY, false);
    }
}
