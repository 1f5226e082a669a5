/*
 * A test HTTP server on a background daemon thread. For each connection it stores the request line
 * in lines, skips the headers up to the blank line, and sends the fixed body in a 200 response
 * that closes the connection. Tests read lines to see what the app requested and call close() to
 * stop the thread.
 */
package com.dormeno.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A tiny HTTP server on 127.0.0.1 that records each request line and answers with one body. */
class RequestRecorder implements AutoCloseable {
	/**
	 * A copy-on-write list, because the server thread appends while the test thread reads.
	 */
	final List<String> lines = new CopyOnWriteArrayList<String>();
	private final ServerSocket socket;

	RequestRecorder(final String body) throws Exception {
		// Port 0 lets the system choose a free port, which port() reports.
		this(body, 0);
	}

	/** On the given port, e.g. the stand-in server's once it has stopped. */
	RequestRecorder(final String body, int port) throws Exception {
		socket = new ServerSocket(port);
		Thread thread = new Thread() {
			public void run() {
				while (true) {
					try (Socket s = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						lines.add(in.readLine());
						// Reads headers up to the blank line; a request body is never read.
						while (!in.readLine().isEmpty()) {
						}
						byte[] bytes = body.getBytes("UTF-8");
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
						out.write(bytes);
						out.flush();
					} catch (Exception e) {
						// accept() fails once close() has closed the socket, and that is the
						// thread's only exit; any other failure only drops that connection.
						if (socket.isClosed()) {
							return;
						}
					}
				}
			}
		};
		// As a daemon, a recorder that was never closed does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	public void close() throws Exception {
		socket.close();
	}
}
