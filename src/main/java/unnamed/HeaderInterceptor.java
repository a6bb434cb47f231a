/*
 * Sets two fixed request headers on every connection it is given.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * Gives every plain HTTP connection of the app (HttpHelper: downloads, web data) the app's
 * client headers.
 */
public class HeaderInterceptor implements HttpConnectionConfigurer {

    @Override
    public void configure(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", "Teamwork Android");
        // identity asks the server not to compress, so the body arrives as stored.
        connection.setRequestProperty("Accept-Encoding", "identity");
    }
}
