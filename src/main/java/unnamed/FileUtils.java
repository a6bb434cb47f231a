/*
 * Static file helpers for app storage: copying streams into files, deleting and sizing file trees,
 * renaming, reading whole files, saving bitmaps, downloading over HTTP and working out extensions.
 * copyFile, readStreamBytes and downloadFile all go through copy, which moves bytes in 8 KB chunks
 * and leaves closing to whoever opened the streams. write adds the creation of the target's
 * folder, and the other writing methods also create missing parent folders first. Most helpers
 * report failure with a false or null return and print the stack trace instead of throwing;
 * copyFile and readStreamBytes pass the IOException on.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * File helpers: copy, rename, delete (recursively), sizes, reading whole files, saving bitmaps,
 * downloading a URL to a file and file-name extensions.
 */
public class FileUtils {

    /**
     * The source stream is closed in finally even when writing throws; the target is created, or
     * replaced if it exists, by write.
     */
    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            write(in, target);
        } finally {
            in.close();
        }
    }

    /** Writes what is left of in to target, making its folder first. */
    private static void write(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        // The result of mkdirs is not checked; if the folder still cannot be made, the
        // FileOutputStream below throws FileNotFoundException, which is an IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing target, so the copy replaces it rather than
        // appending; out is closed here, but in is left to the caller.
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Reads until read returns -1, and each write passes only the n bytes just read, because the
     * last chunk is usually shorter than the 8192-byte buffer.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** @return true when the file is gone afterwards (also when it never existed). */
    public static boolean deleteFile(File file) {
        // Short-circuits: a null or missing file counts as deleted without calling delete.
        return file == null || !file.exists() || file.delete();
    }

    /** Deletes a directory with everything under it, or a single file. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles returns null for a plain file, so a file goes straight to delete below.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; if one stays, the folder is not empty, its
                // delete fails and false comes back.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteDirectory(File directory) {
        return deleteRecursively(directory);
    }

    public static boolean renameFile(String fromPath, String toPath) {
        File to = new File(toPath);
        File parent = to.getParentFile();
        // renameTo fails when the target's folder is missing, so the folder is created first.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new File(fromPath).renameTo(to);
    }

    /** The total size in bytes of the files under a directory (or of one file). */
    public static long getDirectorySize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A plain file adds its length; a folder adds only the sum of its children, found by
        // recursion.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    /** For example 1536 gives "1.5 KB" and 10485760 gives "10 MB". */
    public static String formatByteSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // group is the power of 1024 below size, capped at TB. For 1023, log10(1023)/log10(1024)
        // is just under 1, so group is 0 and the text is "1,023 B" (the grouping sign follows the
        // default locale); for 1536 the ratio is about 1.06, so group is 1.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * The extension for a MIME type, else the one at the end of the URL or path; "" when neither
     * gives one.
     */
    public static String getFileExtension(String mimeType, String url) {
        String extension = null;
        // The MIME type wins when MimeTypeMap knows it; an unknown type gives null and falls
        // through to the URL.
        if (!TextUtils.isEmpty(mimeType)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(url)) {
            String name = new File(Uri.parse(url).getPath() != null ? Uri.parse(url).getPath() : url).getName();
            int dot = name.lastIndexOf('.');
            // A leading dot counts here, so ".nomedia" gives "nomedia", while stripExtension keeps
            // such a name whole because it needs dot > 0.
            extension = dot >= 0 ? name.substring(dot + 1) : "";
        }
        return extension != null ? extension : "";
    }

    /** "report.pdf" gives "report"; a name without a dot is returned as it is. */
    public static String stripExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // Only the last extension is removed: "archive.tar.gz" gives "archive.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /** @return the file's bytes, or null when it cannot be read. */
    public static byte[] readFileBytes(File file) {
        try {
            // Any IOException, a missing file included, ends in null; the stream is closed in
            // finally once it has been opened.
            InputStream in = new FileInputStream(file);
            try {
                return readStreamBytes(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The result of compress is returned as it is; an IOException from opening or
                // closing the file turns into false.
                return bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads url into filePath, encrypted with the app's key (SecureFileCrypto) when encrypt
     * is set. A failed download leaves no partial file.
     */
    public static boolean downloadFile(URL url, String filePath, boolean encrypt) {
        File file = new File(filePath);
        HttpURLConnection connection = null;
        try {
            // getResponseCode sends the request, and any status outside 200 to 299 returns false
            // before the file is touched.
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                // With encrypt set, the body is encrypted as it passes through CipherInputStream,
                // so only ciphertext reaches the disk.
                write(encrypt ? new CipherInputStream(in, SecureFileCrypto.createCipher(SecureFileCrypto.getMasterKey(), Cipher.ENCRYPT_MODE)) : in, file);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes whatever write had already put out when reading or writing threw.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, the early false return included.
                connection.disconnect();
            }
        }
    }

    /** Tells the media scanner about a new file so that galleries show it. */
    public static void scanMediaFile(Context context, String path) {
        if (context != null && path != null) {
            // Does nothing when context or path is null; the broadcast carries a file Uri built
            // from the path.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }
}
