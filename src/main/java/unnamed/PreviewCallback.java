/*
 * Adapts Picasso's load callback to several optional hooks with empty defaults, so an implementer
 * overrides only the names it uses.
 */
package unnamed;

import com.squareup.picasso.Callback;

/**
 * Told when an image load into a view ends: onPreviewReady/onImageLoaded/getProgressDialog on
 * success, onPreviewFailed/onImageLoadFailed/showPlaceholder on failure. Callers implement the
 * pair they use.
 */
public interface PreviewCallback extends Callback {

    @Override
    default void onSuccess() {
        // All three success hooks run, in this order, on every success, so overriding two of them
        // runs both.
        onPreviewReady();
        onImageLoaded();
        getProgressDialog();
    }

    @Override
    default void onError() {
        onPreviewFailed();
        onImageLoadFailed();
        showPlaceholder();
    }

    default void onPreviewReady() {
    }

    default void onPreviewFailed() {
    }

    default void onImageLoaded() {
    }

    default void onImageLoadFailed() {
    }

    default void getProgressDialog() {
    }

    default void showPlaceholder() {
    }
}
