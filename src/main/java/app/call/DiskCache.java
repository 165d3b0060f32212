/*
 * Wraps one DiskLruCache in the app's cache directory as a store of byte arrays, with one value
 * per key. Each get consumes its entry: the value is read and then removed, so a second get for
 * the same key finds nothing. Call the constructor first, then put and get, then free. If opening
 * fails, cache stays null and every later call only prints the exception it triggers.
 */
package app.call;

import com.jakewharton.disklrucache.DiskLruCache;
import com.norvolin.rallenor.lib_pre_network.PNUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache {

    public DiskLruCache cache;

    public DiskCache(){
        try {
            // The arguments are the directory, app version 1, one value per entry, and a total
            // size limit of 720,000,000 bytes. DiskLruCache discards existing entries when the
            // version argument differs from the one stored on disk.
            this.cache = DiskLruCache.open(PNUtils.getContext().getCacheDir()
                    , 1, 1, 720000000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void free(){
        try {
            cache.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a key that is absent, cache.get returns a null snapshot. Using that snapshot throws
     * inside the try, so the method returns null.
     */
    public byte[] get(String key){
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            InputStream inputStream = snapshot.getInputStream(0);
            int len = inputStream.available();
            byte[] buf = new byte[len];
            inputStream.read(buf);
            inputStream.close();
            cache.remove(key);
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void put(String key,byte[] value){
        try {
            // edit returns null while another edit of the same key is open. The write then throws,
            // the exception is printed, and the value is not stored.
            DiskLruCache.Editor edit = cache.edit(key);
            OutputStream fileOutputStream = edit.newOutputStream(0);
            fileOutputStream.write(value);
            fileOutputStream.close();
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
