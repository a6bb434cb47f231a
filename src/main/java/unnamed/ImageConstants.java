/*
 * Holds the size limits, JPEG quality levels and file extension shared by image handling code;
 * every value is a constant with no behavior of its own.
 */
package unnamed;

import android.graphics.Bitmap;

/*
Constants for image sizes, quality and compression format
 */
public class ImageConstants {
    public static final int MAX_PHOTO_COUNT = 10;
    public static final int MAX_PHOTO_WIDTH = 1600;
    public static final int THUMBNAIL_SIZE = 200;
    public static final int MAX_PHOTO_HEIGHT = 1600;
    public static final int MAX_ORIGINAL_SIZE = 1600;
    public static final int PREVIEW_WIDTH = 1024;
    public static final int PREVIEW_HEIGHT = 1024;
    public static final int AVATAR_WIDTH = 720;
    public static final int AVATAR_HEIGHT = 720;
    public static final int SCALED_WIDTH = 720;
    public static final int SCALED_HEIGHT = 720;

    public static final String JPG_EXTENSION = ".jpg";
    /**
     * These quality values follow the 0 to 100 scale that Bitmap.compress takes together with
     * IMAGE_COMPRESS_FORMAT, which is JPEG.
     */
    public static final int HIGH_QUALITY = 100;
    public static final int MEDIUM_QUALITY = 80;
    public static final int LOW_QUALITY = 50;
    public static final Bitmap.CompressFormat IMAGE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;


}
