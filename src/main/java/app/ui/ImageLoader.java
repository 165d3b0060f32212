/*
 * Loads images into ImageViews off the main thread, from the network or from local paths, and
 * binds them back on the UI thread. showImg shows a placeholder, tags the view with the URL and
 * runs DownloadImgTask, which saves the image to a file and decodes it. showLocalImg checks
 * ImageCache first and otherwise runs LocalImgTask. Both tasks decode through catchBitmap, which
 * fills the shared ImageCache, and then post a BindBitmapTask. That task binds only if the view
 * still exists and its tag still equals the URL, so a reused view never shows an older image.
 * Views are held through WeakReference so pending work does not keep them alive.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.R;

import app.text.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageLoader {
    /**
     * Share of the screen width used as the decode width when -1 is passed as max width.
     */
    public static final float MAX_RATIO=0.8f;

    /**
     * Unless maxWidth is -1, a width query is appended: "a.jpg" with 300 becomes
     * "a.jpg?imageView2/0/w/300". The suffixed URL becomes both the view tag and the download URL,
     * so bind checks compare against it.
     */
    public static void showImgWithWidth(ImageView imageView, String imgUrl, int defRes, int maxWidth) {
        if (maxWidth != -1) {
            imgUrl = imgUrl + "?imageView2/0/w/" + maxWidth;
        }
        showImg(imageView, imgUrl, defRes, maxWidth);
    }

    /**
     * With -1 the decode width is 0.8 of the screen width: 1080 px gives 864. That value is in
     * pixels already; only a given width goes through dp2px. This reads the view's context, so it
     * throws once the view has been collected; both callers catch that.
     */
    public static Bitmap catchBitmap(WeakReference<ImageView> imageView, String path, int maxWidth) throws Exception {
        int decodeWidth = maxWidth;
        if (maxWidth == -1) {
            decodeWidth = (int) (PNUtils.getScreenSize(imageView.get().getContext()).widthPixels * MAX_RATIO);
        }
        // the cache key uses the requested width, not the computed one
        String key = PNUtils.md5(path + maxWidth);
        Bitmap bitmap = PNUtils.decodeSampledBitmapFromResource(path, maxWidth == -1 ? decodeWidth : PNUtils.dp2px(imageView.get().getContext(),decodeWidth), true);
        ImageCache.getInstance().add(key, bitmap);
        // The result is read back from the cache under the same key instead of returning the
        // decoded bitmap.
        return ImageCache.getInstance().get(key);
    }

    /**
     * Returns false if the content length is zero, negative or unknown (-1), or on any exception.
     * An existing file is deleted before the new one is written, and a file that failed part way
     * is deleted too, so the next request downloads it again.
     */
    public static boolean getFileByNetwork(String url, File path) {
        boolean rs = false;
        InputStream is = null;
        FileOutputStream out = null;
        try {
            URL imgUrl = new URL(url);
            URLConnection con = imgUrl.openConnection();
            is = con.getInputStream();

            int fileLen = con.getContentLength();
            msg("file length:" + fileLen);
            if (fileLen <= 0) {
                is.close();
                return rs;
            }
            if (path.exists()) {
                path.delete();
            }
            // The body is copied in 1024-byte chunks until read returns -1.
            byte[] arr = new byte[1024];
            out = new FileOutputStream(path);

            int readLen;
            while ((readLen = is.read(arr)) != -1) {
                out.write(arr, 0, readLen);
            }
            out.flush();
            out.close();
            is.close();
            rs = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!rs && out != null) {
                path.delete();
            }
        }
        return rs;
    }

    public static void msg(String msg) {
        PNUtils.msg("PNImgLoader", msg);
    }

    /**
     * An empty URL or a null view returns without touching the view, and -1 as defRes picks the
     * library's default placeholder. The tag set here is what BindBitmapTask compares against, so
     * a later request on the same view makes an earlier result skip binding.
     */
    public static void showImg(ImageView imageView, String imgUrl, int defRes, int maxWidth) {
        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }
        if (imageView == null) {
            return;
        }
        if (defRes == -1) {
            defRes = R.drawable.default_load_img;
        }
        imageView.setImageResource(defRes);
        imageView.setTag(imgUrl);

        PNUtils.runThread(new DownloadImgTask(new WeakReference<>(imageView), imgUrl, maxWidth));
    }

    /**
     * Works like showImg, but a bitmap already cached under md5(path + maxWidth) is bound at once
     * on the calling thread. For example, path "/a.png" with -1 looks up md5("/a.png-1").
     */
    public static void showLocalImg(ImageView imageView, String path, int defRes, int maxWidth) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (imageView == null) {
            return;
        }
        if (defRes == -1) {
            defRes = R.drawable.default_load_img;
        }
        imageView.setImageResource(defRes);
        imageView.setTag(path);

        String key = PNUtils.md5(path + maxWidth);
        Bitmap bit = ImageCache.getInstance().get(key);
        if (bit != null) {
            imageView.setImageBitmap(bit);
        } else {
            PNUtils.runThread(new LocalImgTask(new WeakReference<>(imageView), path, maxWidth));
        }
    }

    /**
     * Decodes the local path into the cache, then binds with a null bitmap. BindBitmapTask
     * therefore looks the bitmap up by md5(url + width), which is the same key catchBitmap used
     * because url is the path here.
     */
    public static class LocalImgTask implements Runnable {
        public WeakReference<ImageView> imageView;
        public String url;
        public int maxWidth;

        public LocalImgTask(WeakReference<ImageView> imageView, String url, int maxWidth) {
            this.imageView = imageView;
            this.url = url;
            this.maxWidth = maxWidth;
        }

        @Override
        public void run() {
            try {
                catchBitmap(imageView, url, maxWidth);
                PNUtils.runOnUI(new BindBitmapTask(imageView, null, url).setWidth(maxWidth));
            } catch (Exception ae) {
                msg(TextHelper.appendWithStackTrace(ae,"img loader error:").append(ae.getMessage()).toString());
            }
        }
    }

    public static class DownloadImgTask implements Runnable {
        public WeakReference<ImageView> imageView;
        public String url;
        public int maxWidth;

        public DownloadImgTask(WeakReference<ImageView> imageView, String url, int maxWidth) {
            this.imageView = imageView;
            this.url = url;
            this.maxWidth = maxWidth;
        }

        @Override
        public void run() {
            try {
                // External storage is tried first. If the directory still does not exist after
                // mkdirs, the app's files directory is used, which needs the view to still be
                // alive for its context. If neither can be made, the task stops.
                File svDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/jason_img");
                if (!svDir.exists()) {
                    svDir.mkdirs();
                }
                if (!svDir.exists()) {
                    msg("mkdir once error:" + svDir.getAbsolutePath());
                    svDir = new File(imageView.get().getContext().getFilesDir(), "jason_img");
                    msg("make new dir path:" + svDir.getAbsolutePath());
                }
                if (!svDir.exists()) {
                    svDir.mkdirs();
                }
                if (!svDir.exists()) {
                    msg("dir path make error:" + svDir);
                    return;
                }

                // The URL and the current hour are hashed together, so one URL maps to one file
                // per hour. A request at 14:10 and one at 15:05 download separately, while repeats
                // within the same hour reuse the file on disk.
                SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.getDefault());
                String fileName = "cx_img_" + url + "_" + fm.format(new Date());
                msg("img file name:" + fileName);
                fileName = PNUtils.md5(fileName) + ".jpg";
                File sv = new File(svDir, fileName);
                msg("img path:" + sv.getAbsolutePath());
                if (!sv.exists()) {
                    boolean rs = getFileByNetwork(url, sv);
                    if (!rs) {
                        msg("load img at network error:" + url);
                        return;
                    }
                }
                // the bitmap is cached under the file path, so hand it over directly
                Bitmap bitmap = catchBitmap(imageView, sv.getAbsolutePath(), maxWidth);
                PNUtils.runOnUI(new BindBitmapTask(imageView, bitmap, url).setWidth(maxWidth));
            } catch (Exception ae) {
                msg(TextHelper.appendWithStackTrace(ae,"img loader error:").append(ae.getMessage()).toString());
            }
        }
    }

    /**
     * Runs on the UI thread. A bitmap passed in is used before any cache lookup. Binding needs a
     * live view, a bitmap and a tag still equal to url; otherwise the miss is logged.
     */
    public static class BindBitmapTask implements Runnable {
        public WeakReference<ImageView> imageView;
        public Bitmap bitmap;
        public int width;
        public String url;

        public BindBitmapTask(WeakReference<ImageView> imageView, Bitmap bitmap, String url) {
            this.imageView = imageView;
            this.bitmap = bitmap;
            this.url = url;
        }

        @Override
        public void run() {
            String key = PNUtils.md5(url + width);
            Bitmap bit = bitmap != null ? bitmap : ImageCache.getInstance().get(key);
            if (imageView != null && imageView.get() != null && bit != null
                    && imageView.get().getTag().toString().equals(url)) {
                imageView.get().setImageBitmap(bit);
            } else {
                msg(TextHelper.newBuilder("no bind image view:").append(url).toString());
            }
        }

        /**
         * Must be called when bitmap is null, since width is part of the cache key; left at 0, the
         * lookup would use md5(url + "0").
         */
        public BindBitmapTask setWidth(int width) {
            this.width = width;
            return this;
        }
    }

}
