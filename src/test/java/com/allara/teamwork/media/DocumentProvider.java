/*
 * Serves documents registered with offer from a static map keyed by the URI's last path segment.
 * offer also registers the bytes as an input stream on Robolectric's shadow content resolver, so
 * reads through the resolver get them from memory. query reports the display name and the stated
 * size, getType the MIME type, and openFile writes the bytes to a temp file in the cache and opens
 * it read-only.
 */
package com.allara.teamwork.media;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support: another app's documents (authority "media.test.documents"), as a document picker
 * hands them out: content://media.test.documents/NAME with its MIME type, display name, stated size
 * and bytes.
 */
public class DocumentProvider extends ReadOnlyProvider {

    public static final String AUTHORITY = "media.test.documents";

    static class Doc {
        String mime;
        byte[] data;
        long size;
    }

    /**
     * Static, so every provider instance and every test sees the same documents; offering a name
     * again replaces the earlier entry.
     */
    static final Map<String, Doc> DOCS = new HashMap<>();

    /** Offers a document; size is what the picker states, which may differ from the bytes. */
    public static Uri offer(String name, String mime, byte[] data, long size) {
        Doc doc = new Doc();
        doc.mime = mime;
        doc.data = data;
        doc.size = size;
        DOCS.put(name, doc);
        // The name becomes the URI's last segment, which every lookup below reads.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        // the bytes are read through the resolver's registered streams (the host cannot close a
        // provider's file descriptors)
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An unknown name gives a cursor with the two columns and no rows, never null.
        Doc doc = DOCS.get(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (doc != null) {
            // The size column reports the stated size, not data.length: offering 10 bytes with
            // size 5000 reports 5000.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), doc.size});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Doc doc = DOCS.get(uri.getLastPathSegment());
        return doc != null ? doc.mime : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Doc doc = DOCS.get(uri.getLastPathSegment());
        // Unknown names, and IO failures below, both surface as FileNotFoundException, the only
        // checked exception this method declares.
        if (doc == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("doc", ".bin", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(doc.data);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
