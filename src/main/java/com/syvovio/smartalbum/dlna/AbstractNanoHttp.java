/*
 * Accepts connections on a daemon listening thread and hands each socket to its own thread. That
 * thread reads the request line, skips the headers, asks serve() for a Response and writes it out
 * with Connection: close. start must come before stop. stop closes the server socket and every
 * socket still tracked, so blocked threads wake with exceptions and end.
 */
package com.syvovio.smartalbum.dlna;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP/1.1 server: one listening thread on the port, one thread per connection, one
 * request per connection (the answer closes it). Subclasses answer in serve().
 */
public abstract class AbstractNanoHttp {
	private static final String TAG = "NanoHttp";

	private final int port;
	private ServerSocket serverSocket;
	private Thread listenThread;
	/**
	 * A concurrent set, because the listening thread adds, client threads remove and stop
	 * iterates, all at the same time.
	 */
	private final Set<Socket> openConnections = ConcurrentHashMap.newKeySet();

	/**
	 * An answer: status line text (e.g. "200 OK"), MIME type, body and its length (-1 unknown).
	 */
	public static class Response {
		String status;
		String mimeType;
		InputStream data;
		long length;

		public Response(String status, String mimeType, InputStream data, long length) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
			this.length = length;
		}
	}

	public AbstractNanoHttp(int port) {
		this.port = port;
	}

	/**
	 * Answers one request; uri is the path as sent, still URL-encoded.
	 */
	public abstract Response serve(String method, String uri);

	/**
	 * Binds the port on every interface and starts listening; throws if the port is taken.
	 */
	public void start() throws IOException {
		serverSocket = new ServerSocket();
		// Lets a restart bind the port while old connections are still winding down.
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		listenThread = new Thread("NanoHttp " + port) {
			@Override
			public void run() {
				// Once stop closes the socket, accept throws, the catch swallows it, and this
				// check ends the loop.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						openConnections.add(socket);
						new Thread("NanoHttp client") {
							@Override
							public void run() {
								handle(socket);
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		listenThread.setDaemon(true);
		listenThread.start();
	}

	/**
	 * Closes the port and every open connection, and waits for the listening thread to end.
	 */
	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			for (Socket socket : openConnections) {
				socket.close();
			}
			if (listenThread != null) {
				// Waits only for the listening thread; client threads end on their own once their
				// sockets close.
				listenThread.join();
			}
		} catch (Exception e) {
			Log.w(TAG, "stop: " + e);
		}
	}

	public int getOpenConnectionsSize() {
		return openConnections.size();
	}

	private void handle(Socket socket) {
		try {
			// ISO-8859-1 maps each byte to one char, so the request line reads back byte for byte.
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			// the headers are not used
			for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
			}
			// E.g. "GET /a%20b HTTP/1.1" gives ["GET", "/a%20b", "HTTP/1.1"]. A client that closes
			// before sending gives null, and so a 400.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			Response response;
			if (parts.length < 2) {
				response = new Response("400 Bad Request", "text/plain", null, 0);
			} else {
				response = serve(parts[0], parts[1]);
			}
			OutputStream out = socket.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append("\r\n");
			head.append("Content-Type: ").append(response.mimeType).append("\r\n");
			// With length -1 no Content-Length is sent, and the client sees the body end when the
			// connection closes.
			if (response.length >= 0) {
				head.append("Content-Length: ").append(response.length).append("\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes("ISO-8859-1"));
			if (response.data != null) {
				byte[] buf = new byte[16 * 1024];
				for (int n; (n = response.data.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				response.data.close();
			}
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "connection: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
			// Removed only after closing, so getOpenConnectionsSize counts a connection until it
			// is fully done.
			openConnections.remove(socket);
		}
	}
}
