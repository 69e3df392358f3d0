/*
 * Singleton wrapping one interactive shell process: commands go in as bytes on stdin, and output
 * comes back through stdout and stderr readers. su swaps the plain shell for a root shell, after
 * which every later call talks to the new process. All public methods are synchronized on the
 * instance, so commands and reads from different threads do not interleave.
 */
package pl.lorratec.explorer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Console {

	private Console() throws IOException {
		console = Runtime.getRuntime().exec("/system/bin/sh");
		stdout = new InputStreamReader(console.getInputStream());
		stderr = new InputStreamReader(console.getErrorStream());
		stdin = console.getOutputStream();
		su = false;
	}

	/**
	 * On first call starts the shell; an IOException from starting it becomes an ExplorerException
	 * carrying a string resource id.
	 */
	public static synchronized Console getInstance() throws Explorer.ExplorerException {
		if (instance == null) {
			try {
				instance = new Console();
			} catch (IOException e) {
				throw new Explorer.ExplorerException(R.string.Unable_to_execute_shell_command);
			}
		}
		return instance;
	}

	// Replaces the plain shell with a root shell
	public synchronized boolean su() throws Explorer.ExplorerException {
		// Once root, later calls return true at once without starting another process.
		if (!su) {
			try {
				// The root process is started before the old shell is closed, so if exec fails the
				// plain shell stays usable.
				Process p = Runtime.getRuntime().exec(new String[] { "su", "-c", "/system/bin/sh" });
				stdout.close();
				stderr.close();
				stdin.close();
				console.destroy();
				console = p;
				stdout = new InputStreamReader(console.getInputStream());
				stderr = new InputStreamReader(console.getErrorStream());
				stdin = console.getOutputStream();
				su = true;
			} catch (IOException e) {
				throw new Explorer.ExplorerException(R.string.No_root_access_available);
			}
		}
		return su;
	}

	public synchronized void execute(String cmd) throws IOException {
		// The text is written as-is with no newline added, so the caller must include the line
		// terminator for the shell to run it.
		stdin.write(cmd.getBytes());
		stdin.flush();
		try {
			// The 100 ms pause after flushing gives the shell time to answer before the caller
			// reads.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}

	public synchronized void write(char c) throws IOException {
		stdin.write(c);
		stdin.flush();
	}

	public synchronized void clearStdout() {
		try {
			if (stdout.ready()) {
				// Pending output is discarded by reading it in 100-char chunks.
				read(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearStderr() {
		try {
			if (stderr.ready()) {
				readStdErr(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized String read(int bufferSize) throws IOException {
		char[] buffer = new char[bufferSize];
		int read;
		StringBuilder sb = new StringBuilder();
		do {
			// The first read blocks until at least one char arrives; later rounds run only while
			// more is ready.
			read = stdout.read(buffer);
			// End of stream means the shell has exited, reported as an IOException.
			if (read == -1)
				throw new IOException("No root");
			try {
				// The short sleep lets further output arrive so ready() stays true across chunks
				// of one reply.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			sb.append(buffer, 0, read);
		} while (stdout.ready());
		return sb.toString();
	}

	public synchronized String readNoBlock(int bufferSize) throws IOException {
		char[] buffer = new char[bufferSize];
		int read;
		StringBuilder sb = new StringBuilder();
		// Unlike read, returns an empty string at once if nothing is waiting.
		while (stdout.ready()) {
			read = stdout.read(buffer);
			if (read == -1)
				throw new IOException("No root");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			sb.append(buffer, 0, read);
		}
		return sb.toString();
	}

	public synchronized String readStdErr(int buf) throws IOException {
		char[] buffer = new char[buf];
		int read;
		StringBuilder sb = new StringBuilder();
		do {
			read = stderr.read(buffer);
			if (read == -1)
				throw new IOException("No root");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			sb.append(buffer, 0, read);
		} while (stderr.ready());
		return sb.toString();
	}

	private static Console instance;
	private static Process console;
	private static InputStreamReader stderr, stdout;
	private static OutputStream stdin;
	private boolean su;

	
}
