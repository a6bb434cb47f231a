package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Serves the gallery thumbnails of the media pickers to the image loader. MediaBucketLoader keys
 * each picked item with imageKey or videoKey (the MediaStore id under the schemes below); this
 * handler answers such a key with the system's thumbnail of that image or video.
 */
public class CacheHandler extends RequestHandler {

    private static final String SCHEME_IMAGE = "media-image";
    private static final String SCHEME_VIDEO = "media-video";

    private final Context context;

    public CacheHandler(Context context) {
        // The application context is kept, so the handler holds no activity.
        this.context = context.getApplicationContext();
    }

    public static String imageKey(String id) {
        return SCHEME_IMAGE + "://" + id;
    }

    public static String videoKey(String id) {
        return SCHEME_VIDEO + "://" + id;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return SCHEME_IMAGE.equals(scheme) || SCHEME_VIDEO.equals(scheme);
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        Uri uri = request.uri;
        long id = Long.parseLong(uri.getHost());
        Bitmap bitmap;
        if (SCHEME_IMAGE.equals(uri.getScheme())) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            // Any scheme other than the image one takes the video branch, which load reaches only
            // after canHandleRequest matched one of the two.
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        // When the system has no thumbnail, null is returned and no bitmap is served.
        return bitmap != null ? new Result(bitmap, Picasso.LoadedFrom.DISK) : null;
    }
}
