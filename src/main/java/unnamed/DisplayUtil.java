/*
 * Thin aliases over ViewUtils. The only added step turns a colour resource into a colour value
 * before tinting.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

/**
 * The view helpers of {@link ViewUtils} under the names some views call them.
 */
public class DisplayUtil extends ViewUtils {

    /** resId tinted with the colour resource colorResId. */
    public static Drawable getTintedDrawable(Resources res, int resId, int colorResId) {
        // With a null theme, ResourcesCompat.getColor returns the colour as defined, without
        // resolving theme attributes.
        return getTintedDrawableFromResources(res, resId, ResourcesCompat.getColor(res, colorResId, null));
    }

    public static Drawable getSelectableBackground(Context context) {
        return getSelectableItemBackground(context);
    }

    public static void setBackground(View view, Drawable drawable) {
        setBackgroundCompat(view, drawable);
    }
}
