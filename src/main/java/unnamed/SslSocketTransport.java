/*
 * Implements SocketTransport over TLS. The constructor builds a TLS SSLContext, which a configurer
 * registered in ConnectionConfigHolder initializes if present, and otherwise default managers do.
 * It then creates the socket already connected to the given address, so connect only runs the
 * handshake.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SslSocketTransport implements SocketTransport {
	SocketAddress address;
	SSLSocket socket;

	public SslSocketTransport(Context context, SocketAddress address)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		this.address = address;

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A registered configurer must initialize sslContext itself, since getSocketFactory throws
		// IllegalStateException on an uninitialized context.
		if (ConnectionConfigHolder.getSslConfigurer() != null) {
			ConnectionConfigHolder.getSslConfigurer().configureSsl(context, sslContext);
		} else {
			// Null key and trust managers select the platform defaults.
			sslContext.init(null, null, new SecureRandom());
		}

		// The address must be an InetSocketAddress or the cast throws ClassCastException; this
		// factory method also connects, so construction can fail with IOException.
		this.socket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(((InetSocketAddress) address).getAddress(), ((InetSocketAddress) address).getPort());
		// Disables Nagle's algorithm so small writes go out without waiting to be batched.
		this.socket.setTcpNoDelay(true);
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void connect() throws IOException {
		Logger.info("TBSSLSocket", "SSLSocket start handshake");
		socket.startHandshake();
		// Logs the negotiated cipher suite of handshakes that complete after this listener is
		// registered.
		socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
				Logger.info("TBSSLSocket",
						"SSLSocket handshake complete: \n" + handshakeCompletedEvent.getCipherSuite());
			}
		});
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

}
