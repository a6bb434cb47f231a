/*
 * Callback that sets up a given SSLContext using an Android Context and may fail with
 * KeyManagementException.
 */
package unnamed;

import android.content.Context;

import java.security.KeyManagementException;

import javax.net.ssl.SSLContext;

public interface SslContextConfigurer {
	void configureSsl(Context context, SSLContext sslContext) throws KeyManagementException;
}
