package unnamed;

import android.graphics.Bitmap;

public class BlurTransformation implements uy {
    @Override
    public Bitmap a(Bitmap source) {
        Bitmap dest = BitmapUtils.blur(source, 80, true);
        // Recycles the source only when blur returned a new bitmap.
        if (dest != source) {
            source.recycle();
        }
        return dest;
    }

    @Override
    public String a() {
        return "blurredBitmapTransformation()";
    }
}
