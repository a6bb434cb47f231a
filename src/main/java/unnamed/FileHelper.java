/*
 * Prepares picked files for attaching. readAttachment turns a file or content Uri into an
 * AttachmentInfo with name, size, MIME type, extension and local path, relying on resolveExtension
 * to settle the extension. Content Uris are first queried for display name and size, then their
 * bytes are copied into a new temp file from StoragePaths, so the attachment points at a local
 * copy. renderPdfThumbnail draws a PDF's first page to an image file and records the page count as
 * JSON under pageCountKey, which parsePageCount reads back.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {

    /**
     * JSON key shared by renderPdfThumbnail, which writes the page count, and parsePageCount,
     * which reads it.
     */
    public static final String pageCountKey = "PAGE_COUNT";

    /**
     * Returns null for a null Uri, for a scheme other than file or content, when the temp file
     * cannot be created, or when copying the content fails.
     */
    public static AttachmentInfo readAttachment(Context context, Uri uri) {
        AttachmentInfo attachmentInfo = null;
        if (uri != null) {
            // A file Uri is used in place: the extension comes from the resolver type or the path,
            // ".ext" is appended to the name when missing, e.g. "report" with extension pdf
            // becomes "report.pdf", and the size is the file's length.
            if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                String mime = null;
                long size = 0L;
                File localFile = new File(uri.getPath());
                String name = localFile.getName();
                String extension = resolveExtension(context.getContentResolver().getType(uri), localFile.getPath());
                if (!TextUtils.isEmpty(extension)) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (!name.endsWith("." + extension)) {
                        name = name + "." + extension;
                    }
                    size = localFile.length();
                    PdfThumbnail pdfThumbnail = null;
                    String thumbnailPath = pdfThumbnail != null ? pdfThumbnail.path : null;
                    String metadata = pdfThumbnail != null ? pdfThumbnail.metadata : null;
                    attachmentInfo = new AttachmentInfo(name, size, mime, extension, localFile.getPath(), thumbnailPath, metadata);
                }
            } else if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                String name = null;
                String extension = null;
                String mime = null;
                long size = 0L;
                // The first cursor row supplies DISPLAY_NAME and SIZE, and the cursor is closed in
                // finally whether or not reading succeeds. If the query finds no row, name,
                // extension and size keep their null, null and 0 starting values.
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                mime = context.getContentResolver().getType(uri);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        name = cursor.getString(nameIndex);
                        extension = resolveExtension(mime, name);
                        if (!TextUtils.isEmpty(extension)) {
                            if (!TextUtils.isEmpty(name)) {
                                if (!name.endsWith("." + extension)) {
                                    name = name + "." + extension;
                                }
                            }
                            size = cursor.getLong(sizeIndex);
                        } else {
                            return attachmentInfo;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                File localFile = null;
                try {
                    // The temp file's suffix carries the resolved extension so the copy keeps its
                    // file type in its name.
                    localFile = StoragePaths.createTempFile(context, "." + extension);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (localFile != null){
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = context.getContentResolver().openInputStream(uri);
                        out = new FileOutputStream(localFile);
                        // Copies in 4 KB chunks. A failed open, read or write deletes the temp
                        // file and no AttachmentInfo is built.
                        byte[] buffer = new byte[4*1024];
                        int index = -1;

                        while ((index = in.read(buffer)) != -1){
                            out.write(buffer,0,index);
                        }
                        out.flush();
                    }catch(Exception e){
                        e.printStackTrace();
                        localFile.delete();
                        return attachmentInfo;
                    }finally {
                        // Each stream is closed in its own try, so a failure closing the output
                        // still lets the input close.
                        if (out != null){
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (in != null){
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    PdfThumbnail pdfThumbnail = null;
                    String thumbnailPath = pdfThumbnail != null ? pdfThumbnail.path : null;
                    String metadata = pdfThumbnail != null ? pdfThumbnail.metadata : null;
                    attachmentInfo = new AttachmentInfo(name, size, mime, extension, localFile.getPath(), thumbnailPath, metadata);
                }
            }
        }
        return attachmentInfo;
    }

    /**
     * Tries the MIME type first, then the path: the whole path through getFileExtensionFromUrl
     * and, if that gives nothing, only the part from the last dot. The result is "unknown" when
     * nothing is found or no MIME type can be tied to it, so the method never returns null or
     * empty text. E.g. mime null and path "a/My File.pdf": the full path is rejected for its
     * space, the ".pdf" tail gives pdf, and pdf has a MIME type, so pdf is returned.
     */
    public static String resolveExtension(String mime, String path) {
        String extension = null;
        if (!TextUtils.isEmpty(mime)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(path)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(path);
            int dotIndex = path.lastIndexOf('.');
            if (TextUtils.isEmpty(extension) && dotIndex >= 0) {
                extension = MimeTypeMap.getFileExtensionFromUrl(path.substring(dotIndex));
            }
        }
        if (TextUtils.isEmpty(extension)) {
            extension = "unknown";
        } else {
            // A given MIME type is accepted as it is; without one, the extension must map to a
            // type in MimeTypeMap or it becomes "unknown".
            String mimeType = mime;
            if(TextUtils.isEmpty(mimeType)){
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (TextUtils.isEmpty(mimeType)){
                extension = "unknown";
            }
        }
        return extension;
    }

    /**
     * Falls back to "text/plain" for any extension MimeTypeMap has no type for.
     */
    public static String getMimeTypeOrPlain(String extension) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mime)) {
            mime = "text/plain";
        }
        return mime;
    }

    /**
     * Renders page 0 at its own size onto a bitmap filled white first, so transparent page areas
     * come out white, saves it to a new temp photo file and returns that path with {"PAGE_COUNT":
     * n} as metadata. An IOException is logged and null is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static PdfThumbnail renderPdfThumbnail(Context context, File localFile) {
        PdfThumbnail thumbnail = null;
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            int pageCount = renderer.getPageCount();
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            File thumbnailFile = StoragePaths.createTempPhotoFile(context);
            FileUtils.saveBitmap(bitmap, thumbnailFile.getPath(), ImageConstants.IMAGE_COMPRESS_FORMAT, 100);
            // The page is closed before the renderer, as PdfRenderer requires, and the descriptor
            // is closed last.
            page.close();
            JSONObject metaJo = new JSONObject();
            try {
                metaJo.put(pageCountKey, pageCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            thumbnail = new PdfThumbnail(thumbnailFile.getPath(), metaJo.toString());
            renderer.close();
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Reads back the page count written by renderPdfThumbnail; text that is not a JSON object, or
     * an object without the key, gives 0.
     */
    public static int parsePageCount(String metaData) {
        int result;
        try {
            JSONObject jo = new JSONObject(metaData);
            result = jo.optInt(pageCountKey);
        } catch (JSONException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Pairs a saved thumbnail's file path with its metadata JSON text.
     */
    public static class PdfThumbnail {
        public String path;
        public String metadata;

        public PdfThumbnail(String path, String metaData) {
            this.path = path;
            this.metadata = metaData;
        }
    }

}
