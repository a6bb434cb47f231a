/*
 * Serves rows from the static ENTRIES list through a read-only content provider, shaped to
 * whatever columns the caller projects. Each query keeps photos or videos according to the URI
 * path, optionally narrows them to one bucket, and fills a MatrixCursor one row at a time. Tests
 * add entries before a picker queries and clear them afterwards.
 */
package com.allara.teamwork.media;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: the device's media store (authority "media") holding the photos and videos a test
 * puts in, for the gallery pickers to list. Answers "bucket_id=?" selections.
 */
public class GalleryProvider extends ReadOnlyProvider {

    /** One stored photo or video: its columns as MediaStore names them. */
    public static class Entry {
        final long id;
        final int bucketId;
        final String bucket;
        final String path;
        final boolean video;

        public Entry(long id, int bucketId, String bucket, String path, boolean video) {
            this.id = id;
            this.bucketId = bucketId;
            this.bucket = bucket;
            this.path = path;
            this.video = video;
        }
    }

    /**
     * Static, so every provider instance and every test in the same run see the same entries until
     * something clears the list.
     */
    public static final List<Entry> ENTRIES = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean videos = uri.getPath().contains("/video/");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Entry e : ENTRIES) {
            // Any non-null selection is treated as the bucket filter on args[0], whatever its
            // text; a null selection keeps every entry of the requested kind.
            if (e.video != videos || (selection != null && !String.valueOf(e.bucketId).equals(args[0]))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = e.id; break;
                    case "bucket_id": row[i] = e.bucketId; break;
                    case "bucket_display_name": row[i] = e.bucket; break;
                    case "_data": row[i] = e.path; break;
                    // Falls as the id rises: id 11 gives 999989 and id 12 gives 999988.
                    case "datetaken": row[i] = 1000000L - e.id; break;
                    // Unknown columns get 0 instead of failing the query.
                    default: row[i] = 0;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
