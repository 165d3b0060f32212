/*
 * Keeps decoded bitmaps in memory by key, evicting the least recently used ones once their total
 * bytes pass the limit.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps, sized to an eighth of the heap.
 */
public class ImageCache {
    public static ImageCache instance;
    /**
     * The limit is in bytes because sizeOf returns byte counts: a 256 MB heap gives 32 MB.
     */
    public LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public void add(String key, Bitmap bitmap) {
        // LruCache throws on null keys and values, so those are ignored here.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }
}
