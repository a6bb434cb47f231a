/*
 * Turns Picasso's three Target callbacks into many optional hooks: each override forwards to
 * default methods that do nothing, so an implementer overrides only the names it needs. A load
 * that succeeds, fails or starts calls every hook of its kind in the order written, so an
 * implementer that overrides two of them hears the same event twice.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A Picasso target for the app's image loads. Callers implement the one pair of method names they
 * use; the loaded bitmap reaches each of the names below, a failure reaches onBitmapFailed,
 * onLoadFailed and onImageLoadFailed, and the start reaches onPrepareLoad, onLoadStarted,
 * onLoadingStarted and onPlaceholderLoaded.
 */
public interface ImageLoadCallback extends Target {

    @Override
    default void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Picasso's LoadedFrom is converted once. The casts that follow choose each overload by
        // static type, and each cast throws ClassCastException unless the From value is also of
        // that type.
        ImageLoader2.From origin = ImageLoader2.From.of(from);
        onImageLoaded(bitmap, (ImageLoader2.LoadResult) origin);
        onImageLoaded(bitmap, (ImageLoader2.LoadSource) origin);
        onLoadSuccess(bitmap, origin);
        onResourceReady(bitmap, (ImageLoader2.LoadedFrom) origin);
        onResourceReady(bitmap, (ImageLoader.LoadSource) origin);
        onResourceReady(bitmap, (ImageLoader2.Info) origin);
        // This overload takes an ImageLoader2.Options parameter, so it does not call Picasso's
        // onBitmapLoaded again and nothing recurses.
        onBitmapLoaded(bitmap, (ImageLoader2.Options) origin);
        onBitmapLoaded(bitmap, (ImageLoader2.Source) origin);
        onBitmapLoaded(bitmap, (ImageLoader2.Target) origin);
        onLoadComplete(bitmap, (ImageLoader2.LoadOrigin) origin);
        onLoadComplete(bitmap, (ImageLoader2.LoadedFrom) origin);
    }

    @Override
    default void onBitmapFailed(Drawable errorDrawable) {
        // The error drawable is passed on to both failure hooks unchanged.
        onLoadFailed(errorDrawable);
        onImageLoadFailed(errorDrawable);
    }

    @Override
    default void onPrepareLoad(Drawable placeHolderDrawable) {
        // The placeholder drawable reaches all three start hooks, in this order.
        onLoadStarted(placeHolderDrawable);
        onLoadingStarted(placeHolderDrawable);
        onPlaceholderLoaded(placeHolderDrawable);
    }

    default void onImageLoaded(Bitmap bitmap, ImageLoader2.LoadResult result) {
    }

    default void onImageLoaded(Bitmap bitmap, ImageLoader2.LoadSource source) {
    }

    default void onLoadSuccess(Bitmap bitmap, ImageLoader2.LoadedFrom from) {
    }

    default void onResourceReady(Bitmap bitmap, ImageLoader2.LoadedFrom from) {
    }

    default void onResourceReady(Bitmap bitmap, ImageLoader.LoadSource source) {
    }

    default void onResourceReady(Bitmap bitmap, ImageLoader2.Info info) {
    }

    default void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Options options) {
    }

    default void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Source source) {
    }

    default void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Target target) {
    }

    default void onLoadComplete(Bitmap bitmap, ImageLoader2.LoadOrigin origin) {
    }

    default void onLoadComplete(Bitmap bitmap, ImageLoader2.LoadedFrom from) {
    }

    default void onLoadFailed(Drawable errorDrawable) {
    }

    default void onImageLoadFailed(Drawable errorDrawable) {
    }

    default void onLoadStarted(Drawable placeholder) {
    }

    default void onLoadingStarted(Drawable placeholder) {
    }

    default void onPlaceholderLoaded(Drawable placeholder) {
    }

    /** The load was cancelled (ImageLoader2.cancelRequest) before it ended. */
    default void onLoadCleared(Drawable placeholder) {
    }
}
