package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * Turns a stored path into a Uri: a path that already carries a scheme ("file://", "content://",
 * "http://") is parsed as it is, a plain file path becomes a file Uri.
 */
public class UriUtils {

    public static Uri fromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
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
}
