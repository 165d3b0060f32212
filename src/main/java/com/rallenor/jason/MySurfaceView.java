/*
 * Draws raw ARGB_8888 frames handed to push onto this surface, scaled to fit the screen with the
 * aspect ratio kept and centred. Surface callbacks set running, and push checks it before queuing
 * and again on the worker, so frames arriving while there is no surface are dropped. A
 * single-thread executor draws frames one at a time, and each frame calls reSizeSurfaceView. That
 * method fills the dst and offset fields the draw reads, and recomputes them only when the frame
 * size changes. getNewSize runs the same fit on its own and touches no fields.
 */
package com.rallenor.jason;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.dorromex.com_sdk.bean.ComBean;

import app.text.TextHelper;
import app.ui.ToastHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public MySurfaceView(Context context) {
        super(context);
        initCallback();
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCallback();
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCallback();
    }

    private void initCallback() {
        getHolder().addCallback(this);
    }

    /**
     * Divides both sides by the larger of the width and height ratios to the screen (ties use the
     * height ratio), so the result fits inside the screen. For example, 1920x1080 on a 1080x2340
     * screen gives ratios 1.78 and 0.46, so both divide by 1.78 to about 1080x607; a source
     * smaller than the screen is scaled up. It sets no fields and computes no offsets.
     */
    public static ComBean getNewSize(int sourceWidth, int sourceHeight) {
        Context context = ToastHelper.getInstance().getContext();
        DisplayMetrics displayMetrics = PNUtils.getScreenSize(context);

        float wr = (float) sourceWidth / displayMetrics.widthPixels;
        float hr = (float) sourceHeight / displayMetrics.heightPixels;

        int dstWidth;
        int dstHeight;

        if (wr > hr) {
            dstWidth = (int) (sourceWidth / wr);
            dstHeight = (int) (sourceHeight / wr);
        } else {
            dstWidth = (int) (sourceWidth / hr);
            dstHeight = (int) (sourceHeight / hr);
        }

        ComBean comBean = new ComBean();
        comBean.width = dstWidth;
        comBean.height = dstHeight;
        return comBean;
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // From here until surfaceDestroyed, push accepts and draws frames.
        running = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
    }

    public boolean isRuns() {
        return running;
    }

    public void free() {
    }

    public void clear() {
    }


    /**
     * Written by the surface callbacks and read by push, both before queuing and on the worker
     * thread.
     */
    public boolean running;
    public int sourceWidth;
    public int sourceHeight;
    /**
     * The dst and offset fields hold the last geometry computed by reSizeSurfaceView, in screen
     * pixels, and are read by each draw.
     */
    public int dstWidth;
    public int dstHeight;
    public int offsetX;
    public int offsetY;
    /**
     * One worker thread, so queued frames draw strictly in push order, never two at once.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * bytes must hold at least width*height*4 bytes in ARGB_8888 order, or copyPixelsFromBuffer
     * throws on the worker thread; frames pushed while running is false are dropped, not queued.
     */
    public void push(byte[] bytes, int width, int height) {

        if (!running) {
            return;
        }

        executor.execute(() -> {

            // A frame can wait in the queue while the surface goes away, so the flag is checked
            // again before locking.
            if (!running) {
                return;
            }

            Canvas canvas = getHolder().lockCanvas();
            // The surface can go between the check above and the lock; then there is no canvas.
            if (canvas == null) {
                return;
            }

            // A new bitmap is made for every frame and recycled after drawing, so its pixel memory
            // does not wait for garbage collection.
            Bitmap sourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            sourceBitmap.copyPixelsFromBuffer(byteBuffer);
            ((Buffer) byteBuffer).clear();

            // Runs on the worker for every frame but returns at once unless the size differs from
            // the last one.
            reSizeSurfaceView(sourceBitmap.getWidth(), sourceBitmap.getHeight());

            Rect src = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Rect dst = new Rect(offsetX, offsetY, offsetX + dstWidth, offsetY + dstHeight);

            canvas.drawBitmap(sourceBitmap, src, dst, null);

            sourceBitmap.recycle();

            getHolder().unlockCanvasAndPost(canvas);

            if (!running) {
                return;
            }


        });
    }

    /**
     * Caches the source size and returns early when it is unchanged, then fits as getNewSize does
     * and centres the result. Continuing the example, 1080x607 on a 1080x2340 screen gives offsetX
     * (1080-1080)/2 = 0 and offsetY (2340-607)/2 = 866, using integer division.
     */
    public void reSizeSurfaceView(int sourceWidth, int sourceHeight) {

        if (this.sourceHeight == sourceHeight && this.sourceWidth == sourceWidth) {
            return;
        }

        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        Context context = ToastHelper.getInstance().getContext();
        DisplayMetrics displayMetrics = PNUtils.getScreenSize(context);

        float wr = (float) this.sourceWidth / displayMetrics.widthPixels;
        float hr = (float) this.sourceHeight / displayMetrics.heightPixels;


        if (wr > hr) {
            dstWidth = (int) (this.sourceWidth / wr);
            dstHeight = (int) (this.sourceHeight / wr);
        } else {
            dstWidth = (int) (this.sourceWidth / hr);
            dstHeight = (int) (this.sourceHeight / hr);
        }

        offsetX = displayMetrics.widthPixels - dstWidth;
        offsetX = offsetX / 2;

        offsetY = displayMetrics.heightPixels - dstHeight;
        offsetY = offsetY / 2;


        // Logs the computed size and offsets once per size change.
        PNUtils.msg(TextHelper.newBuilder("dst w h:").append(dstWidth).append("---").append(dstHeight).append("---")
                .append(offsetX).append("---").append(offsetY).toString());
    }

}
