/*
 * Implements SocketTransport over an unencrypted java.net.Socket. The constructor stores the
 * address and creates an unconnected socket, connect opens it, and the stream and close methods
 * delegate to that one socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class PlainSocketTransport implements SocketTransport {
	SocketAddress address;
	Socket socket;

	public PlainSocketTransport(SocketAddress address) {
		this.address = address;
		this.socket = new Socket();
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void connect() throws IOException {
		socket.connect(address);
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
