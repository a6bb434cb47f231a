/*
 * Reroutes requests into a second OkHttp client. intercept never calls chain.proceed, so nothing
 * after this interceptor in the first client runs. Instead it returns the response of a blocking
 * call made on the given client. Adding it to that client itself would make each call re-enter the
 * interceptor.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends each request of the chain it is added to through the given client instead, so those
 * requests get that client's settings (timeouts, TLS, its own interceptors).
 */
public class ConfigInterceptor implements Interceptor {

    private final OkHttpClient config;

    public ConfigInterceptor(OkHttpClient config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return config.newCall(chain.request()).execute();
    }
}
