/*
 * Routes avatar and loader requests to the loader that ServiceLocator supplies for a context. The
 * static display overloads forward to the shared INSTANCE. Its loadAvatar overloads read the
 * entity's avatar URL, or null for a null entity, and all of them meet in loadUrl. loadUrl first
 * cancels whatever the view was loading, then either shows the placeholder or starts a square,
 * centre-cropped request.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * Entry points to the app's image loader (ImageLoader2, from ServiceLocator), and the avatar
 * helper: an entity's avatar URL loaded into a view, resized and centre-cropped to the given size,
 * or the placeholder when there is no entity or no URL.
 */
public class ImageLoader {

    /**
     * Holds no state, so one instance serves every static display call.
     */
    public static final ImageLoader INSTANCE = new ImageLoader();

    /** Where a loaded bitmap came from (see ImageLoader2.From). */
    public interface LoadSource {
    }

    /**
     * with, get and getImageLoader are the same ServiceLocator lookup under three names.
     */
    public static ImageLoader2 with(Context context) {
        return ServiceLocator.getImageLoader(context);
    }

    public static ImageLoader2 get(Context context) {
        return ServiceLocator.getImageLoader(context);
    }

    public static ImageLoader2 getImageLoader(Context context) {
        return ServiceLocator.getImageLoader(context);
    }

    public static void display(Contact contact, Context context, ImageView view, Drawable placeholder, int size) {
        INSTANCE.loadAvatar(contact, context, view, placeholder, size);
    }

    public static void display(Group group, Context context, ImageView view, Drawable placeholder, int size) {
        INSTANCE.loadAvatar(group, context, view, placeholder, size);
    }

    public static void display(User user, Context context, ImageView view, Drawable placeholder, int size) {
        INSTANCE.loadAvatar(user, context, view, placeholder, size);
    }

    public void load(Contact contact, Context context, ImageView view, Drawable placeholder, int size) {
        loadAvatar(contact, context, view, placeholder, size);
    }

    public void loadAvatar(Contact contact, Context context, ImageView view, Drawable placeholder, int size) {
        loadUrl(contact != null ? contact.getAvatarUrl() : null, context, view, placeholder, size);
    }

    public void loadAvatar(Group group, Context context, ImageView view, Drawable placeholder, int size) {
        loadUrl(group != null ? group.getAvatarUrl() : null, context, view, placeholder, size);
    }

    public void loadAvatar(User user, Context context, ImageView view, Drawable placeholder, int size) {
        loadUrl(user != null ? user.getAvatarUrl() : null, context, view, placeholder, size);
    }

    private void loadUrl(String url, Context context, ImageView view, Drawable placeholder, int size) {
        ImageLoader2 loader = ServiceLocator.getImageLoader(context);
        // Cancelling first keeps a recycled view from later receiving an image still in flight for
        // the entity it showed before.
        loader.cancelRequest(view);
        // Null and empty URLs both land here; the placeholder is set directly and no request
        // starts.
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(placeholder);
            return;
        }
        // resize(size, size) makes a square target, for example 96 by 96 for size 96, and
        // centerCrop fills it by cropping the longer side; the placeholder shows until the image
        // arrives.
        loader.load(url).placeholder(placeholder).resize(size, size).centerCrop().into(view);
    }
}
