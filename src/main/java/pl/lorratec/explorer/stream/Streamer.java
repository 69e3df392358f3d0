/*
 * Serves one media stream to a local player over HTTP. setStreamSrc swaps in the source and its
 * length under the lock. The accept thread started by getInstance handles one connection at a time
 * in serve, which reads the request line, skips the headers, answers with the stream's type and
 * remaining length, and then copies bytes until the source ends. While copying it counts down
 * remaining, but only while that source is still the current one.
 */
package pl.lorratec.explorer.stream;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP/1.0 server on 127.0.0.1:7777 that hands the one current stream to a media player. Requests
 * are served one at a time; a later request gets what is left of the stream.
 */
public class Streamer implements Runnable {
	public static final int PORT = 7777;
	private static Streamer instance;
	private ServerSocket server;
	private InputStream src;
	private long remaining;

	public static boolean isStreamMedia(String fileName) {
		String mime = getMime(fileName);
		return mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"));
	}

	private static String getMime(String name) {
		// With no dot, lastIndexOf gives -1, so the whole name, lowercased, is looked up as the
		// extension.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	public static synchronized Streamer getInstance() {
		if (instance == null) {
			instance = new Streamer();
			try {
				instance.server = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
				Thread t = new Thread(instance, "Streamer");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	public synchronized void setStreamSrc(InputStream src, long length) {
		if (this.src != null) {
			try {
				this.src.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.src = src;
		remaining = length;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket s = server.accept();
				try {
					serve(s);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void serve(Socket s) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String request = r.readLine();
		String line;
		while ((line = r.readLine()) != null && line.length() > 0)
			;
		if (request == null)
			return;
		InputStream in;
		long length;
		synchronized (this) {
			in = src;
			length = remaining;
		}
		OutputStream out = s.getOutputStream();
		if (in == null) {
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
			return;
		}
		// Drops the protocol so the path's extension decides the type: "GET /a.mp4 HTTP/1.1"
		// becomes "GET /a.mp4" and gives "mp4".
		String mime = getMime(request.replaceFirst(" HTTP/\\S+$", ""));
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime)
				+ "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		// A HEAD or other non-GET request gets the headers only.
		if (!request.startsWith("GET "))
			return;
		byte[] buf = new byte[32768];
		int len;
		while ((len = in.read(buf)) > 0) {
			synchronized (this) {
				// Counts only while this source is still the current one, so bytes read from a
				// replaced stream don't reduce the new stream's length.
				if (in == src)
					remaining -= len;
			}
			out.write(buf, 0, len);
		}
	}
}
