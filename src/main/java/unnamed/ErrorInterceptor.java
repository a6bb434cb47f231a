/*
 * Initialises an SSLContext with null key managers, null trust managers and a null random source,
 * which JSSE takes to mean the platform defaults. This must run before the context creates any
 * socket.
 */
package unnamed;

import android.content.Context;

import java.security.KeyManagementException;

import javax.net.ssl.SSLContext;

/**
 * Prepares the SSL context of the packet connection (SslSocketTransport) with the platform's
 * key and trust managers, so that a certificate the device does not trust fails the handshake.
 */
public class ErrorInterceptor implements SslContextConfigurer {

    @Override
    public void configureSsl(Context context, SSLContext sslContext) throws KeyManagementException {
        sslContext.init(null, null, null);
    }
}
