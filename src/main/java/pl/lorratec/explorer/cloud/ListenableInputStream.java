/*
 * Wraps a stream so that after each read that returns data, the byte count is added to a running
 * total and both are passed to the listener. End of stream (-1) and zero-byte reads are not
 * reported. An IOException thrown by the listener comes out of the read call, which ends the
 * transfer.
 */
package pl.lorratec.explorer.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports every successful read to the listener, which may block (pause) or abort the transfer.
 */
public class ListenableInputStream extends FilterInputStream {
	private InputStreamListener listener;
	private long total;

	public ListenableInputStream(InputStream in, InputStreamListener l) {
		super(in);
		listener = l;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			report(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = super.read(b, off, len);
		if (read > 0)
			report(read);
		return read;
	}

	private void report(int read) throws IOException {
		total += read;
		listener.onRead(read, total);
	}

	public interface InputStreamListener {
		public void onRead(int read, long totalRead) throws IOException;
	}
}
