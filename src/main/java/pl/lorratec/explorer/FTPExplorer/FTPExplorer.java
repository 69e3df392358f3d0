/*
 * Browses and edits a remote FTP server through the ftp4j FTPClient, as one kind of Explorer.
 * connect works on a background thread. It records the server details, gets the password (by
 * prompting, or by decrypting it through GlobalSecurity with blocking prompts), connects, logs in
 * and moves to the start path, then reports through the ConnectionListener. Each listing runs on a
 * BrowseThread, which reconnects when needed, changes directory, lists, filters hidden entries and
 * hands CBFtpFile items to browseListener. currentDir is the shared state: only connect and a
 * completed listing set it, and paths, rename, paste and moving up a level all build on it.
 */
package pl.lorratec.explorer.FTPExplorer;

import android.content.res.Resources;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPCommunicationListener;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.IOException;
import java.util.ArrayList;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.util.Utils;

public class FTPExplorer extends Explorer {

    /**
     * These mirror FTPClient's security modes and are passed as the security argument that connect
     * hands to setSecurity.
     */
    public static final int FTPS = FTPClient.SECURITY_FTPS;
    public static final int FTPES = FTPClient.SECURITY_FTPES;
    public static final int FTP = FTPClient.SECURITY_FTP;
    /**
     * Holds the server name up to its first dot. short_name, user@host_name, prefixes
     * getAbsolutePath and is stripped again by browseTo.
     */
    String host_name;
    String short_name;
    String path;
    String server;
    int port;
    String user;
    String pass;
    /**
     * Absolute working directory as the server reported it after connect or after the last
     * completed listing.
     */
    protected String currentDir;

    /**
     * One client serves every operation. It is also the monitor that the password prompts wait and
     * notify on.
     */
    FTPClient ftp = new FTPClient();

    // Logs the protocol conversation with the password masked
    private FTPCommunicationListener protocolListener = new FTPCommunicationListener() {
	@Override
	public void sent(String statement) {
	    // The password is replaced by one star per character after "PASS ", so "PASS abc" is
	    // logged as "PASS ***".
	    if (statement.startsWith("PASS")) {
		StringBuilder b = new StringBuilder();
		b.append("PASS ");
		for (int i = 5; i < statement.length(); i++) {
		    b.append("*");
		}
		statement = b.toString();
	    }
	    Log.d("Explorer", "Client: " + statement);
	}

	@Override
	public void received(String statement) {
	    Log.d("Explorer", "Server: " + statement);
	}
    };

    public FTPExplorer(int startPanel, int listItemResId, BrowseListener browseListener, OnCloseListener onCloseListener) {
	super(startPanel, listItemResId, browseListener, onCloseListener);
	// Registered here, so every command and reply of this client's session is logged.
	ftp.addCommunicationListener(protocolListener);
	iconResId = R.drawable.ftp;
    }

    public void connect(final String server, final int port, final int security, final String user, final String pass, final String path,
	    final ConnectionListener connListener) {

	// The network calls and password waits block, so the whole sequence runs off the caller's
	// thread, and the outcome arrives only through connListener.
	new Thread() {

	    public void run() {
		Resources r = SolidExplorerApplication.getAppContext().getResources();
		try {

		    browseListener.browseStarted(FTPExplorer.this);
		    FTPExplorer.this.server = server;
		    // For example, server "srv.lan" with user "bob" gives host_name "srv" and short_name
		    // "bob@srv"; a server without a dot is used whole.
		    int dotIndex = server.indexOf(".");
		    host_name = dotIndex < 0 ? server : server.substring(0, dotIndex);
		    short_name = user + "@" + host_name;
		    FTPExplorer.this.port = port;
		    FTPExplorer.this.user = user;
		    // With no stored password, this thread waits on the ftp monitor until the prompt's
		    // receiver notifies. If the user cancels, the field keeps its old value and login
		    // still goes ahead.
		    if (pass == null) {
			browseListener.requestInput("Enter the password", new BrowseListener.ResultReceiver() {

			    @Override
			    public void result(boolean success, String input) {
				if (success) {
				    FTPExplorer.this.pass = input;
				}
				synchronized (ftp) {
				    ftp.notify();
				}
			    }

			});
			synchronized (ftp) {
			    ftp.wait();
			}
		    } else {
			// Anonymous logins and empty passwords are used as given. Any other stored password is
			// decrypted by GlobalSecurity, which may call back getPassword or createPassword to
			// obtain the global password.
			if (!user.equalsIgnoreCase("anonymous") && pass.length() > 0) {
			    GlobalSecurity gs = GlobalSecurity.getInstance();
			    FTPExplorer.this.pass = gs.decrypt(pass, new GlobalSecurity.GlobalSecurityInterface() {

				// This field shadows the outer pass parameter; it receives the text typed into the
				// prompt.
				String pass;

				@Override
				public String getPassword() {
				    // The monitor is held while the prompt is requested. wait releases it, so the
				    // receiver's synchronized block can store the input and notify. The input is
				    // stored whether or not success is reported.
				    synchronized (ftp) {
					browseListener.requestInput("Enter the global password", new BrowseListener.ResultReceiver() {

					    @Override
					    public void result(boolean success, String input) {
						synchronized (ftp) {
						    pass = input;
						    ftp.notify();
						}
					    }

					});
					try {
					    ftp.wait();
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
				    }
				    return this.pass;
				}

				@Override
				public String createPassword() {
				    // Same wait and notify handshake as getPassword, used when GlobalSecurity
				    // needs a new global password to be set.
				    synchronized (ftp) {
					browseListener.requestInput("Enter the new global password", new BrowseListener.ResultReceiver() {

					    @Override
					    public void result(boolean success, String input) {
						synchronized (ftp) {
						    pass = input;
						    ftp.notify();
						}
					    }

					});
					try {
					    ftp.wait();
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
				    }
				    return this.pass;
				}

			    });
			} else {
			    FTPExplorer.this.pass = pass;
			}
		    }
		    FTPExplorer.this.path = path;
		    // Checked before any network activity. Zero or a negative port throws IOException and
		    // is reported as unable to connect.
		    if (port < 1) {
			throw new IOException("Invalid port number: " + port);
		    }
		    // ftp4j accepts the security mode only while the client is not yet connected, so it is
		    // set before connect.
		    ftp.setSecurity(security);
		    ftp.connect(server, port);
		    ftp.setPassive(true);
		    ftp.login(user, FTPExplorer.this.pass);
		    // ftp4j sends NOOP after 60000 ms (60 s) of inactivity, keeping the idle control
		    // connection open.
		    ftp.setAutoNoopTimeout(60000);
		    if (path != null && !path.equals("")) {
			ftp.changeDirectory(path);
		    }
		    // The directory is taken from the server, so it is absolute even when path was
		    // relative or empty.
		    currentDir = ftp.currentDirectory();
		    if (stateListener != null) {
			// reconnect reports the same state value.
			stateListener.stateChanged(FTPExplorer.this, 1);
		    }
		    connListener.connectionSuccess(FTPExplorer.this);
		} catch (IOException e1) {
		    e1.printStackTrace();
		    connListener.connectionFailed(FTPExplorer.this, r.getString(R.string.Unable_to_connect_to).replace("%", server));
		} catch (IllegalStateException e1) {
		    connListener.connectionFailed(FTPExplorer.this, r.getString(R.string.Unable_to_connect_to).replace("%", server));
		    e1.printStackTrace();
		} catch (FTPIllegalReplyException e1) {
		    connListener.connectionFailed(FTPExplorer.this, r.getString(R.string.Unable_to_connect_to).replace("%", server));
		    e1.printStackTrace();
		} catch (FTPException e1) {

		    // The server's reply text is appended. For example, "Unable to connect to %" becomes
		    // the message with % replaced by the server, followed by the Message label and the
		    // reply.
		    String message = r.getString(R.string.Message) + ": " + e1.getMessage();
		    connListener.connectionFailed(FTPExplorer.this,
			    r.getString(R.string.Unable_to_connect_to).replace("%", server) + message);

		} catch (GlobalSecurity.InvalidPasswordException e) {
		    connListener.connectionFailed(FTPExplorer.this, r.getString(R.string.Invalid_global_password));
		    e.printStackTrace();
		} catch (InterruptedException e) {
		    connListener.connectionFailed(FTPExplorer.this, r.getString(R.string.Unable_to_connect_to).replace("%", server));
		    e.printStackTrace();
		}

	    };

	}.start();
    };

    /**
     * Reuses the stored server, port, user and password and returns to currentDir. BrowseThread
     * calls it when the connection has dropped, and failures propagate to that caller.
     */
    public void reconnect() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
	ftp.connect(server, port);
	ftp.setPassive(true);
	ftp.login(user, pass);
	ftp.changeDirectory(currentDir);
	if (stateListener != null) {
	    stateListener.stateChanged(FTPExplorer.this, 1);
	}
    }

    public String getServer() {
	return server;
    }

    public String getUser() {
	return user;
    }

    public int getPort() {
	return port;
    }

    public boolean isConnected() {
	return ftp.isConnected();
    }

    @Override
    public void browseTo(String dir) {
	// Strips the "user@host" prefix: "/user@files/pub/a" becomes "/pub/a", and "user@files" or the
	// path bar's "/user@files" becomes "/".
	browse(dir.equals(short_name) || dir.equals("/" + short_name) ? "/" : dir.substring(dir.indexOf(short_name) + short_name.length()));
    }

    @Override
    public void browseTo(int pos) {
	// CURRENT_DIR lists currentDir again.
	if (pos == CURRENT_DIR) {
	    browse(currentDir);
	    return;
	}
	CBItem f = adapter.getItem(pos);
	// Only the item's name is passed, so the server resolves it relative to its working directory,
	// which matches currentDir after a listing.
	browse(f.getName());
    }

    private Thread browseThread;

    @Override
    public void rebrowse() {
    }

    /**
     * If a listing is already running, it is interrupted and its data transfer aborted, and no new
     * thread is started for dir in that call. The result is always false.
     */
    private boolean browse(final String dir) {
	if (browseThread != null && browseThread.isAlive()) {
	    browseThread.interrupt();
	    try {
		ftp.abortCurrentDataTransfer(true);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else {
	    browseThread = new BrowseThread(dir);
	    browseThread.start();
	}
	return false;
    }

    @Override
    public boolean upOneLevel() {
	// For example, "/pub/a" gives slash index 4 and so "/pub". "/pub" gives index 0, raised to 1,
	// which yields "/". At root nothing is browsed and false is returned.
	if (!currentDir.equals("/")) {
	    int slashIndex = currentDir.lastIndexOf("/");
	    if (slashIndex == 0) {
		slashIndex = 1;
	    }
	    String newDir = currentDir.substring(0, slashIndex);
	    browse(newDir);
	    return true;
	}
	return false;
    }

    @Override
    public void openFile(int pos, FileOpener fileOpener) {
	CBItem f = adapter.getItem(pos);
	fileOpener.openFile(f);
    }

    @Override
    public void delete(int[] ids) {
	// Nothing is started while a transfer is pending. The array's runtime type is CBFtpFile, so
	// adapter items stored in it must be CBFtpFile.
	if (!ftp.hasPendingTransfer()) {
	    CBItem[] files = new CBFtpFile[ids.length];
	    for (int i = 0; i < ids.length; i++) {
		files[i] = adapter.getItem(ids[i]);
	    }
	    currentWork.start(new DeleteThread(files));
	}
    }

    @Override
    public void paste(int id) {
	pasteDelayed(id, 0);
    }

    @Override
    public void pasteDelayed(int id, int delay) {

	if (!ftp.hasPendingTransfer() && cb.hasData()) {
	    String dstFile;
	    // CURRENT_DIR pastes into currentDir itself. Any other id pastes into the child at that
	    // position, for example "/pub" + "/" + "docs".
	    if (id == CURRENT_DIR) {
		dstFile = currentDir;
	    } else {
		dstFile = currentDir + "/" + adapter.getItem(id).getName();
	    }
	    CBFtpFile dst = new CBFtpFile(dstFile, this);
	    if (cb.getAction() == ClipBoard.COPY) {
		currentWork.start(new CopyThread(cb.getData(), dst, delay));
	    } else if (cb.getAction() == ClipBoard.CUT) {
		currentWork.start(new MoveThread(cb.getData(), dst, delay));
	    }
	    // The clipboard is cleared once the work has started, so the same data cannot be pasted a
	    // second time.
	    cb.setData(null);
	}

    }

    @Override
    public boolean rename(int id, String newName) throws ExplorerException {
	CBItem src = adapter.getItem(id);
	// The new name is joined to currentDir, so the item stays in the same directory.
	return src.renameTo(currentDir + "/" + newName);
    }

    @Override
    public void delete(int id) {
	if (!ftp.hasPendingTransfer()) {
	    CBItem src = adapter.getItem(id);
	    currentWork.start(new DeleteThread(new CBItem[] { src }));
	}
    }

    @Override
    public boolean isDirectory(int id) {
	CBItem src = adapter.getItem(id);
	return src.isDirectory();
    }

    @Override
    public String getDirName() {
	// For example, "/pub/a" gives "a", and "/" gives an empty string.
	return currentDir.substring(currentDir.lastIndexOf("/") + 1);
    }

    @Override
    public String getAbsolutePath() {
	// For example, "bob@srv" + "/pub" gives "bob@srv/pub", which browseTo can strip back to
	// "/pub".
	return short_name + currentDir;
    }

    @Override
    public String getCurrentDir() {
	return currentDir;
    }

    @Override
    public String getAbsolutePath(int pos) {
	return getAbsolutePath() + "/" + adapter.getItem(pos).getName();
    }

    @Override
    public String getFileName(int pos) {
	return adapter.getItem(pos).getName();
    }

    @Override
    public CBItem getFileAtPosition(int pos) {
	return adapter.getItem(pos);
    }

    @Override
    public CBItem[] getFilesAtPositions(int[] pos) {
	CBItem[] files = new CBFtpFile[pos.length];
	for (int i = 0; i < pos.length; i++) {
	    files[i] = adapter.getItem(pos[i]);
	}
	return files;
    }

    @Override
    public CBItem getFileInstance(String file, CBItem parent) {
	return new CBFtpFile(file, this, parent);
    }

    @Override
    public void prepareContextMenu(ContextMenu menu, int position) {
	menu.hideRow(R.id.context_menu_extract_row);
	menu.hideRow(R.id.context_menu_encryption_row);
	menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
	menu.toggleItem(R.id.context_menu_archive, false);
	menu.toggleItem(R.id.context_menu_send, false);
	// A negative position stands for a multiple selection, which has no single name to show and no
	// open or send row.
	if (position < 0) {
	    menu.setTitle("Multiple items");
	    menu.hideRow(R.id.context_menu_open_send_row);
	} else {
	    CBFtpFile f = (CBFtpFile) adapter.getItem(position);
	    String name = f.getName();
	    menu.setTitle(name);

	    if (f.isDirectory()) {
		menu.hideRow(R.id.context_menu_open_send_row);
	    }
	}
    }

    public void disconnect() {
    };

    @Override
    protected void onClose() {
	try {
	    // disconnect(true) first sends QUIT to the server. Errors are only logged, so the
	    // references are still released afterwards.
	    ftp.disconnect(true);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	adapter = null;
	browseListener = null;
	stateListener = null;

    }

    @Override
    public boolean bookmarkEquals(Bookmark b) {
	if (b instanceof FTPBookmark) {
	    FTPBookmark fb = (FTPBookmark) b;
	    // A bookmark matches on server, user and port only; the security mode and path are not
	    // compared.
	    return fb.getServer().equals(server) && fb.getUsr().equals(user) && fb.getPort() == port;
	}
	return false;
    };

    @Override
    public boolean equals(Object o) {
	// Two explorers are equal when they share server, user and port, the same key bookmarkEquals
	// uses.
	if (o != this) {
	    if (o instanceof FTPExplorer) {
		FTPExplorer e = (FTPExplorer) o;
		return e.server.equals(server) && e.user.equals(user) && e.port == port;
	    }
	    return false;
	}
	return true;
    }

    @Override
    protected void copyFile(CBItem src, CBItem dst, ProgressListener listener) throws ExplorerException, IOException, InterruptedException {
	if ((src instanceof CBFtpFile) && (dst instanceof CBFtpFile)) {
	    // FTP to FTP copies go through a local temporary file
	    totalLength += src.length();
	    // The temporary file takes dst's name under TMP_DIR, and its parent directories are
	    // created before the first copy.
	    CBFile temp = new CBFile(TMP_DIR, dst.getName());
	    temp.getParentFile().mkdirs();
	    super.copyFile(src, temp, listener);
	    super.copyFile(temp, dst, listener);
	    temp.delete();

	} else {
	    super.copyFile(src, dst, listener);
	}

    };

    @Override
    public boolean isFast() {
	return false;
    }

    @Override
    public ExplorerFileInfo getFileInfo(int index) {
	ExplorerFileInfo i = new ExplorerFileInfo();
	CBItem f = adapter.getItem(index);
	i.primaryInfo.put("Location", f.getParent());
	i.primaryInfo.put("Type", Utils.getExtension(f));
	i.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));
	// Only files get a size. For directories the Size entry is present with a null value.
	if (f.isFile()) {
	    i.size = f.length();
	    i.primaryInfo.put("Size", Utils.getSize(f.length()));
	} else {
	    i.primaryInfo.put("Size", null);
	}
	i.canRead = f.canRead();
	i.canWrite = f.canWrite();
	i.isHidden = f.isHidden();
	return i;
    }

    @Override
    public ExplorerFileInfo getFilesInfo(int[] indices) {
	ExplorerFileInfo i = new ExplorerFileInfo();
	// Only the first selected item is examined, and only its location is reported.
	CBItem f = adapter.getItem(indices[0]);
	i.primaryInfo.put("Location", f.getParent());
	return i;
    }

    @Override
    public CBItem getCurrentDirObj() {
	return null;
    }

    /**
     * Runs one listing of dir and reports the outcome through browseListener.
     */
    public class BrowseThread extends Thread {

	private String dir;

	public BrowseThread(String d) {
	    dir = d;
	}

	@Override
	public void run() {
	    browseListener.browseStarted(FTPExplorer.this);
	    Log.d("Explorer", "Browse started");
	    try {

		// The control connection may have dropped since the last operation, so it is restored
		// before listing.
		if (!ftp.isConnected()) {
		    reconnect();
		}
		ftp.changeDirectory(dir);
		FTPFile[] files = ftp.list();
		// Thread.interrupted also clears the flag. On interrupt, the server's directory is moved
		// back to currentDir so later relative names still resolve.
		if (Thread.interrupted()) {
		    Log.d("Explorer", "Interrupted");
		    browseListener.browseInterrupted(FTPExplorer.this);
		    ftp.changeDirectory(currentDir);
		} else if (files != null) {
		    // currentDir advances only here, after a complete listing.
		    currentDir = ftp.currentDirectory();

		    ArrayList<CBItem> l = new ArrayList<CBItem>();
		    boolean showHidden = preferences.getBoolean("show_hidden_files", false);
		    for (FTPFile f : files) {
			if (showHidden) {
			    l.add(new CBFtpFile(f, currentDir, FTPExplorer.this));
			} else {
			    // hiddenFileFilter judges each entry by its name alone.
			    if (hiddenFileFilter.accept(f.getName())) {
				l.add(new CBFtpFile(f, currentDir, FTPExplorer.this));
			    }
			}

		    }
		    browseListener.browseComplete(FTPExplorer.this, l);
		} else {
		    Log.d("Explorer", "files == null");
		}
	    } catch (IOException e) {
		e.printStackTrace();
		handleException(e);
	    } catch (IllegalStateException e) {
		e.printStackTrace();
		handleException(e);
	    } catch (FTPIllegalReplyException e) {
		e.printStackTrace();
		handleException(e);
	    } catch (FTPException e) {
		e.printStackTrace();
		handleException(e);
	    } catch (FTPDataTransferException e) {
		handleException(e);
		e.printStackTrace();
	    } catch (FTPAbortedException e) {
		handleException(e);
		e.printStackTrace();
	    } catch (FTPListParseException e) {
		handleException(e);
		e.printStackTrace();
	    }

	}

	/**
	 * Reports the browse as interrupted and then failed with the exception's message, then moves
	 * the server back to currentDir, logging any error from that step.
	 */
	private void handleException(Exception e) {
	    browseListener.browseInterrupted(FTPExplorer.this);
	    browseListener.browseFailed(FTPExplorer.this, e.getMessage());
	    try {
		ftp.changeDirectory(currentDir);
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	}
    }

    @Override
    public boolean instanceEquals(Explorer e) {
	// Compares only the type, unlike equals, which also compares server, user and port.
	return e instanceof FTPExplorer;
    }
}
