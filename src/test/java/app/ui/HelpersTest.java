/*
 * Robolectric tests of the app.ui helpers and of the cache, storage, text and callback classes
 * they use. Each test builds what it needs from the shared application context or from a fresh
 * activity. Tests whose code runs on other threads poll for the outcome with Host.until, with a
 * timeout in ms, rather than checking at once. The list helper builds a RecyclerView of 100-pixel
 * text rows in a 400×500 content area, lays it out, and is shared by the scrolling and text tests.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravabex.rallenor.PNAllHeightRecyclerlinearManager;
import com.norvolin.rallenor.lib_pre_network.PNSDCardTools;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.rallenor.jason.Host;
import com.rallenor.jason.MySurfaceView;
import com.rallenor.jason.StandInServerProcess;

import app.call.DiskCache;
import app.call.WeakCallback;
import app.text.TextHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The app.* helpers: images, caches, storage, locale, dialogs, lists, threads, text and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imageLoaderShowsNetworkAndLocalImages() throws Exception {
        StandInServerProcess.start();
        ImageView network = new ImageView(context);
        // The network image loads asynchronously, so the test waits for the drawable instead of
        // checking right after the call.
        ImageLoader.showImg(network, "http://cdn.example/ad.png", -1, 100);
        Host.until(() -> network.getDrawable() instanceof BitmapDrawable, 20000);

        File file = new File(context.getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView local = new ImageView(context);
        ImageLoader.showLocalImg(local, file.getAbsolutePath(), -1, 50);
        Host.until(() -> local.getDrawable() instanceof BitmapDrawable, 20000);
        ImageView again = new ImageView(context);
        // Same path and width as the load before it, so the drawable must be there when
        // showLocalImg returns, served from what the first load kept.
        ImageLoader.showLocalImg(again, file.getAbsolutePath(), -1, 50);
        assertTrue("cached: shown at once", again.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void diskCacheGivesBackWhatWasPutOnce() {
        DiskCache cache = new DiskCache();
        cache.put("key", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, cache.get("key"));
        // A second get of the same key returns null, so the entry is given back only once.
        assertNull(cache.get("key"));
        cache.free();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void defaultWidthDecodesToScreenPixels() throws Exception {
        File file = new File(context.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2000, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(context);
        // A width of -1 is passed, so the loader chooses the size. The 2000-pixel image must come
        // out at 80% of the screen width, truncated: a 1080-pixel-wide screen would expect 864.
        ImageLoader.showLocalImg(view, file.getAbsolutePath(), android.R.color.black, -1);
        Host.until(() -> view.getDrawable() instanceof BitmapDrawable, 20000);
        assertEquals((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void interruptedDownloadLeavesNoFile() throws Exception {
        // Port 0 lets the system pick a free port, which the request URL then uses.
        ServerSocket server = new ServerSocket(0);
        PNUtils.runThread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                // The server announces 100000 bytes but sends only 5000. Linger set to zero makes
                // the close at the end of the try send a reset, so the client sees the stream
                // break mid-body.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[5000]);
                Thread.sleep(200);
                socket.setSoLinger(true, 0); // the connection breaks off
            } catch (Exception ignored) {
            }
        });
        File file = new File(context.getCacheDir(), "part.jpg");
        assertFalse(ImageLoader.getFileByNetwork("http://127.0.0.1:" + server.getLocalPort() + "/a.jpg", file));
        // A failed download must also remove the partly written file, not just return false.
        assertFalse(file.exists());
        server.close();
    }

    @Test
    public void diskCachePutsLeaveNoFileOpen() {
        DiskCache cache = new DiskCache();
        // Counts open descriptors through /proc, which exists only on Linux. A slack of 20 absorbs
        // unrelated descriptors, while one leaked per put would add about 100.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            cache.put("key" + i, new byte[]{1});
        }
        assertTrue(new File("/proc/self/fd").list().length - before < 20);
        cache.free();
    }

    @Test
    public void storageAndMemoryInfo() {
        File sd = Environment.getExternalStorageDirectory();
        // The arguments are total, free and available blocks. The available size uses the third:
        // 100000 blocks of 4096 bytes is 409.6 decimal MB, truncated to 409.
        ShadowStatFs.registerStats(sd, 500000, 200000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(2048, PNSDCardTools.getTotalSize()); // 4096-byte blocks, decimal MB
        assertEquals(409, PNSDCardTools.getAvailableSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With no mounted storage the total size is -1 instead of a block count.
        assertEquals(-1, PNSDCardTools.getTotalSize());
        assertTrue(PNSDCardTools.getTotalMemory(context, null).endsWith("B"));
        assertTrue(PNSDCardTools.getMemoryFree(context, null).endsWith("B"));
    }

    @Test
    public void localeForEachLanguage() {
        String[] codes = {Language.SIMPLIFIED_CHINESE, Language.TRADITIONAL_CHINESE, Language.ENGLISH, Language.FRANCE,
                Language.GERMAN, Language.JAPAN, Language.ITALIAN};
        Locale[] locales = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH, Locale.FRANCE,
                Locale.GERMANY, Locale.JAPAN, Locale.ITALY};
        for (int i = 0; i < codes.length; i++) {
            // The code and locale arrays are matched by index.
            Context localized = LocaleUtil.attachBaseContext(context, codes[i]);
            assertEquals(locales[i], localized.getResources().getConfiguration().getLocales().get(0));
        }
        assertEquals(LanguageHelper.getSystemPreferredLanguage(),
                LocaleUtil.createLocalizedContext(context, "").getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void loadingDialogKeyboardResizerAndPermissionChecker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog loading = new LoadingDialog(activity);
        loading.openLoading();
        assertTrue(loading.dialog.isShowing());
        loading.closeLoading();
        assertFalse(loading.dialog.isShowing());

        activity.setContentView(new FrameLayout(activity));
        KeyboardResizer resizer = new KeyboardResizer(activity);
        // Idles the looper so work the resizer posted runs before the layout callback is fired by
        // hand.
        shadowOf(Looper.getMainLooper()).idle();
        resizer.contentView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(resizer.layoutPending);
        // After a layout pass the content height is restored to the original value and nothing is
        // left pending.
        assertEquals(resizer.originalHeight, resizer.contentParams.height);

        PermissionChecker checker = PermissionChecker.getInstance(activity);
        // CAMERA has not been granted yet, so the pair counts as lacking. After the grant, CAMERA
        // alone and an empty list both report nothing lacking.
        assertTrue(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(checker.lacksPermissions(Manifest.permission.CAMERA));
        assertFalse(checker.lacksPermissions());
    }

    static RecyclerView list(Activity activity, RecyclerView.LayoutManager manager, int items) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView text = new TextView(parent.getContext());
                // A fixed row height of 100 px makes list heights easy to compute: 12 rows are
                // 1200 px.
                text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(text) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            public int getItemCount() {
                return items;
            }
        });
        // A 500-pixel-high area shows five 100-pixel rows. The idle runs the layout so the rows
        // exist when the list is returned.
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void scrollListenersAndAllHeightLayoutManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView all = list(activity, new PNAllHeightRecyclerlinearManager(activity), 12);
        all.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with no height limit, the all-height manager sizes the list to all 12 rows, 12
        // × 100 = 1200, not just the visible ones.
        assertEquals(1200, all.getMeasuredHeight());

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        RecyclerView view = list(activity, manager, 20);
        List<String> calls = new ArrayList<>();
        view.addOnScrollListener(new ScrollListener(new ScrollListener.ScrollCallback() {
            public void pause() { calls.add("pause"); }
            public void resume() { calls.add("resume"); }
        }));
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        view.addOnScrollListener(new BottomScrollListener(adapter, manager, () -> calls.add("bottom")));
        view.fling(0, 3000);
        view.stopScroll();
        // A fling records resume when scrolling starts and pause when stopScroll ends it.
        assertEquals(List.of("resume", "pause"), calls);
        // Jumps to the end of the 20 rows. In the expected list, bottom comes after the second
        // resume and before its pause.
        view.scrollBy(0, 100000);
        view.fling(0, -3000);
        view.stopScroll();
        assertEquals(List.of("resume", "pause", "resume", "bottom", "pause"), calls);
    }

    @Test
    public void surfaceViewDrawsEachFrameFittedAndCentred() throws Exception {
        List<Canvas> posted = new CopyOnWriteArrayList<>();
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        MySurfaceView view = Host.drawingView(context, screen, posted);
        SurfaceHolder holder = view.getHolder();
        // This frame is pushed before the surface exists. Only the frame pushed after
        // surfaceCreated is expected to be posted.
        view.push(new byte[160 * 90 * 4], 160, 90);
        view.surfaceCreated(holder);
        view.push(new byte[160 * 90 * 4], 160, 90);
        Host.until(() -> posted.size() == 1, 5000);
        android.util.DisplayMetrics screenSize = context.getResources().getDisplayMetrics();
        assertEquals(screenSize.widthPixels, view.dstWidth);
        // The 160×90 frame is scaled to the screen width, with height width × 90 / 160 within one
        // pixel: 1080 gives 607.5, about 607. It is centred vertically with half the free height
        // as offsetY.
        assertEquals(screenSize.widthPixels * 90 / 160, view.dstHeight, 1);
        assertEquals((screenSize.heightPixels - view.dstHeight) / 2, view.offsetY);
        view.surfaceDestroyed(holder);
        view.push(new byte[160 * 90 * 4], 160, 90);
        // Gives the drawing thread time to act, so that a frame drawn after surfaceDestroyed would
        // show up as a second canvas.
        Thread.sleep(200);
        assertEquals(1, posted.size());
    }

    @Test
    public void surfaceViewSkipsAFrameWhenItsSurfaceIsGoneAtLock() throws Exception {
        AtomicInteger threads = new AtomicInteger();
        MySurfaceView view = new MySurfaceView(context);
        // The factory counts threads. A single-thread executor makes a new worker if its thread
        // dies, so a count of 2 after the empty task would mean the draw threw.
        view.executor = Executors.newSingleThreadExecutor(r -> { threads.incrementAndGet(); return new Thread(r); });
        view.surfaceCreated(view.getHolder()); // this holder has no surface: lockCanvas gives null
        view.push(new byte[4], 1, 1);
        view.executor.submit(() -> { }).get();
        assertEquals("the drawing thread died", 1, threads.get());
    }

    @Test
    public void handlerThreadTaskRunsOnItsThreadUntilCancelled() throws Exception {
        List<String> ran = new ArrayList<>();
        HandleThreadTask task = new HandleThreadTask("t", msg -> ran.add("msg " + msg.what));
        task.fire(() -> ran.add(Thread.currentThread().getName()));
        task.fire(10, () -> ran.add("later"));
        task.fire(PNUtils.obtain(3, null));
        Host.until(() -> ran.size() == 3, 5000);
        // The immediate runnable runs first and the message second. The 10 ms delayed runnable
        // runs last, and the thread's name is the prefix followed by the task name.
        assertEquals(List.of("PNHandleThreadTask_t", "msg 3", "later"), ran);
        task.cancel();
        // Fired after cancel with no wait. The handler is already null and the list stays at three
        // entries.
        task.fire(() -> ran.add("after cancel"));
        assertNull(task.handler);
        assertEquals(3, ran.size());
    }

    @Test
    public void textHelperWeakCallbackAndBackCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = list(activity, new LinearLayoutManager(activity), 1);
        assertTrue(TextHelper.appendViewText(view, new StringBuilder("label")).matches("label .*, adapter:.*, layout:.*, context:.*"));
        // Index 1 of "axb" is 'x', passed through the mapping unchanged.
        assertEquals("x", TextHelper.applyToChar("axb", 1, c -> String.valueOf(c)));
        assertEquals("go http://a", TextHelper.appendUrl("http://a", new StringBuilder("go ")));
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        TextHelper.createListInLinkedMap(map, "a").add("new");
        // The value under "a" is replaced by a new list that the call returns, and the map keeps
        // its key order.
        assertEquals("{a=[new], b=2}", map.toString());

        List<Integer> handled = new ArrayList<>();
        EventHandler target = (id, objs) -> handled.add(id);
        // The local variable keeps target strongly reachable. So handle(2) fails to reach it
        // because of free, not because of garbage collection.
        WeakCallback<EventHandler> callback = new WeakCallback<>(new WeakReference<>(target));
        callback.handle(1);
        callback.free();
        callback.handle(2);
        assertEquals(List.of(1), handled);

        List<String> cancelled = new ArrayList<>();
        e.a.b back = new e.a.b(true) {
            public void handleOnBackPressed() {
            }
        };
        e.a.Cancellable first = () -> cancelled.add("first");
        back.addCancellable(first);
        back.addCancellable(() -> cancelled.add("second"));
        back.remove();
        back.removeCancellable(first);
        back.remove();
        // The expected list fixes the order in which the registered cancellables are called across
        // the two remove calls and the removeCancellable between them.
        assertEquals(List.of("first", "second", "second"), cancelled);
        back.setEnabled(false);
        assertFalse(back.isEnabled());
    }
}
