// Stand-in for the unserved ftp4j library: an FTP/FTPS client that hands the work on to commons-net.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

/**
 * Thread-safe: every command runs under one lock, except abortCurrentDataTransfer, which only
 * closes the open data connection. A stream from retrieveInputStream / retrieveOutputStream keeps
 * the transfer pending until it is closed.
 */
public class FTPClient {
	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPS = 1;
	public static final int SECURITY_FTPES = 2;

	private final Object lock = new Object();
	private final List<FTPCommunicationListener> listeners = new CopyOnWriteArrayList<FTPCommunicationListener>();
	private volatile org.apache.commons.net.ftp.FTPClient client;
	private volatile Socket dataSocket;
	private volatile boolean aborted, pending;
	private int security = SECURITY_FTP;
	/**
	 * Starts false here, while ftp4j clients start in passive mode.
	 */
	private boolean passive;
	private Timer noopTimer;

	private final ProtocolCommandListener log = new ProtocolCommandListener() {
		public void protocolCommandSent(ProtocolCommandEvent event) {
			fire(event.getMessage(), true);
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			fire(event.getMessage(), false);
		}
	};

	private void fire(String message, boolean sent) {
		for (String line : message.trim().split("\r?\n")) {
			for (FTPCommunicationListener l : listeners) {
				if (sent)
					l.sent(line.trim());
				else
					l.received(line.trim());
			}
		}
	}

	public void addCommunicationListener(FTPCommunicationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Takes effect at the next connect: SECURITY_FTPS is implicit TLS, SECURITY_FTPES is AUTH TLS.
	 */
	public void setSecurity(int security) {
		// Neither an unknown value nor a call while connected is rejected here, though ftp4j
		// throws for both.
		this.security = security;
	}

	private org.apache.commons.net.ftp.FTPClient newClient() {
		if (security == SECURITY_FTP) {
			return new org.apache.commons.net.ftp.FTPClient() {
				@Override
				protected Socket _openDataConnection_(String command, String arg) throws IOException {
					return dataSocket = super._openDataConnection_(command, arg);
				}
			};
		}
		return new FTPSClient(security == SECURITY_FTPS) {
			@Override
			protected Socket _openDataConnection_(String command, String arg) throws IOException {
				return dataSocket = super._openDataConnection_(command, arg);
			}
		};
	}

	private org.apache.commons.net.ftp.FTPClient client() {
		if (!isConnected())
			throw new IllegalStateException("Client not connected");
		return client;
	}

	private FTPException failure() {
		return new FTPException(client.getReplyCode(), client.getReplyString().trim());
	}

	private void checkTransfer(boolean ok) throws FTPException, FTPDataTransferException {
		if (!ok) {
			int code = client.getReplyCode();
			if (code == FTPReply.CANNOT_OPEN_DATA_CONNECTION || code == FTPReply.TRANSFER_ABORTED)
				throw new FTPDataTransferException(client.getReplyString().trim());
			throw failure();
		}
	}

	public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			// Any earlier client is replaced here rather than refused, whereas ftp4j throws
			// IllegalStateException when already connected.
			client = newClient();
			client.setControlEncoding("UTF-8");
			client.addProtocolCommandListener(log);
			try {
				client.connect(host, port);
			} catch (MalformedServerReplyException e) {
				throw new FTPIllegalReplyException(e.getMessage());
			}
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				FTPException e = failure();
				client.disconnect();
				throw e;
			}
			setPassive(passive);
			return client.getReplyStrings();
		}
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (client != null) {
			if (passive)
				client.enterLocalPassiveMode();
			else
				client.enterLocalActiveMode();
		}
	}

	public void login(String user, String pass) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			org.apache.commons.net.ftp.FTPClient c = client();
			if (!c.login(user, pass))
				throw failure();
			// Every transfer is binary here, while ftp4j by default (TYPE_AUTO) picks text or
			// binary by file extension.
			c.setFileType(FTP.BINARY_FILE_TYPE);
			if (c instanceof FTPSClient) {
				((FTPSClient) c).execPBSZ(0);
				((FTPSClient) c).execPROT("P");
			}
		}
	}

	/**
	 * Sends NOOP every ms milliseconds while connected and no transfer is pending; 0 stops it.
	 */
	public void setAutoNoopTimeout(long ms) {
		synchronized (lock) {
			stopNoop();
			if (ms > 0) {
				noopTimer = new Timer("FTP NOOP", true);
				noopTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (lock) {
							if (!pending && isConnected()) {
								try {
									client.sendNoOp();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, ms, ms);
			}
		}
	}

	private void stopNoop() {
		if (noopTimer != null) {
			noopTimer.cancel();
			noopTimer = null;
		}
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			if (!client().changeWorkingDirectory(path))
				throw failure();
		}
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			String dir = client().printWorkingDirectory();
			if (dir == null)
				throw failure();
			return dir;
		}
	}

	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		return list(null);
	}

	/**
	 * LIST of path (the current directory when null), without "." and "..".
	 */
	public FTPFile[] list(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		synchronized (lock) {
			org.apache.commons.net.ftp.FTPClient c = client();
			org.apache.commons.net.ftp.FTPFile[] files;
			aborted = false;
			dataSocket = null;
			try {
				files = c.listFiles(path);
			} catch (ParserInitializationException e) {
				throw new FTPListParseException(e.getMessage());
			} catch (IOException e) {
				if (!aborted)
					throw e;
				// The data connection was closed by an abort: read the transfer's final reply.
				if (dataSocket != null)
					c.completePendingCommand();
				throw new FTPAbortedException(e.getMessage());
			} finally {
				dataSocket = null;
			}
			checkTransfer(FTPReply.isPositiveCompletion(c.getReplyCode()));
			ArrayList<FTPFile> list = new ArrayList<FTPFile>();
			for (org.apache.commons.net.ftp.FTPFile f : files) {
				if (f.getName().equals(".") || f.getName().equals(".."))
					continue;
				FTPFile e = new FTPFile();
				e.setName(f.getName());
				e.setSize(f.getSize());
				e.setModifiedDate(f.getTimestamp() == null ? new Date(0) : f.getTimestamp().getTime());
				e.setType(f.isDirectory() ? FTPFile.TYPE_DIRECTORY : f.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE);
				list.add(e);
			}
			return list.toArray(new FTPFile[list.size()]);
		}
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public boolean hasPendingTransfer() {
		return pending;
	}

	/**
	 * Does not wait for the lock: closes the data connection, so the running transfer fails as
	 * aborted. ABOR is not sent, as the control connection belongs to the transferring thread.
	 */
	public void abortCurrentDataTransfer(boolean sendAbor) throws IOException {
		aborted = true;
		Socket s = dataSocket;
		if (s != null)
			s.close();
	}

	public void disconnect(boolean sendQuit) throws IllegalStateException, IOException {
		abortCurrentDataTransfer(false);
		synchronized (lock) {
			stopNoop();
			org.apache.commons.net.ftp.FTPClient c = client();
			try {
				if (sendQuit)
					c.logout();
			} finally {
				c.disconnect();
			}
		}
	}

	/**
	 * RETR in binary mode; closing the stream ends the transfer.
	 */
	public InputStream retrieveInputStream(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException {
		synchronized (lock) {
			InputStream in = client().retrieveFileStream(path);
			checkTransfer(in != null);
			pending = true;
			return new FilterInputStream(in) {
				private boolean closed;

				@Override
				public void close() throws IOException {
					if (!closed) {
						closed = true;
						super.close();
						completeTransfer(false);
					}
				}
			};
		}
	}

	/**
	 * STOR in binary mode; closing the stream ends the transfer and fails if the server rejects it.
	 */
	public OutputStream retrieveOutputStream(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException {
		synchronized (lock) {
			OutputStream out = client().storeFileStream(path);
			checkTransfer(out != null);
			pending = true;
			return new FilterOutputStream(out) {
				private boolean closed;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					if (!closed) {
						closed = true;
						super.close();
						completeTransfer(true);
					}
				}
			};
		}
	}

	private void completeTransfer(boolean check) throws IOException {
		synchronized (lock) {
			try {
				if (!client.completePendingCommand() && check)
					throw new IOException(client.getReplyString().trim());
			} finally {
				pending = false;
				dataSocket = null;
			}
		}
	}

	/**
	 * Looks the name up in a LIST of its parent directory (servers without MLST).
	 */
	public boolean fileExists(String path) throws IllegalStateException, IOException {
		int slash = path.lastIndexOf('/');
		String parent = slash < 0 ? null : slash == 0 ? "/" : path.substring(0, slash);
		String name = path.substring(slash + 1);
		synchronized (lock) {
			for (org.apache.commons.net.ftp.FTPFile f : client().listFiles(parent)) {
				if (name.equals(f.getName()))
					return true;
			}
		}
		return false;
	}

	public Date modifiedDate(String path) throws IllegalStateException, IOException, FTPException {
		synchronized (lock) {
			Calendar c = client().mdtmCalendar(path);
			if (c == null)
				throw failure();
			return c.getTime();
		}
	}

	public long fileSize(String path) throws IllegalStateException, IOException, FTPException {
		synchronized (lock) {
			String size = client().getSize(path);
			if (size == null)
				throw failure();
			return Long.parseLong(size.trim());
		}
	}

	public void createDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			if (!client().makeDirectory(path))
				throw failure();
		}
	}

	public void rename(String from, String to) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			if (!client().rename(from, to))
				throw failure();
		}
	}

	public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			if (!client().deleteFile(path))
				throw failure();
		}
	}

	public void deleteDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		synchronized (lock) {
			if (!client().removeDirectory(path))
				throw failure();
		}
	}

	/**
	 * Stores the local file under its own name in the current remote directory.
	 */
	public void upload(File file) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException {
		synchronized (lock) {
			InputStream in = new FileInputStream(file);
			try {
				checkTransfer(client().storeFile(file.getName(), in));
			} finally {
				in.close();
			}
		}
	}
}
