/*
 * Turns stored image paths into Uris for Picasso and, as a Picasso RequestHandler, turns those
 * Uris back into bitmaps. fromPath and the three methods that forward to it give two kinds of Uri.
 * Any string containing "://" goes to Uri.parse unchanged. Every other path is wrapped as a
 * securefile Uri. canHandleRequest claims only that scheme, so Picasso sends exactly these Uris to
 * load.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;

/**
 * The app's stored images (downloads, sent images, avatars) are kept encrypted (SecureFileCrypto).
 * fromPath and its other names turn such a file path into a "securefile" Uri for the image
 * loader, and this handler (registered in ServiceLocator.getImageLoader) answers it with the
 * decrypted image. A path that already carries a scheme ("http://", "content://"...) is parsed
 * as it is.
 */
public class UriUtils extends RequestHandler {

    /**
     * canHandleRequest compares with equals, so the scheme must match exactly, case included.
     */
    public static final String SCHEME = "securefile";

    private final Context context;

    public UriUtils(Context context) {
        // Only the application context is kept, so a handler that lives as long as the image
        // loader never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public static Uri fromPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.contains("://")) {
            return Uri.parse(path);
        }
        // Relative paths are resolved by File.getAbsolutePath. Builder adds no authority, so
        // "/data/a.jpg" becomes securefile:/data/a.jpg. A null path gives a null Uri.
        return new Uri.Builder().scheme(SCHEME).path(new File(path).getAbsolutePath()).build();
    }

    public static Uri fromFilePath(String path) {
        return fromPath(path);
    }

    public static Uri toUri(String path) {
        return fromPath(path);
    }

    public static Uri getUri(String path) {
        return fromPath(path);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    /**
     * Decrypts the file; a file that does not decrypt to an image (one stored plain) is read as
     * it is.
     */
    @Override
    public Result load(Request request, int networkPolicy) {
        File file = new File(request.uri.getPath());
        if (!file.exists()) {
            return null;
        }
        // The context is filled in only while it is still null, so one set earlier is never
        // replaced.
        if (SecureFileCrypto.context == null) {
            SecureFileCrypto.context = context;
        }
        Bitmap bitmap = null;
        try {
            // Both failures lead to the plain decode below: a RuntimeException from readFile, or
            // bytes that BitmapFactory cannot decode (it returns null).
            byte[] data = SecureFileCrypto.readFile(file, true);
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (RuntimeException notEncrypted) {
            bitmap = null;
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        // Returning null tells Picasso the load failed, for example for a missing file or one that
        // decodes neither way.
        return bitmap != null ? new Result(bitmap, Picasso.LoadedFrom.DISK) : null;
    }
}
