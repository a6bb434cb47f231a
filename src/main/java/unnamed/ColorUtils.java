/*
 * Color helpers: choose an accent color from a Palette, test whether a color is dark by its
 * relative luminance, and format a color as a six-digit hex string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import com.allara.teamwork.R;

public class ColorUtils {

    /**
     * Tries light vibrant, dark muted, light muted, then dark vibrant. A swatch equal to the
     * default means the palette lacked it, so it is skipped like opaque white and 0. A null
     * palette (the bitmap could not be read) gives the default.
     */
    public static int pickAccentColor(Context context, Palette palette) {

        int defaultColor = ContextCompat.getColor(context, R.color.defaultAccent);
        if (palette == null) {
            return defaultColor;
        }

        int vibrantColor = palette.getVibrantColor(defaultColor);
        int lightVibrantColor = palette.getLightVibrantColor(defaultColor);
        int darkVibrantColor =  palette.getDarkVibrantColor(defaultColor);

        int mutedColor = palette.getMutedColor(defaultColor);
        int lightMutedColor = palette.getLightMutedColor(defaultColor);
        int darkMutedColor = palette.getDarkMutedColor(defaultColor);

        int accentColor = defaultColor;

        // Each candidate must differ from the default, from opaque white 0xffffffff and from 0.
        // The first candidate that passes, in this order, becomes the accent.
        if (lightVibrantColor != defaultColor && lightVibrantColor != 0xffffffff && lightVibrantColor != 0) { // skip white and transparent
            accentColor = lightVibrantColor;
        } else if (darkMutedColor != defaultColor && darkMutedColor != 0xffffffff && darkMutedColor != 0) {
            accentColor = darkMutedColor;
        } else if (lightMutedColor != defaultColor && lightMutedColor != 0xffffffff && lightMutedColor != 0) {
            accentColor = lightMutedColor;
        } else if (darkVibrantColor != defaultColor && darkVibrantColor != 0xffffffff && darkVibrantColor != 0) {
            accentColor = darkVibrantColor;
        }

        return accentColor;
    }

    public static boolean isDarkColor(Context context, int color) {
        boolean isDark = false;

        // Scales each channel to 0..1, then linearizes it with the sRGB transfer curve before
        // weighting.
        double[] colorArr = new double[]{(double)Color.red(color) / 255.0, (double)Color.green(color) / 255.0, (double)Color.blue(color) / 255.0};
        for(int i = 0; i < colorArr.length; ++i) {
            if(colorArr[i] <= 0.03928D) {
                colorArr[i] /= 12.92D;
            } else {
                colorArr[i] = Math.pow((colorArr[i] + 0.055D) / 1.055D, 2.4D);
            }
        }

        // A relative luminance at or below 0.179 counts as dark. Pure blue gives 0.0722, which is
        // dark. Pure red gives 0.2126, which is not. Gray 0x808080 linearizes to about 0.216 per
        // channel, so it is not dark either.
        if(0.2126D * colorArr[0] + 0.7152D * colorArr[1] + 0.0722D * colorArr[2] <= 0.179D) {
            isDark = true;
        }

        return (isDark);
    }

    public static String toHexColor(int color) {
        // Alpha is masked off: 0x80FF8800 gives "#FF8800", and 0xFF000001 gives "#000001" with
        // zero padding.
        return String.format("#%06X", (0xFFFFFF & color));
    }
}
