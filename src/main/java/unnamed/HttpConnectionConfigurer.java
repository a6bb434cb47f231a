/*
 * Callback that receives an HttpURLConnection and adjusts it in place.
 */
package unnamed;

import java.net.HttpURLConnection;

public interface HttpConnectionConfigurer {
	void configure(HttpURLConnection connection);
}
