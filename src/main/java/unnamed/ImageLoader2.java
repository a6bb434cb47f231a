/*
 * Wraps one Picasso instance. Each load overload starts a Picasso request and hands it back inside
 * a RequestBuilder, the cancel and shutdown calls pass straight to Picasso, and From turns
 * Picasso's load origin into the app's own enum. ImageLoaderBuilder gathers OkHttp interceptors
 * and Picasso request handlers. Its build creates an OkHttpClient with the interceptors, an
 * HttpDownloader over that client, and a Picasso using both. HttpDownloader turns Picasso's
 * network policy flags into an OkHttp Cache-Control before each fetch.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's image loader over Picasso. Network images are fetched with OkHttp through the
 * interceptors given to its builder; the request handlers given to it serve the app's own URIs.
 */
public class ImageLoader2 {

    /** Where a loaded bitmap came from. Callbacks name it LoadResult, LoadedFrom, Source... */
    public interface LoadResult {
    }

    /**
     * These interfaces declare nothing; From implements all of them so that a From can be passed
     * wherever a callback names any of these types.
     */
    public interface LoadedFrom {
    }

    public interface LoadSource {
    }

    public interface Source {
    }

    public interface Options {
    }

    public interface Info {
    }

    public interface Target {
    }

    public interface LoadOrigin {
    }

    public enum From implements LoadResult, LoadedFrom, LoadSource, Source, Options, Info, Target, LoadOrigin,
            ImageLoader.LoadSource {
        MEMORY, DISK, NETWORK;

        /**
         * Anything other than MEMORY or DISK, including null, maps to NETWORK.
         */
        static From of(Picasso.LoadedFrom from) {
            return from == Picasso.LoadedFrom.MEMORY ? MEMORY : from == Picasso.LoadedFrom.DISK ? DISK : NETWORK;
        }
    }

    private final Picasso picasso;

    /**
     * Package-private: outside this package a loader is made through ImageLoaderBuilder.
     */
    ImageLoader2(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * Each load overload wraps the Picasso RequestCreator for its source; loadUri and loadUrl only
     * forward to these overloads.
     */
    public RequestBuilder load(String path) {
        return new RequestBuilder(picasso.load(path));
    }

    public RequestBuilder load(Uri uri) {
        return new RequestBuilder(picasso.load(uri));
    }

    public RequestBuilder load(File file) {
        return new RequestBuilder(picasso.load(file));
    }

    public RequestBuilder load(int resourceId) {
        return new RequestBuilder(picasso.load(resourceId));
    }

    public RequestBuilder loadUri(Uri uri) {
        return load(uri);
    }

    public RequestBuilder loadUrl(String url) {
        return load(url);
    }

    public void cancelRequest(ImageView view) {
        picasso.cancelRequest(view);
    }

    /**
     * After Picasso drops the request, the callback is told through onLoadCleared(null) so its
     * holder can clear what it shows; setCallback and into cancel without that notice.
     */
    public void cancelRequest(ImageLoadCallback callback) {
        picasso.cancelRequest(callback);
        callback.onLoadCleared(null);
    }

    /** Clears what an earlier bind asked for this callback, so a reused row gets only its own image. */
    public void setCallback(ImageLoadCallback callback) {
        picasso.cancelRequest(callback);
    }

    /** As setCallback. */
    public void into(ImageLoadCallback callback) {
        picasso.cancelRequest(callback);
    }

    public void shutdown() {
        picasso.shutdown();
    }

    public static class ImageLoaderBuilder {
        private final Context context;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private final List<RequestHandler> handlers = new ArrayList<>();
        private boolean debug;

        public ImageLoaderBuilder(Context context) {
            // Only the application context is kept, so the Picasso built from it holds no screen.
            this.context = context.getApplicationContext();
        }

        public ImageLoaderBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ImageLoaderBuilder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public ImageLoaderBuilder addHandler(RequestHandler handler) {
            handlers.add(handler);
            return this;
        }

        public ImageLoader2 build() {
            // Interceptors go on the client in the order addInterceptor received them, so the
            // earlier ones see each request first.
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            for (Interceptor interceptor : interceptors) {
                client.addInterceptor(interceptor);
            }
            // Each build call makes a new client and a new Picasso from the same lists, so calling
            // build twice gives two loaders with the same interceptors and handlers.
            Picasso.Builder builder = new Picasso.Builder(context)
                    .downloader(new HttpDownloader(client.build()))
                    .loggingEnabled(debug);
            for (RequestHandler handler : handlers) {
                builder.addRequestHandler(handler);
            }
            return new ImageLoader2(builder.build());
        }
    }

    /** Picasso's downloader over OkHttp 3. */
    private static class HttpDownloader implements Downloader {
        private final OkHttpClient client;

        HttpDownloader(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            Request.Builder request = new Request.Builder().url(uri.toString());
            // A zero policy sets no Cache-Control, leaving OkHttp's normal cache rules. A policy
            // that forbids reading the disk cache sends no-cache, and one that forbids writing it
            // sends no-store. An offline-only policy forces the cache, and OkHttp answers a cache
            // miss with 504, which fails the check below.
            if (networkPolicy != 0) {
                if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                    request.cacheControl(CacheControl.FORCE_CACHE);
                } else {
                    CacheControl.Builder cache = new CacheControl.Builder();
                    if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                        cache.noCache();
                    }
                    if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                        cache.noStore();
                    }
                    request.cacheControl(cache.build());
                }
            }
            okhttp3.Response response = client.newCall(request.build()).execute();
            // The failed body is closed before throwing so that its connection is released; the
            // exception keeps the status code and the policy.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
            }
            // The body stream stays open for Picasso to read. The cached flag is true when OkHttp
            // answered from its cache, and contentLength is -1 when the length is unknown.
            return new Response(response.body().byteStream(), response.cacheResponse() != null,
                    response.body().contentLength());
        }

        @Override
        public void shutdown() {
            // Stops the dispatcher's thread pool, so this client starts no further calls.
            client.dispatcher().executorService().shutdown();
        }
    }
}
