/*
 * Queries MediaStore for external images or videos and groups them into Album buckets, one per
 * bucket id. A virtual bucket with id Integer.MIN_VALUE also receives every item. Both loaders
 * share one flow: an optional bucket_id IN filter, then a cursor ordered by date taken, newest
 * first, with one MultimediaItem per row that has a non-empty path. Ordinary buckets are then
 * sorted by name, and the camera and virtual buckets are pushed to the front. The first new bucket
 * whose path lies under DCIM/Camera is kept apart as the camera bucket. Errors during the query
 * are logged, and whatever was built so far is still returned.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.CacheHandler;

public class MediaBucketLoader {

    /**
     * Columns read for each image row; ORIENTATION becomes the item's rotation.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION};

    /**
     * Video rows are read without an orientation column.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN};

    /**
     * Lower-cases before hashing, so ids that differ only in case give the same result: "Abc" and
     * "abc" both become the decimal string of "abc".hashCode().
     */
    public static String toHashId(String id) {
        return String.valueOf(id.toLowerCase().hashCode());
    }

    /**
     * filters holds the bucket ids to keep. A null or empty list means all buckets. A list
     * containing Integer.MIN_VALUE, the virtual bucket's id, also skips the SQL filter, so every
     * video is read.
     */
    public static List<Album> loadVideoBuckets(Context context, ArrayList<Integer> filters) {
        ArrayList<Album> buckets = new ArrayList<Album>();

        // Maps each bucket id to its Album, so later rows of the same bucket are appended instead
        // of creating duplicates.
        HashMap<Integer, Album> bucketsMap = new HashMap<Integer, Album>();
        Album virtualVideosBucket = null;
        Album cameraBucket = null;

        String externalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        // Paths under this prefix mark the camera bucket. The trailing slash keeps a sibling
        // folder such as DCIM/Camera2 from matching.
        String cameraPath = externalPath + "/Camera/";

        String select = null;
        String[] args = null;

        Cursor cursor = null;

        try {
            // Builds one placeholder per filter id, bound as strings: filters [5, 9] give
            // "bucket_id IN (?,?)" with args {"5", "9"}.
            if (filters != null && filters.size() > 0 && !filters.contains(Integer.MIN_VALUE)) {
                select = "bucket_id IN (" + TextUtils.join(",", Collections.nCopies(filters.size(), "?")) + ")";

                ArrayList<String> selectArgs = new ArrayList<String>();
                for (Integer id : filters) {
                    selectArgs.add(Integer.toString(id));
                }
                args = selectArgs.toArray(new String[selectArgs.size()]);
            }

            // Rows come newest first, so the item passed to each Album constructor is the first
            // row seen for that bucket, its most recent by date taken.
            cursor = MediaStore.Images.Media.query(
                    context.getContentResolver(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    select,
                    args,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                while (cursor.moveToNext()) {
                    int bucketId = cursor.getInt(bucketIdColumn);
                    long videoId = cursor.getLong(idColumn);
                    String bucketName = cursor.getString(bucketNameColumn);

                    String data = cursor.getString(dataColumn);
                    Uri videoUri = Uri.parse("file://" + data);
                    String videoId2 = CacheHandler.videoKey(Long.toString(videoId));

                    // Rows with no path are skipped before any bucket is touched, so they appear
                    // in no album.
                    if (data == null || data.length() == 0) continue;

                    MultimediaItem item = new MultimediaItem(null, videoUri.getPath(), null, videoId2, false, true);

                    // Virtual bucket holding every video
                    if (virtualVideosBucket == null) {
                        // Created lazily from the first kept row, so no virtual bucket exists when
                        // the query yields nothing.
                        virtualVideosBucket = new Album(Integer.MIN_VALUE, context.getString(R.string.all_videos), item, true);
                    }
                    virtualVideosBucket.addItem(item);

                    Album bucket = bucketsMap.get(bucketId);
                    if (bucket == null) {

                        bucket = new Album(
                                bucketId,
                                bucketName,
                                item,
                                true);
                        bucketsMap.put(bucketId, bucket);

                        // Only the first bucket whose path is under the camera folder is held back
                        // from the list. Every other new bucket, including a later one under the
                        // same folder, goes into the list that gets sorted.
                        if (cameraBucket == null && !TextUtils.isEmpty(data) && data.startsWith(cameraPath)) {
                            cameraBucket = bucket;
                        } else {
                            buckets.add(bucket);
                        }
                    }

                    // Runs for new and existing buckets alike, so the row that created a bucket is
                    // also added to it.
                    bucket.addItem(item);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();

        } finally {
            // The cursor is closed even after an error; a failing close is only logged.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sort buckets
        Collections.sort(buckets, new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                // Plain String.compareTo makes the order case-sensitive: with names "b" and "C",
                // "C" sorts first.
                return lhs.name.compareTo(rhs.name);
            }
        });

        // With filters, at most one special bucket goes to the front: the camera bucket if its id
        // is in filters, otherwise the virtual bucket if Integer.MIN_VALUE is. A camera bucket
        // whose id is not in filters is left out of the result. Without filters, both are inserted
        // at index 0, camera last, so the list starts camera, then virtual, then the sorted rest.
        if (filters != null && filters.size() > 0) {
            if (cameraBucket != null && filters.contains(cameraBucket.id)) {
                buckets.add(0, cameraBucket);
            } else if (virtualVideosBucket != null && filters.contains(virtualVideosBucket.id)) {
                buckets.add(0, virtualVideosBucket);
            }
        } else {
            if (virtualVideosBucket != null) buckets.add(0, virtualVideosBucket);
            if (cameraBucket != null) buckets.add(0, cameraBucket);
        }

        return buckets;
    }

    /**
     * Follows the same flow as loadVideoBuckets over the image table, and also carries each row's
     * orientation onto its item.
     */
    public static List<Album> loadImageBuckets(Context context, ArrayList<Integer> filters) {
        ArrayList<Album> buckets = new ArrayList<Album>();

        HashMap<Integer, Album> bucketsMap = new HashMap<Integer, Album>();
        Album virtualImagesBucket = null;
        Album cameraBucket = null;

        String externalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        String cameraPath = externalPath + "/Camera/";

        String select = null;
        String[] args = null;

        Cursor cursor = null;

        try {
            if (filters != null && filters.size() > 0 && !filters.contains(Integer.MIN_VALUE)) {
                select = "bucket_id IN (" + TextUtils.join(",", Collections.nCopies(filters.size(), "?")) + ")";

                ArrayList<String> selectArgs = new ArrayList<String>();
                for (Integer id : filters) {
                    selectArgs.add(Integer.toString(id));
                }
                args = selectArgs.toArray(new String[selectArgs.size()]);
            }

            cursor = MediaStore.Images.Media.query(
                    context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    select,
                    args,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                while (cursor.moveToNext()) {
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String bucketName = cursor.getString(bucketNameColumn);

                    String data = cursor.getString(dataColumn);
                    long date = cursor.getLong(dateColumn);
                    int orientation = cursor.getInt(orientationColumn);

                    long imageId = cursor.getLong(idColumn);

                    Uri imageUri = Uri.parse("file://" + data);
                    String imageId2 = CacheHandler.imageKey(Long.toString(imageId));

                    if (data == null || data.length() == 0) continue;

                    MultimediaItem item = new MultimediaItem(null, imageUri.getPath(), null, imageId2, false, false);
                    // MediaStore orientation becomes the item's rotation.
                    item.setRotation(orientation);

                    // Virtual bucket holding every image
                    if (virtualImagesBucket == null) {
                        // Uses the same Integer.MIN_VALUE id as the video virtual bucket, so one
                        // filter value selects the all-items bucket in either loader.
                        virtualImagesBucket = new Album(Integer.MIN_VALUE, context.getString(R.string.all_images), item, false);
                    }
                    virtualImagesBucket.addItem(item);

                    Album bucket = bucketsMap.get(bucketId);
                    if (bucket == null) {

                        bucket = new Album(
                                bucketId,
                                bucketName,
                                item,
                                false);
                        bucketsMap.put(bucketId, bucket);

                        if (cameraBucket == null && !TextUtils.isEmpty(data) && data.startsWith(cameraPath)) {
                            cameraBucket = bucket;
                        } else {
                            buckets.add(bucket);
                        }
                    }

                    bucket.addItem(item);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sort buckets
        Collections.sort(buckets, new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        // Same front-of-list rules as for videos: one requested special bucket with filters, both
        // camera and virtual without.
        if (filters != null && filters.size() > 0) {
            if (cameraBucket != null && filters.contains(cameraBucket.id)) {
                buckets.add(0, cameraBucket);
            } else if (virtualImagesBucket != null && filters.contains(virtualImagesBucket.id)) {
                buckets.add(0, virtualImagesBucket);
            }
        } else {
            if (virtualImagesBucket != null) buckets.add(0, virtualImagesBucket);
            if (cameraBucket != null) buckets.add(0, cameraBucket);
        }

        return buckets;
    }

}
