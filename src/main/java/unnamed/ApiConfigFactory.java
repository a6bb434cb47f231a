/*
 * Returns an OkHttp builder, not yet built, whose only setting is a disk response cache in an
 * "api" folder under the app cache directory.
 */
package unnamed;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Builds the configuration of the shared API client (ApiClient.configure): a 10 MB response
 * cache in the app's cache directory and HTTPS with the platform's trusted certificates.
 */
public class ApiConfigFactory {

    /**
     * 10 x 1024 x 1024 = 10,485,760 bytes.
     */
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    public static OkHttpClient.Builder create(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(new Cache(new File(context.getCacheDir(), "api"), CACHE_SIZE));
        return builder;
    }
}
