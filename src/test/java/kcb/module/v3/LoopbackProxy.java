/*
 * A test proxy thread. The constructor binds a free loopback port, computes the
 * Proxy-Authorization value it expects and starts the thread as a daemon. run accepts one client
 * at a time, and serve reads the request head and body. serve answers 407 when credentials are
 * required and do not match. Otherwise it opens a new socket to the host in the request line's
 * absolute URL, sends a minimal request, counts it, and copies the answer back until the server
 * closes. Tests read the port and the forwarded count from their own thread.
 */
package kcb.module.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;

/**
 * A plain-HTTP forward proxy on loopback for the tests: it asks for Basic credentials when it is given some,
 * forwards each request on a new connection and counts the requests that it forwards.
 */
final class LoopbackProxy extends Thread {

	/**
	 * Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
	 */
	final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	final AtomicInteger forwarded = new AtomicInteger();
	private final String authorization;

	LoopbackProxy(String user, String password) throws IOException {
		// A null user makes an open proxy. The user "user" with password "secret" gives "Basic "
		// followed by the Base64 of "user:secret".
		authorization = user == null ? null : "Basic " + Base64.encodeBase64String((user + ":" + password).getBytes());
		// As a daemon, the never-ending accept loop does not keep the test JVM alive.
		setDaemon(true);
		start();
	}

	public void run() {
		while (true) {
			// The client socket is closed after each exchange, so a client must open a new
			// connection for every request.
			try (Socket client = server.accept()) {
				serve(client);
			} catch (IOException e) {
				// An I/O error with one client is dropped and the loop accepts the next one. Only
				// a closed server socket ends the thread.
				if (server.isClosed()) return;
			}
		}
	}

	private void serve(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		String[] head = readHead(in).split("\r\n");
		String[] requestLine = head[0].split(" ");
		int length = 0;
		String auth = null;
		for (String h : head) {
			// A line without a colon, such as the request line, gets an empty name through
			// Math.max(0, -1), so it matches no header.
			String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim();
			String value = h.substring(h.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
			if (name.equalsIgnoreCase("Proxy-Authorization")) auth = value;
		}
		byte[] body = new byte[length];
		// One read may return fewer bytes than asked for, so the loop repeats until length bytes
		// are in the body.
		for (int n = 0; n < length; n += in.read(body, n, length - n));
		OutputStream out = client.getOutputStream();
		// The body is read before answering 407, so the request is consumed even though it is not
		// forwarded. A rejected request leaves forwarded unchanged.
		if (authorization != null && !authorization.equals(auth)) {
			out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
					+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
			return;
		}
		URL target = new URL(requestLine[1]);
		try (Socket server = new Socket(target.getHost(), target.getPort())) {
			// Only Host, Content-Length and Connection are sent upstream, so other client headers
			// do not reach the server through this proxy.
			server.getOutputStream().write((requestLine[0] + " " + target.getFile() + " HTTP/1.1\r\nHost: " + target.getAuthority()
					+ "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes());
			server.getOutputStream().write(body);
			// The count rises once the request is written, before the answer is read.
			forwarded.incrementAndGet();
			InputStream answer = server.getInputStream();
			byte[] buf = new byte[4096];
			for (int n = answer.read(buf); n != -1; n = answer.read(buf)) out.write(buf, 0, n);
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// The head is read one byte at a time so that no body bytes are consumed past the blank
		// line ending the head. A stream that ends first raises IOException.
		while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b == -1) throw new IOException("closed");
			head.write(b);
		}
		return head.toString("US-ASCII");
	}
}
