/*
 * Declares the socket operations shared by the plain and TLS transports: connecting, closing, the
 * two streams and the raw socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface SocketTransport {
	Socket getSocket();

	void connect() throws IOException;

	void close() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

}
