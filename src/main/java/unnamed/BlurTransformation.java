/*
 * Picasso transformation that blurs each loaded bitmap through BitmapUtils.blur at a fixed
 * strength of 80.
 */
package unnamed;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap dest = BitmapUtils.blur(source, 80, true);
        // Picasso needs the input recycled only when a new bitmap is returned.
        if (dest != source) {
            source.recycle();
        }
        return dest;
    }

    @Override
    public String key() {
        return "blurredBitmapTransformation()";
    }
}
