/*
 * Loads the avatar and group-logo placeholder drawables through ResourcesCompat, which works the
 * same across API levels; the null theme means no theme attributes are resolved.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.allara.teamwork.R;

/**
 * Placeholders shown while a person's avatar or a group's logo loads.
 */
public class UIUtils {

    public static Drawable getAvatarPlaceholder(Resources res) {
        return ResourcesCompat.getDrawable(res, R.drawable.avatar_placeholder, null);
    }

    public static Drawable getGroupLogoPlaceholder(Resources res) {
        return ResourcesCompat.getDrawable(res, R.drawable.group_logo_placeholder, null);
    }
}
