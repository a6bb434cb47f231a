/*
 * Reads the shared storage state and root path from Environment, and the app's own directory from
 * the Context, falling back to the root.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

/**
 * Where the shared (external) storage is, and whether it is mounted for writing.
 */
public class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        // True only for the fully mounted, writable state; a read-only mount counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getExternalStoragePath() {
        return getExternalStorageDirectory();
    }

    /** The app's own directory on the shared storage (removed with the app). */
    public static String getExternalStorageDir(Context context) {
        java.io.File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not usable, and the root path is
        // returned then.
        return dir != null ? dir.getAbsolutePath() : getExternalStorageDirectory();
    }
}
