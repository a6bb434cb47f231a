/*
 * Hands out process-wide shared instances, each created lazily on first request. Every getter is
 * synchronized on the class, so concurrent first calls still create only one instance. Getters
 * that take a Context use it only when building the instance; later calls reuse the object built
 * with the first caller's context.
 */
package unnamed;

import android.content.Context;
import android.location.Geocoder;

import com.allara.teamwork.ui.chat.ChatController;

import java.util.Locale;

import okhttp3.OkHttpClient;

public class ServiceLocator {

    //---- Members ----

    private static OkHttpClient configInstance;
    private static ImageLoader2 imageLoader;
    private static JsonHelper jsonHelperInstance;
    private static Geocoder geocoder;
    private static RootDetector locationTrackerInstance;
    private static ChatController chatControllerInstance;

    //---- Public Methods ----

    public static synchronized OkHttpClient getConfig() {
        // The same client instance is passed to the image loader's ConfigInterceptor, so both
        // share its connection pool and settings.
        if (configInstance == null) {
            configInstance = new OkHttpClient();
        }
        return configInstance;
    }

    public static synchronized ImageLoader2 getImageLoader(Context context) {
        if (imageLoader == null) {
            ImageLoader2.ImageLoaderBuilder builder = new ImageLoader2.ImageLoaderBuilder(context);
            if ("releaseSchool".equals("debug")) {
                builder.setDebug(true);
            }
            OkHttpClient config = getConfig();
            ConfigInterceptor configInterceptor = new ConfigInterceptor(config);
            builder.addInterceptor(configInterceptor).build();
            // Handlers are added in this order, UriUtils before CacheHandler.
            builder.addHandler(new UriUtils(context));
            builder.addHandler(new CacheHandler(context));
            imageLoader = builder.build();
        }
        return imageLoader;
    }

    public static synchronized JsonHelper getJsonHelper() {
        if (jsonHelperInstance == null) {
            // The same helper serves JsonFileStorage for every read and write.
            jsonHelperInstance = new JsonHelper();
        }
        return jsonHelperInstance;
    }

    public static synchronized Geocoder getGeocoder(Context context) {
        if (geocoder == null) {
            // The locale is fixed at creation; a later change of the default locale does not reach
            // this Geocoder.
            geocoder = new Geocoder(context, Locale.getDefault());
        }
        return geocoder;
    }

    public static synchronized RootDetector getLocationTracker(Context context) {
        if (locationTrackerInstance == null) {
            locationTrackerInstance = new RootDetector(context);
        }
        return locationTrackerInstance;
    }

    public static synchronized ChatController getChatController() {
        if (chatControllerInstance == null) {
            chatControllerInstance = new ChatController();
        }
        return chatControllerInstance;
    }

}
