/*
 * Wraps one Picasso RequestCreator in a fluent builder. Each option forwards to Picasso and
 * returns this, and one of the into methods or get ends the chain and starts the load. fitCenter,
 * circleCrop and skipCache add behaviour of their own. The constructor is package-private.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;

/** One image request of ImageLoader2, over Picasso's RequestCreator. */
public class RequestBuilder {

    private final RequestCreator request;

    RequestBuilder(RequestCreator request) {
        this.request = request;
    }

    /**
     * Sizes are in pixels. Picasso needs resize or fit before centerCrop or centerInside can be
     * used.
     */
    public RequestBuilder resize(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public RequestBuilder centerCrop() {
        request.centerCrop();
        return this;
    }

    public RequestBuilder centerInside() {
        request.centerInside();
        return this;
    }

    /**
     * Waits until the ImageView is measured and then resizes to its bounds, so it works only with
     * into(ImageView), not with a Target or get.
     */
    public RequestBuilder fit() {
        request.fit();
        return this;
    }

    /** Scales the image down into the view's bounds, keeping its aspect ratio. */
    public RequestBuilder fitCenter() {
        // fit supplies the size that centerInside needs, so the two calls must stay together here.
        request.fit().centerInside();
        return this;
    }

    public RequestBuilder onlyScaleDown() {
        request.onlyScaleDown();
        return this;
    }

    public RequestBuilder rotate(float degrees) {
        request.rotate(degrees);
        return this;
    }

    public RequestBuilder placeholder(int resourceId) {
        request.placeholder(resourceId);
        return this;
    }

    public RequestBuilder placeholder(Drawable drawable) {
        request.placeholder(drawable);
        return this;
    }

    public RequestBuilder transform(Transformation transformation) {
        request.transform(transformation);
        return this;
    }

    /** Crops the (resized) image to the largest centred circle. */
    public RequestBuilder circleCrop() {
        // Uses one shared instance with a fixed key, so Picasso can cache and reuse the circled
        // results.
        request.transform(CIRCLE);
        return this;
    }

    /** Fades the image in; Picasso does so unless noFade is asked. */
    public RequestBuilder fade() {
        return this;
    }

    public RequestBuilder noFade() {
        request.noFade();
        return this;
    }

    /** Keeps the requested settings only: nothing is added to them. */
    public RequestBuilder withDefaults() {
        return this;
    }

    /** Neither reads nor fills the memory cache. */
    public RequestBuilder skipCache() {
        // Both policies are needed: NO_CACHE alone would still store the result for other
        // requests.
        request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        return this;
    }

    public void into(ImageView view) {
        request.into(view);
    }

    public void into(ImageView view, Callback callback) {
        request.into(view, callback);
    }

    /**
     * Picasso keeps only a weak reference to a Target. The caller must hold it strongly until the
     * load ends, or it may never be called.
     */
    public void into(Target target) {
        request.into(target);
    }

    public void intoTarget(Target target) {
        request.into(target);
    }

    public void setCallback(Target target) {
        request.into(target);
    }

    /** Loads on the calling (background) thread. */
    public Bitmap get() throws IOException {
        // Blocks until the bitmap is ready. Picasso throws if this is called on the main thread.
        return request.get();
    }

    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // The square's side is the shorter edge: a 200x100 source gives a 100x100 result.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Shifting by half the size difference centres the source. For 200x100 the shift is
            // -50 on x and 0 on y, so the middle 100x100 falls under the circle.
            shader.setLocalMatrix(translate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f));
            paint.setShader(shader);
            new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // Picasso requires the source to be recycled when a transformation returns a new
            // bitmap.
            source.recycle();
            return result;
        }

        private android.graphics.Matrix translate(float dx, float dy) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setTranslate(dx, dy);
            return matrix;
        }

        @Override
        public String key() {
            return "circle";
        }
    };
}
