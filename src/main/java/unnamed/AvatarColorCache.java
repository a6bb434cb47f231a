/*
 * Keeps one JSON file per account that maps a user id string to a cached avatar color and the time
 * it was stored. Every read loads and parses the whole file under the shared read lock. Every
 * write serializes the whole map and overwrites the file under the write lock, and putColor chains
 * the two. The lock pair is static, so one lock serializes file access for all accounts.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class AvatarColorCache {

    private static final String FILE_NAME = "avatar_color.json";
    /**
     * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    public static final long CACHE_DURATION = TimeUnit.MILLISECONDS.convert(14L, TimeUnit.DAYS);

    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();

    /**
     * One stored value. The serialized names color and cacheDate are the JSON keys on disk, so
     * renaming them stops existing files from reading back.
     */
    public static class CacheEntry {

        @SerializedName("color")
        private String color;
        @SerializedName("cacheDate")
        private Date cacheDate;

        public CacheEntry(String color, Date cacheDate) {
            this.color = color;
            this.cacheDate = cacheDate;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String newColor) {
            this.color = newColor;
        }

        public Date getCacheDate() {
            return cacheDate;
        }

        public void setCacheDate(Date newCacheDate) {
            this.cacheDate = newCacheDate;
        }
    }

    /**
     * Returns null for a null or empty id, or when the id has no entry; otherwise returns the
     * color string stored by putColor.
     */
    public static String getColor(Context context, int accountId, String hexUserId) {
        String hexColor = null;

        if (!TextUtils.isEmpty(hexUserId)) {
            HashMap<String,CacheEntry> cache = readCache(context, accountId);
            if (cache.containsKey(hexUserId)) {
                hexColor = cache.get(hexUserId).getColor();
            }
        }

        return hexColor;
    }

    /**
     * An existing entry only gets its date refreshed and keeps its stored color. A new id gets an
     * entry with hexColor and the current time. Both paths rewrite the whole file.
     */
    public static void putColor(Context context, int accountId, String hexUserId, String hexColor) {
        HashMap<String,CacheEntry> cache = readCache(context, accountId);
        CacheEntry cacheEntry = cache.get(hexUserId);
        if (cacheEntry != null) {
            cacheEntry.setCacheDate(new Date());
        } else {
            cache.put(hexUserId, new CacheEntry(hexColor, new Date()));
        }
        writeCache(context, accountId, cache);
    }

    /**
     * Never returns null: a missing file, unreadable JSON or any other exception is logged and
     * yields an empty map.
     */
    public static HashMap<String, CacheEntry> readCache(Context context, int accountId) {

        HashMap<String, CacheEntry> jsonObj = null;

        readLock.lock();
        try {
            String sourcePath = StoragePaths.getCacheDir(context, accountId) + File.separator + FILE_NAME;
            File sourceFile = new File(sourcePath);
            FileInputStream fis = new FileInputStream(sourceFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            jsonObj = SharedInstanceHolder.getInstance().fromJson(reader, new TypeToken<HashMap<String, CacheEntry>>() { }.getType());
            fis.close();

            // can happen if the source file is empty
            if (jsonObj == null) {
                jsonObj = new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj = new HashMap<>();

        } finally {
            readLock.unlock();
        }

        return jsonObj;
    }

    /**
     * Returns false only on an IOException while opening or writing the file. The previous file
     * contents are replaced, not merged.
     */
    public static boolean writeCache(Context context, int accountId, HashMap<String,CacheEntry> cacheMap) {

        boolean success = true;

        writeLock.lock();
        // The map is serialized while the write lock is already held, so a concurrent readCache
        // waits for both the serialization and the write.
        String jsonString = SharedInstanceHolder.getInstance().toJson(cacheMap);

        try {
            String targetPath = StoragePaths.getCacheDir(context, accountId) + File.separator + FILE_NAME;
            File targetFile = new File(targetPath);
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(jsonString.getBytes("UTF-8"));
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            success = false;

        } finally {
            writeLock.unlock();
        }

        return success;
    }
}
