/*
 * Static bitmap helpers built around one pattern. The helpers decode only the bounds with
 * inJustDecodeBounds, choose a power-of-two inSampleSize from them with sampleSize, then decode
 * for real. Several public methods are aliases that forward to a single implementation
 * (decodeFile, readRotation, toByteArray). The remote path downloads a file once through FileUtils
 * and reads it back through SecureFileCrypto before the same two-pass decode. The circle and
 * rounded-corner helpers paint through a BitmapShader onto a new ARGB_8888 bitmap, and blur runs a
 * separable box blur over an int pixel array.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap helpers: decoding files, resources and content Uris down-sampled to a requested size,
 * EXIF rotation, scaling, rounding, blurring and JPEG bytes.
 */
public class BitmapUtils {

    /** The largest power-of-two sample size that keeps both sides at or above the requested ones. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // A zero or negative request means no down-sampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Doubles while halving once more still meets both targets. For example, 4000x3000 to
        // 1000x750: 2000x1500 passes, then 1000x750 passes, and 500x375 fails, so the result is 4.
        while ((width / (sample * 2)) >= reqWidth && (height / (sample * 2)) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** A file decoded at about reqWidth x reqHeight (never smaller); null when it cannot be decoded. */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        // A null path returns null before BitmapFactory is touched.
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: no pixels are allocated. For a file that cannot be decoded, outWidth and
        // outHeight are -1, the loop never runs, and the sample stays 1.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // Must be reset, or the second decode would again return only bounds and a null bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Forwards unchanged to decodeFile, so its null and sizing rules apply.
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        return decodeFile(path, reqWidth, reqHeight);
    }

    /**
     * Forwards unchanged to decodeFile, so its null and sizing rules apply.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeFile(path, reqWidth, reqHeight);
    }

    /**
     * The image at url, downloaded once into directory (named after the URL's last part) and
     * decoded at about reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmap(String url, String directory, int reqWidth, int reqHeight) throws FileNotFoundException {
        // The file name is the URL's hash in hex plus the last path segment, so two URLs ending in
        // photo.jpg still get different files.
        String name = Integer.toHexString(url.hashCode()) + "_" + new File(Uri.parse(url).getPath() != null ? Uri.parse(url).getPath() : url).getName();
        return fetchBitmap(url, new File(directory, name).getAbsolutePath(), reqWidth, reqHeight);
    }

    /** Downloads url into path (encrypted) unless it is there already, then decodes it. */
    public static Bitmap fetchBitmap(String url, String path, int reqWidth, int reqHeight) throws FileNotFoundException {
        File file = new File(path);
        // An existing file is used as it is; only a missing one is downloaded.
        if (!file.exists()) {
            try {
                // A failed download and a malformed URL both reach the caller as
                // FileNotFoundException carrying the URL.
                if (!FileUtils.downloadFile(new URL(url), path, true)) {
                    throw new FileNotFoundException(url);
                }
            } catch (java.net.MalformedURLException e) {
                throw new FileNotFoundException(url);
            }
        }
        // Read back with the same flag used for the download; data that cannot be read returns
        // null instead of throwing.
        byte[] data = SecureFileCrypto.readFile(file, true);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass decode as decodeFile, done on the bytes in memory.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** A content or file Uri decoded at about reqWidth x reqHeight. */
    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes the first one; decodeStream
        // closes each.
        decodeStream(context.getContentResolver().openInputStream(uri), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // openInputStream can throw FileNotFoundException, which passes on to the caller.
        return decodeStream(context.getContentResolver().openInputStream(uri), options);
    }

    /**
     * Closes the stream whatever the decode does; a failure to close is only printed.
     */
    private static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Width and height of the image file, read without decoding it. */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Files that are missing or cannot be decoded give -1 for both sides.
        return Pair.create(options.outWidth, options.outHeight);
    }

    /** The clockwise rotation in degrees (0, 90, 180, 270) that the file's EXIF orientation asks for. */
    public static int readRotation(String path) {
        try {
            // A missing tag reads as normal. Flipped and transposed orientations fall to the
            // default, so they too give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as unrotated.
            return 0;
        }
    }

    /**
     * Forwards to readRotation, so the result is always 0, 90, 180 or 270.
     */
    public static int readOrientation(String path) {
        return readRotation(path);
    }

    public static int readExifOrientation(String path) {
        return readRotation(path);
    }

    /** The bitmap turned clockwise by degrees; the same instance when there is nothing to turn. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Null passes through, and any multiple of 360, including 0 and -360, returns the input.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels; the result is a new bitmap, and the input is
        // left untouched.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales down, keeping the aspect ratio, to fit maxWidth x maxHeight; the same instance when
     * it fits already.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit. For example, 4000x3000 into 1000x1000 gives
        // ratios 0.25 and 0.333; 0.25 wins, giving 1000x750.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Each side is kept at 1 pixel or more, so a very thin image does not round to zero.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    /** JPEG bytes at quality 100; null for a null bitmap. */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent areas are not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Forwards to toByteArray: JPEG at quality 100, null for null.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        return toByteArray(bitmap);
    }

    public static byte[] compressToJpeg(Bitmap bitmap) {
        return toByteArray(bitmap);
    }

    /** The largest centred circle of the bitmap, on a transparent square. */
    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        // The shorter side sets the circle's diameter.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centre square of a non-square bitmap lands on the canvas. For
        // example, 400x300 gives size 300, a shift of -50 across and 0 down.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Only pixels inside the circle are painted; the rest keeps the transparency of the new
        // ARGB_8888 bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * The bitmap with rounded corners; the radii come in pairs (x, y) for top-left, top-right,
     * bottom-right and bottom-left.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float topLeftX, float topLeftY, float topRightX, float topRightY,
                                      float bottomRightX, float bottomRightY, float bottomLeftX, float bottomLeftY) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[]{topLeftX, topLeftY, topRightX, topRightY, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY},
                Path.Direction.CW);
        // The output keeps the input's size; corners outside the path stay transparent.
        canvas.drawPath(path, paint);
        return output;
    }

    /**
     * A box blur of the given radius (a few passes give a smooth result). With canReuse the
     * bitmap's own pixels are blurred when it is mutable; otherwise a copy is.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuse) {
        // An immutable source, or canReuse false, gets a mutable ARGB_8888 copy so that setPixels
        // below can write to it.
        Bitmap bitmap = canReuse && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A radius below 1 or an empty bitmap returns unblurred, although a copy may already have
        // been made.
        if (radius < 1 || w == 0 || h == 0) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // Each pass blurs rows into temp and then columns back into pixels, so pixels holds the
        // result after every pass.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        // One routine serves both directions: a line is a row when horizontal and a column
        // otherwise, and length is its pixel count.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                // The window is clipped at the edges, so edge pixels average fewer neighbours;
                // with radius 2, i = 0 covers 0..2 and n is 3. Each pixel sums its whole window,
                // so the time grows with the radius.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    // The unsigned shift keeps alpha's top byte from sign-extending; the mask then
                    // isolates it.
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                // Each average is at most 255, so shifting by 24 still fits in the int's 32 bits.
                out[index] = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
            }
        }
    }
}
