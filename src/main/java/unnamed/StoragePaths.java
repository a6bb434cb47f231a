/*
 * Builds the app's working directories and temporary files, creating them where needed. Download,
 * DCIM and Pictures go under external storage when StorageUtils reports it available, and under
 * the app's internal files directory otherwise. Backup and cache folders sit under getAppRootDir.
 * Each directory getter creates its directory if missing and returns the path as a string.
 * getTeamworkDir and getNotificationDir call their parent's getter first so the parent exists
 * before mkdir runs. The temp-file factories build a timestamped prefix and let
 * File.createTempFile add a unique number and create the empty file.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoragePaths extends FilePaths {
    public static final String teamworkDirName = "Teamwork";

    public static final String downloadDirName = "Download";
    public static final String dcimDirName = "DCIM";
    public static final String picturesDirName = "Pictures";
    public static final String backupDirName = "Backup";
    public static final String cacheDirName = "Cache";
    public static final String notificationDirName = "Notification";

    // Public Download Dir
    public static String getDownloadDir(Context context) {
        String appDownloadDir;
        // mkdir creates only the last path segment, and its result is not checked, so the path is
        // returned whether or not the directory now exists. The other directory getters below
        // follow the same pattern.
        if (StorageUtils.isExternalStorageAvailable()) {
            appDownloadDir = StorageUtils.getExternalStorageDirectory() + File.separator + downloadDirName;
            File file = new File(appDownloadDir);
            if (!file.exists()) file.mkdir();
        }
        else{
            appDownloadDir = context.getFilesDir().getAbsolutePath() + File.separator + downloadDirName;
            File file = new File(appDownloadDir);
            if(!file.exists()) file.mkdir();
        }

        return appDownloadDir;
    }

    public static String getDcimDir(Context context) {
        String appDcimDir;
        if (StorageUtils.isExternalStorageAvailable()) {
            appDcimDir = StorageUtils.getExternalStorageDirectory() + File.separator + dcimDirName;
            File file = new File(appDcimDir);
            if (!file.exists()) file.mkdir();
        }
        else{
            appDcimDir = context.getFilesDir().getAbsolutePath() + File.separator + dcimDirName;
            File file = new File(appDcimDir);
            if(!file.exists()) file.mkdir();
        }

        return appDcimDir;
    }

    public static String getPicturesDir(Context context) {
        String appPicturesDir;
        if (StorageUtils.isExternalStorageAvailable()) {
            appPicturesDir = StorageUtils.getExternalStorageDirectory() + File.separator + picturesDirName;
            File file = new File(appPicturesDir);
            if (!file.exists()) file.mkdir();
        }
        else{
            appPicturesDir = context.getFilesDir().getAbsolutePath() + File.separator + picturesDirName;
            File file = new File(appPicturesDir);
            if(!file.exists()) file.mkdir();
        }

        return appPicturesDir;
    }

    /**
     * Usage: get Teamwork public files dir.
     *
     * @param context
     * @return The absolute Dir Path of Teamwork public files .
     */
    public static String getTeamworkDir(Context context) {
        // Calling getPicturesDir first creates Pictures, which mkdir needs because it does not
        // create parents. The Teamwork folder therefore lives under Pictures on whichever storage
        // that getter chose.
        String appTeamworkDir = getPicturesDir(context) + File.separator + teamworkDirName;
        File file = new File(appTeamworkDir);
        if (!file.exists()) file.mkdir();
        return appTeamworkDir;
    }

    public static String getBackupDir(Context context) {
        // The backup folder lives under getAppRootDir rather than under the external-or-internal
        // choice made by the getters above.
        String backupDir = getAppRootDir(context) + File.separator + backupDirName;
        File file = new File(backupDir);
        if (!file.exists()) file.mkdir();
        return backupDir;
    }

    public static String getBackupFilePath(Context context) {
        // Names follow backup_yyyy-MM-dd_HHmmss.zip with one-second resolution, so two calls in
        // the same second return the same path. Unlike the temp-file methods, this creates no
        // file. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH).format(new Date());
        String backupFilePath = getBackupDir(context) + File.separator + "backup_" + timeStamp + ".zip";

        return backupFilePath;
    }

    public static String getCacheDir(Context context, int groupId) {
        // The root comes from getAppRootDir(context, groupId), so the cache location follows the
        // group passed in.
        String appCacheDir = getAppRootDir(context, groupId) + File.separator + cacheDirName;
        File file = new File(appCacheDir);
        if (!file.exists()) file.mkdir();
        return appCacheDir;
    }

    public static String getNotificationDir(Context context, int groupId) {
        // getCacheDir runs first, so the Cache parent exists before mkdir.
        String notificationDir = getCacheDir(context, groupId) + File.separator + notificationDirName;
        File file = new File(notificationDir);
        if(!file.exists()) file.mkdir();

        try {
            // A .nomedia file tells the Android media scanner to skip this folder, which keeps the
            // temporary photos and videos made below out of galleries. createNewFile returns false
            // without throwing if the file already exists. Other failures are printed, and the
            // path is still returned.
            File noMedia = new File(notificationDir, ".nomedia");
            noMedia.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationDir;
    }

    /** Where documents opened from a page are downloaded (createNamedTempFile's directory). */
    public static String getAttachmentDir(Context context) {
        return getNotificationDir(context);
    }

    public static File createTempImageInDcim(Context context) throws IOException {
        // Create an image file name
        String imageFileName = "IMG";
        File storageDir = new File(getDcimDir(context));
        // createTempFile inserts a generated number between prefix and suffix and creates the
        // empty file, so each call gets a new name. The prefix must have at least three
        // characters, which IMG meets exactly.
        File image = File.createTempFile(
                imageFileName,    /* prefix */
                ".jpg",           /* suffix */
                storageDir        /* directory */
        );
        return image;
    }

    public static File createTempImageInTeamwork(Context context) throws IOException {
        // Create an image file name
        String imageFileName = "IMG";
        File storageDir = new File(getTeamworkDir(context));
        File image = File.createTempFile(
                imageFileName,    /* prefix */
                ".jpg",           /* suffix */
                storageDir        /* directory */
        );
        return image;
    }

    public static File createTempPhotoFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "_teamwork_temp_IMG_" + timeStamp + "_";
        // The name is _teamwork_temp_IMG_, then the timestamp, an underscore, a generated number
        // and .jpg. The file goes in the directory returned by the single-argument
        // getNotificationDir.
        File image = File.createTempFile(
                imageFileName,    /* prefix */
                ".jpg",           /* suffix */
                new File(getNotificationDir(context))        /* directory */
        );
        return image;
    }

    public static File createTempVideoFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String videoFileName = "_teamwork_temp_VID_" + timeStamp + "_";
        File video = File.createTempFile(
                videoFileName,    /* prefix */
                ".mp4",           /* suffix */
                new File(getNotificationDir(context))        /* directory */
        );
        return video;
    }

    public static File createTempContactFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = "_teamwork_temp_CON_" + timeStamp + "_";
        File vcardFile = File.createTempFile(
                fileName,    /* prefix */
                ".vcf",           /* suffix */
                new File(getNotificationDir(context))        /* directory */
        );
        return vcardFile;
    }

    public static File createTempFile(Context context, String ext) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = "_teamwork_temp_FILE_" + timeStamp + "_";
        // ext is used as given as the suffix, so it needs its own leading dot. A null ext makes
        // createTempFile use .tmp.
        File textFile = File.createTempFile(
                fileName,   /* prefix */
                ext,        /* suffix */
                new File(getNotificationDir(context))        /* directory */
        );
        return textFile;
    }

    public static File createNamedTempFile(Context context, String filename, String ext) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = "_teamwork_temp_FILE_" + timeStamp;
        // A null or empty filename keeps the generic prefix. Otherwise the name becomes
        // filename_timestamp, and with no trailing underscore the generated number follows the
        // timestamp directly. The prefix always exceeds createTempFile's three-character minimum.
        if(!TextUtils.isEmpty(filename)){
            fileName = filename + "_" + timeStamp;
        }
        File textFile = File.createTempFile(
                fileName,   /* prefix */
                ext,        /* suffix */
                new File(getNotificationDir(context))        /* directory */
        );
        return textFile;
    }

    public static String getDatabasesDir(Context context) {
        String filesDir = context.getFilesDir().getPath();
        // Strips the last segment of the files directory and appends databases, so
        // /data/user/0/pkg/files becomes /data/user/0/pkg/databases. This relies on / as the
        // separator.
        String packageName = filesDir.substring(0, filesDir.lastIndexOf("/"));
        String databasesDir = packageName + "/databases";

        return databasesDir;
    }
}
