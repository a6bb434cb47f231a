/*
 * Connects to the media scanner in the constructor, asks it to scan the file once connected, and
 * disconnects when the scan reports completion; the object needs no further calls.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Hands one saved file to the system media scanner, so that it shows in the gallery and in file
 * browsers. Creating it starts the scan; the connection closes itself when the scan completes.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final File file;

    public MediaScanner(Context context, File file) {
        this.file = file;
        // The application context keeps the connection from holding on to an activity.
        this.connection = new MediaScannerConnection(context.getApplicationContext(), this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file's extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
