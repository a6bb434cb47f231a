/*
 * Produces a square avatar bitmap for a notification and keeps downloaded avatars on disk for each
 * account. getAvatarBitmap picks one of three sources: a bundled placeholder when the owner is
 * null, a letter avatar when the owner has no avatar URL, or a cached or newly fetched circular
 * image looked up by URL. The URL-to-file map is a JSON file in the account's notification
 * directory. loadCacheMap reads it under the shared read lock, and saveCacheMap rewrites the whole
 * file under the write lock. Each cache hit and each new download is followed by a save, so the
 * entry's last-used time reaches the disk.
 */
package com.allara.teamwork.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.BitmapUtils;
import unnamed.ChatEntity;
import unnamed.Contact;
import unnamed.FileUtils;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.SharedInstanceHolder;
import unnamed.StoragePaths;
import com.google.gson.reflect.TypeToken;
import unnamed.ViewUtils;

public class NotificationAvatarCache {

    /**
     * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    public static final long MAX_AGE_MS = TimeUnit.MILLISECONDS.convert(14,
            TimeUnit.DAYS);

    /**
     * Name of the per-account JSON file in the notification directory; loadCacheMap reads it and
     * saveCacheMap rewrites it.
     */
    private static final String CACHE_FILE_NAME = "notification_cache.json";

    /**
     * Edge length in density-independent pixels. getAvatarBitmap multiplies it by the display
     * density, so at density 3.0 the bitmap is 192 × 192 pixels.
     */
    private static final int AVATAR_SIZE_DP = 64;

    /**
     * 缓存文件的读写锁
     */
    private static final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Both locks come from one static lock shared by every account. Any number of loads can run
     * together, while a save shuts all of them out until it finishes.
     */
    private static final Lock readLock = cacheLock.readLock();
    private static final Lock writeLock = cacheLock.writeLock();

    /**
     * One cache record: the path of a saved avatar PNG and the time it was last served. Instances
     * are the JSON map values, keyed by avatar URL.
     */
    public static class CacheEntry {

        /**
         * 通知头像路径
         */
        private String path;

        /**
         * 上次使用时间（刷新时间）
         */
        private Date   lastUsed;

        public CacheEntry(String path, Date lastUsed) {
            this.path = path;
            this.lastUsed = lastUsed;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Date getLastUsed() {
            return lastUsed;
        }

        public void setLastUsed(Date lastUsed) {
            this.lastUsed = lastUsed;
        }
    }

    /**
     * Returns a bitmap of avatarSize × avatarSize for the account accountTbId. A non-null owner
     * that is not a Contact is cast to Group, so it must be one of the two. On the URL path the
     * result is circular. If the download or a decode fails, the main_default_avatar resource is
     * used instead.
     */
    public static Bitmap getAvatarBitmap(Context context, int accountTbId,
            ChatEntity avatarOwner) {

        // The cast truncates. At density 1.5 the size is 96, and at 2.625 it is 168 (64 × 2.625).
        int avatarSize = (int) (AVATAR_SIZE_DP * context.getResources()
                .getDisplayMetrics().density);
        Bitmap avatar = null;

        /** 群组或者联系人不存在，则使用无头像 */
        if (avatarOwner == null) {
            avatar = BitmapUtils.decodeResource(context.getResources(),
                    R.drawable.no_photo_girl, avatarSize, avatarSize);
        } else {
            String avatarUrl = null;
            if (avatarOwner instanceof Contact) {

                avatarUrl = ((Contact) avatarOwner).getAvatarUrl();
            } else {

                avatarUrl = ((Group) avatarOwner).getAvatarUrl();
            }

            /** 联系人或者群组头像地址为空，则使用字母头像 */
            if (TextUtils.isEmpty(avatarUrl)) {

                if (avatarOwner instanceof Contact) {

                    Contact contact = (Contact) avatarOwner;
                    // The boolean is false for a contact and true for a group. The contact's
                    // display name or the group's name supplies the text.
                    LetterAvatarDrawable drawable = new LetterAvatarDrawable(
                            context, avatarSize, contact.getTbId(), false,
                            contact.getDisplayName());

                    avatar = ViewUtils.drawableToBitmap(drawable);
                } else {

                    Group group = (Group) avatarOwner;

                    LetterAvatarDrawable drawable = new LetterAvatarDrawable(
                            context, avatarSize, group.getTbId(), true,
                            group.getName());
                    avatar = ViewUtils.drawableToBitmap(drawable);
                }

                /** 联系人或者群组存在头像地址，则使用头像 */
            } else {

                /** 获取到已经存在的缓存文件信息 */
                HashMap<String, CacheEntry> cacheMap = NotificationAvatarCache
                        .loadCacheMap(context, accountTbId);

                /** 查看当前头像是否已经缓存 */
                if (cacheMap.containsKey(avatarUrl)) {

                    CacheEntry entry = cacheMap.get(avatarUrl);

                    /** 如果缓存文件存在，则加载该文件 */
                    avatar = BitmapUtils.decodeFile(entry.getPath(), avatarSize,
                            avatarSize);

                    // If the cached file no longer decodes, the entry is kept and control falls
                    // through to a fresh download. That download's put then replaces the entry for
                    // this URL.
                    if (avatar != null) {
                        /** 更新文件刷新时间 */
                        entry.setLastUsed(new Date());
                        // Persists the refreshed last-used time by rewriting the whole map file.
                        NotificationAvatarCache.saveCacheMap(context,
                                accountTbId, cacheMap);

                        return avatar;
                    }
                }

                /** 文件地址 */
                String path = StoragePaths.getNotificationDir(context, accountTbId)
                        + File.separator
                        + "avatar_"
                        + System.currentTimeMillis() + ".png";
                // The file name contains the current millisecond time, so each download writes a
                // new file and leaves the file of an older entry alone.
                Bitmap image = null;
                try {
                    // fetchBitmap gets both the URL and the target path. A FileNotFoundException
                    // is printed and leaves image null, which leads to the default avatar below.
                    image = BitmapUtils.fetchBitmap(avatarUrl, path, avatarSize, avatarSize);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (image != null) {
                    Bitmap circularImage = BitmapUtils.toCircularBitmap(image);
                    // toCircularBitmap may return the same object or a new one. The source is
                    // recycled only when a separate bitmap came back, so the bitmap that is
                    // returned is never recycled.
                    if (circularImage != image) {
                        image.recycle();
                    }
                    if (circularImage != null) {
                        FileUtils.saveBitmap(circularImage, path,
                                CompressFormat.PNG, 100);

                        // The map is updated only after the PNG has been written to path. The new
                        // entry replaces any earlier entry for this URL.
                        cacheMap.put(avatarUrl, new CacheEntry(path, new Date()));
                        NotificationAvatarCache.saveCacheMap(context,
                                accountTbId, cacheMap);

                        return circularImage;
                    }
                }

                /** 默认,出现错误,使用无头像 */
                avatar = BitmapUtils.decodeResource(context.getResources(),
                        R.drawable.main_default_avatar, avatarSize,
                        avatarSize);
            }
        }

        // Reached by the null-owner placeholder, the letter avatar and the failure fallback; the
        // cache-hit and download paths return earlier.
        return avatar;
    }

    /**
     * 读取 Cache 文件信息
     * 
     * @return 映射表保存了每个头像的缓存文件信息
     */
    public static HashMap<String, CacheEntry> loadCacheMap(Context context,
            int accountTbId) {

        HashMap<String, CacheEntry> cacheMap = null;
        // The anonymous TypeToken subclass records the full generic type HashMap<String,
        // CacheEntry>, so the JSON reader builds CacheEntry values.
        Type type = new TypeToken<HashMap<String, CacheEntry>>() {
        }.getType();

        // Loads take only the read lock. Loads for any account can overlap, but each one waits
        // while a save holds the write lock.
        readLock.lock();
        try {

            String fileName = StoragePaths.getNotificationDir(context, accountTbId)
                    + File.separator + CACHE_FILE_NAME;
            File file = new File(fileName);
            // On first use there is no file yet. The FileNotFoundException goes to the catch
            // below, which returns an empty map.
            FileInputStream in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, "UTF-8"));

            cacheMap = (HashMap<String, CacheEntry>) SharedInstanceHolder.getInstance()
                    .fromJson(reader, type);
            in.close();

            // If parsing yields null, an empty map is used instead, so callers never receive null.
            if (cacheMap == null) {

                cacheMap = new HashMap<String, NotificationAvatarCache.CacheEntry>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives an empty map: a missing file, an unsupported encoding or malformed
            // JSON. An unreadable cache then counts as empty, and the next save replaces it.
            cacheMap = new HashMap<String, NotificationAvatarCache.CacheEntry>();
        } finally {

            readLock.unlock();
        }

        return cacheMap;
    }

    /**
     * Serializes the whole map and replaces the contents of the cache file while holding the write
     * lock. Returns true after a complete write and false if an IOException occurs. The finally
     * block releases the lock on both paths.
     */
    public static boolean saveCacheMap(Context context, int accountTbId,
            HashMap<String, CacheEntry> cacheMap) {

        writeLock.lock();

        String json = SharedInstanceHolder.getInstance()
                .toJson(cacheMap);
        try {

            String fileName = StoragePaths.getNotificationDir(context, accountTbId)
                    + File.separator + CACHE_FILE_NAME;

            File file = new File(fileName);
            // FileOutputStream opened this way truncates an existing file, so the JSON written
            // becomes the entire content rather than an append.
            FileOutputStream out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
            out.close();
            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            writeLock.unlock();
        }

        return false;
    }
}
