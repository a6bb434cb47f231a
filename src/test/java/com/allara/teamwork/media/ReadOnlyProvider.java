/*
 * Base for the test content providers: onCreate reports success at once, and writes change
 * nothing, so subclasses still have to implement query and getType.
 */
package com.allara.teamwork.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Test support: the part that DocumentProvider and GalleryProvider share, a provider that is
 * ready at once and takes no writes (insert, delete and update change nothing).
 */
abstract class ReadOnlyProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returning null means no row was created.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
