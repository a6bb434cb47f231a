/*
 * Picasso transformation that rounds each corner of a loaded bitmap with its own radius through
 * BitmapUtils.roundCorners.
 */
package unnamed;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class RoundedBitmapTransformation implements Transformation {
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;

    public RoundedBitmapTransformation(int topLeftRadius, int topRightRadius, int bottomLeftRadius, int bottomRightRadius) {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.bottomRightRadius = bottomRightRadius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Each radius is passed as a pair of equal values. The corners go in the order top-left,
        // top-right, bottom-right, bottom-left, which differs from the constructor's order.
        Bitmap dest = BitmapUtils.roundCorners(source,
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius);
        if (dest != source) {
            source.recycle();
        }
        return dest;
    }

    @Override
    public String key() {
        // All four radii are part of the key, so each set of radii gets its own Picasso cache
        // entry.
        return "roundedBitmap(" + topLeftRadius + "," + topRightRadius + "," + bottomLeftRadius + "," + bottomRightRadius + ")";
    }
}
