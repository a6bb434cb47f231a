/*
 * Reads colors from the context's theme and tints drawables, and adds small checks on colors,
 * pixel sizes, CVC length and card number grouping. Each resolve method picks an attribute id,
 * fills a new TypedValue through the context theme and returns it as filled. The tint methods load
 * a drawable, wrap it with DrawableCompat and tint a mutated copy, so other users of the same
 * resource keep their look.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Class containing methods for accessing {@link Context} theme information, as well as a few tools for producing color tints.
 */
public class ThemeUtils {

    static TypedValue resolveAccentColor(Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            // On older versions the app's own attribute of the same name is looked up;
            // getIdentifier returns 0 when the package defines none.
            colorAttr = context.getResources()
                    .getIdentifier("colorAccent", "attr", context.getPackageName());
        }
        TypedValue colorControlNormal = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true follows references to reach the final value.
        theme.resolveAttribute(colorAttr, colorControlNormal, true);
        return colorControlNormal;
    }

    static TypedValue resolveControlNormalColor(Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorControlNormal;
        } else {
            colorAttr = context.getResources()
                    .getIdentifier("colorControlNormal", "attr", context.getPackageName());
        }
        TypedValue colorControlNormal = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(colorAttr, colorControlNormal, true);
        return colorControlNormal;
    }

    static TypedValue resolveSecondaryTextColor(Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.textColorSecondary;
        } else {
            colorAttr = android.R.attr.textColorSecondary;
        }
        TypedValue colorControlNormal = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(colorAttr, colorControlNormal, true);
        return colorControlNormal;
    }

    static TypedValue resolvePrimaryTextColor(Context context) {
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.textColorPrimary;
        } else {
            colorAttr = android.R.attr.textColorPrimary;
        }
        TypedValue colorControlNormal = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(colorAttr, colorControlNormal, true);
        return colorControlNormal;
    }

    static Drawable tintDrawable(@NonNull Context context, @DrawableRes int drawableId, @ColorRes int colorId) {

        int color;
        Drawable drawable;

        // Above API 23 the theme-aware overloads are used; otherwise the ones without a theme.
        if (Build.VERSION.SDK_INT > 23) {
            color = context.getResources().getColor(colorId, context.getTheme());
            drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        } else {
            color = context.getResources().getColor(colorId);
            drawable = context.getResources().getDrawable(drawableId);
        }

        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        DrawableCompat.setTint(wrappedDrawable.mutate(), color);

        return wrappedDrawable;
    }

    static Drawable tintDrawableFromAttr(@NonNull Context context, @NonNull Resources.Theme theme,
                                         @AttrRes int themeAttr, @DrawableRes int drawableId) {
        TypedValue typedValue = new TypedValue();

        theme.resolveAttribute(themeAttr, typedValue, true);
        // data is taken as the ARGB color as is; it holds a color only when the attribute resolves
        // to one.
        int color = typedValue.data;
        Drawable drawable;

        if (Build.VERSION.SDK_INT > 23) {
            drawable = context.getResources().getDrawable(drawableId, theme);
        } else {
            drawable = context.getResources().getDrawable(drawableId);
        }

        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable.mutate(), color);

        return wrappedDrawable;
    }

    static boolean isTransparent(@ColorInt int color) {
        // Alpha below 16 of 255 counts as transparent: 0x0FFFFFFF (alpha 15) is transparent and
        // 0x10FFFFFF is not.
        return Color.alpha(color) < 16;
    }

    /**
     * @return {@code true} if the perceived luminance of the color is at most one half, {@code false} otherwise
     */
    public static boolean isDark(@ColorInt int color) {
        // Brightness weights red, green and blue by 0.299, 0.587 and 0.114 on a 0 to 1 scale, and
        // darkness is one minus it. Gray 0x808080 gives 1 - 128/255 ≈ 0.498, so not dark; 0x7F7F7F
        // gives ≈ 0.502, so dark; exactly 0.5 counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.5);
    }

    static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates: 10 dp at density 1.5 gives 15, while 3 dp at density 1.33 gives 3.99
        // and so 3.
        return (int) (dp * displayMetrics.density);
    }

    public static boolean isValidCvc(@NonNull String cardType, @Nullable String cvcString) {
        if (cvcString == null) {
            return false;
        }
        if ("American Express".equals(cardType)) {
            // Length is counted after trim, so only whitespace at the ends is ignored; American
            // Express needs 4 characters and every other type 3, and the characters are not
            // required to be digits.
            return cvcString.trim().length() == CardUtils.AMEX_CVC_LENGTH;
        }
        return cvcString.trim().length() == CardUtils.CVC_LENGTH;
    }

    @NonNull
    public static String[] splitCardNumber(@NonNull String cardNum, @NonNull String cardType) {

        // Anything past 16 characters is dropped first, which keeps the grouping below within four
        // slots.
        if (cardNum.length() > CardUtils.DEFAULT_CARD_LENGTH) {
            cardNum = cardNum.substring(0, CardUtils.DEFAULT_CARD_LENGTH);
        }

        int index = 0;
        // American Express numbers are split 4-6-5 instead of groups of four.
        if (cardType.equals("American Express")) {
            String[] parts = new String[3];
            int cardNumLen = cardNum.length();
            int prevIndex = 0;
            // "123456789012345" splits as "1234", "567890", "12345"; 8 characters give "1234",
            // "5678" and a null third slot; 4 or fewer put the whole string in the first slot.
            if (cardNumLen > 4) {
                parts[index] = cardNum.substring(prevIndex, 4);
                prevIndex = 4;
                index++;
            }
            if (cardNumLen > 10) {
                parts[index] = cardNum.substring(4, 10);
                prevIndex = 10;
                index++;
            }
            for (int i = index; i < 3; i++) {
                if (parts[index] == null) {
                    parts[index] = cardNum.substring(prevIndex);
                    break;
                }
            }
            return parts;
        }

        int prevIndex = 0;
        String[] parts;
        // A group of four is cut while more characters follow, and the rest fills the next slot:
        // 16 characters fill four slots, 10 give "1234", "5678", "90" and a null fourth slot, and
        // an empty string puts "" first.
        for (parts = new String[4]; (index + 1) * 4 < cardNum.length(); index++) {
            parts[index] = cardNum.substring(prevIndex, ((index + 1) * 4));
            prevIndex = (index + 1) * 4;
        }
        parts[index] = cardNum.substring(prevIndex);

        return parts;
    }
}
