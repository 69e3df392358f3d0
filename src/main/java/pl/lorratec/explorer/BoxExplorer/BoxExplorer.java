/*
 * Presents one Box account as an explorer panel that is browsed from an in-memory tree of
 * BoxnetFile nodes. connect loads the whole folder tree in one service call on its own thread,
 * registers every node in a static path map, and fetches the login into host. Browsing then reads
 * only that tree, on a new thread per request, and reports to the browse listener. Copy, paste,
 * delete and rename run through the inherited worker and BoxnetFile, which call the service and
 * update the tree and map together. root, host and currentDir stay unset until connect and a first
 * browse have completed.
 */
package pl.lorratec.explorer.BoxExplorer;

import com.box.androidlib.BoxSynchronous;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.FileResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.cloud.CloudBookmark;
import pl.lorratec.explorer.cloud.CloudExplorer;
import pl.lorratec.explorer.cloud.ListenableInputStream;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.util.Utils;

public class BoxExplorer extends CloudExplorer {
	/**
	 * The account login, set at the end of connect; getAbsolutePath puts it before node paths and
	 * browseTo(String) strips it off.
	 */
	private String host;
	/**
	 * Shared by every BoxExplorer instance and its threads, and keyed by the session's token and
	 * absolute path, so each account has its own key space. connect fills it, and copy, mkdir,
	 * mkfile, rename, move and delete keep it in step with the node tree.
	 */
	private static Map<String, BoxnetFile> fileMap = Collections.synchronizedMap(new HashMap<String, BoxnetFile>());
	/**
	 * Root folder node, with path "/" and no parent; set by connect.
	 */
	private BoxnetFile root;
	private String token;
	private BoxSynchronous box;
	/**
	 * The directory whose listing last succeeded; Browser sets it only after listFiles returns, so
	 * it is null until the first browse completes.
	 */
	private BoxnetFile currentDir;

	public BoxExplorer(int startPanel, int listItemResId, BrowseListener l, OnCloseListener cl) {
		super(startPanel, listItemResId, l, cl);
		box = BoxSynchronous.getInstance(BoxManager.API_KEY);
		iconResId = R.drawable.box;
	}

	/**
	 * Builds the tree depth-first: each root subfolder with its whole subtree (through
	 * addRecursive), then root's files, each node added both to its parent's children and to
	 * fileMap. Success is reported only after the login call, so host is ready when the caller
	 * starts browsing. An IOException from either call reports failure with the localized message,
	 * its % replaced by the service name.
	 */
	public void connect(String keyToken, final ConnectionListener cl) {
		token = keyToken;
		new Thread() {
			@Override
			public void run() {
				try {
					// Folder id 0 is the root here, the same id getParentId returns for a node
					// without parent.
					AccountTreeResponseParser atrp = box.getAccountTree(token, 0, new String[] { "nozip" });
					BoxFolder bf = atrp.getFolder();
					root = new BoxnetFile(box, bf, null, token);
					addToMap(root);
					BoxnetFile child;
					for (BoxFolder subFolder : bf.getFoldersInFolder()) {
						child = new BoxnetFile(box, subFolder, root, token);
						root.addChild(child);
						addToMap(child);
						addRecursive(child, subFolder);
					}
					for (BoxFile file : bf.getFilesInFolder()) {
						child = new BoxnetFile(box, file, root, token);
						addToMap(child);
						root.addChild(child);
					}
					host = box.getAccountInfo(token).getUser().getLogin();
					cl.connectionSuccess(BoxExplorer.this);
				} catch (IOException e) {
					cl.connectionFailed(
							BoxExplorer.this,
							SolidExplorerApplication.getAppContext().getResources().getString(R.string.Unable_to_connect_to)
									.replace("%", "Box.net"));
				}
			}
		}.start();

	}

	/**
	 * Same walk as connect's loops, for a non-root folder: subfolders first, each recursed into,
	 * then files; recursion depth follows the folder nesting.
	 */
	private void addRecursive(BoxnetFile dir, BoxFolder bf) {
		BoxnetFile child;
		for (BoxFolder subFolder : bf.getFoldersInFolder()) {
			child = new BoxnetFile(box, subFolder, dir, token);
			dir.addChild(child);
			addToMap(child);
			addRecursive(child, subFolder);
		}
		for (BoxFile f : bf.getFilesInFolder()) {
			child = new BoxnetFile(box, f, dir, token);
			addToMap(child);
			dir.addChild(child);
		}
	}

	/**
	 * The key is the token followed by the path, e.g. token "abc" and "//Docs" give "abc//Docs";
	 * null when no node is registered under it.
	 */
	public static BoxnetFile getFileForPath(String token, String path) {
		return fileMap.get(token + path);
	}

	public static void addToMap(BoxnetFile file) {
		fileMap.put(file.getToken() + file.getAbsolutePath(), file);
	}

	public static void removeFromMap(BoxnetFile file) {
		fileMap.remove(file.getToken() + file.getAbsolutePath());
	}

	@Override
	public void browseTo(int filePosition) {
		if (filePosition == HOME) {
			browse(root);
		} else {
			// The adapter is filled from BoxnetFile.listFiles in Browser, so its items are
			// BoxnetFile nodes.
			BoxnetFile f = (BoxnetFile) adapter.getItem(filePosition);
			browse(f);
		}
	}

	/**
	 * directory is a display path that starts with host. The path bar leaves out the root's own
	 * slash, so with host "user", "/user" is the root and "/user/Docs" maps to "//Docs".
	 */
	@Override
	public void browseTo(String directory) {
		if (directory.equals(host) || directory.equals("/" + host)) {
			browse(root);
		} else {
			// The leading "/" is needed because a root child's path is "/" + "/" + name, so the
			// part after host gets one more slash to match the map key.
			browse(getFileForPath(token, "/" + directory.substring(directory.indexOf(host) + host.length())));
		}
	}

	/**
	 * Each call starts its own thread; overlapping browses each assign currentDir, so the last to
	 * finish its listing decides it.
	 */
	private void browse(BoxnetFile file) {
		new Thread(new Browser(file)).start();
	}

	@Override
	public boolean upOneLevel() {
		// At root the parent is null: nothing is browsed and false is returned; true means a
		// browse was started, not that it has finished.
		if (currentDir.getParentFile() != null) {
			browse(currentDir.getParentFile());
			return true;
		} 
		return false;

	}

	@Override
	public void delete(int position) {
		currentWork.start(new DeleteThread(new CBItem[] { adapter.getItem(position) }));
	}

	@Override
	public void delete(int[] positions) {
		// Items are taken from the adapter now, so later changes to the listing don't change which
		// items the DeleteThread removes.
		int len = positions.length;
		CBItem[] toDelete = new CBItem[len];
		for (int i = 0; i < len; i++) {
			toDelete[i] = adapter.getItem(positions[i]);
		}
		currentWork.start(new DeleteThread(toDelete));
	}

	@Override
	public void paste(int position) {
		pasteDelayed(position, 0);
	}

	@Override
	public void pasteDelayed(int position, int milis) {
		// COPY starts a CopyThread and CUT a MoveThread, both aimed at currentDir for CURRENT_DIR
		// or at the item at position. The clipboard is cleared whatever the action, so one paste
		// runs at most once.
		if (cb.hasData()) {
			if (cb.getAction() == ClipBoard.COPY) {
				currentWork.start(new CopyThread(cb.getData(), position == CURRENT_DIR ? currentDir : adapter.getItem(position), milis));
			} else if (cb.getAction() == ClipBoard.CUT) {
				currentWork.start(new MoveThread(cb.getData(), position == CURRENT_DIR ? currentDir : adapter.getItem(position), milis));
			}
			cb.setData(null);
		}
	}

	@Override
	public boolean rename(int position, String newName) throws ExplorerException {
		// The target lies in currentDir, which is the item's own parent, so renameTo takes its
		// rename branch, e.g. "//Docs" + "/" + "b.txt" gives parent "//Docs".
		return adapter.getItem(position).renameTo(currentDir.getAbsolutePath() + "/" + newName);
	}

	@Override
	public boolean isDirectory(int position) {
		return adapter.getItem(position).isDirectory();
	}

	@Override
	public String getDirName() {
		return currentDir.getName();
	}

	@Override
	public String getAbsolutePath() {
		// Display path: the login followed by the node path, e.g. "user" and "/" give "user/".
		return host + currentDir.getAbsolutePath();
	}

	@Override
	public String getAbsolutePath(int position) {
		return adapter.getItem(position).getAbsolutePath();
	}

	/**
	 * Does not reload from the service; the tree stays as connect and the operations left it.
	 */
	@Override
	public void rebrowse() {
	}

	@Override
	protected void onClose() {

	}

	@Override
	public boolean bookmarkEquals(Bookmark b) {
		// BoxManager stores the session token as the bookmark key, so a bookmark matches only the
		// same account's token.
		if (b instanceof CloudBookmark) {
			return token.equals(((CloudBookmark) b).getKey());
		} else {
			return false;
		}

	}

	/**
	 * Listing reads only the in-memory tree built by connect, with no network call.
	 */
	@Override
	public boolean isFast() {
		return true;
	}

	@Override
	public void openFile(int position, FileOpener fo) {
		fo.openFile(adapter.getItem(position));
	}

	@Override
	public String getCurrentDir() {
		return currentDir.getAbsolutePath();
	}

	@Override
	public CBItem getCurrentDirObj() {
		return currentDir;
	}

	@Override
	public boolean instanceEquals(Explorer e) {
		// Matches any BoxExplorer whatever its account, unlike explorerEquals, which also compares
		// tokens.
		return e instanceof BoxExplorer;
	}

	public boolean explorerEquals(Explorer e) {
		if (e instanceof BoxExplorer) {
			return token.equals(((BoxExplorer) e).token);
		} else {
			return false;
		}
	}

	@Override
	public boolean explorerEquals(String token) {
		return this.token.equals(token);
	}

	@Override
	public void prepareContextMenu(ContextMenu menu, int pos) {
		// Extract, encryption and background-bookmark rows and the archive and send items are
		// hidden or disabled for every selection.
		menu.hideRow(R.id.context_menu_extract_row);
		menu.hideRow(R.id.context_menu_encryption_row);
		menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
		menu.toggleItem(R.id.context_menu_archive, false);
		menu.toggleItem(R.id.context_menu_send, false);
		// A negative position means several items are selected; open/send is hidden for those and
		// for a single folder.
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_send_row);
		} else {
			BoxnetFile f = (BoxnetFile) adapter.getItem(pos);
			menu.setTitle(f.getName());
			if (f.isDirectory()) {
				menu.hideRow(R.id.context_menu_open_send_row);
			}
		}
	}

	@Override
	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}

	@Override
	public CBItem getFileInstance(String absPath, CBItem param) {
		// A known path returns its existing node; otherwise a new node without entry (exists()
		// false) whose parent is looked up from the path, filled in later by mkdir, mkfile or a
		// copy.
		BoxnetFile file = getFileForPath(token, absPath);
		if (file == null) {
			file = new BoxnetFile(box, absPath, token);
		}
		return file;
	}

	@Override
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		// Only the first selected item's location is reported, so positions must not be empty.
		CBItem f = adapter.getItem(positions[0]);
		i.primaryInfo.put("Location", f.getParent());
		return i;
	}

	@Override
	public ExplorerFileInfo getFileInfo(int position) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f = adapter.getItem(position);
		i.primaryInfo.put("Location", f.getParent());
		i.primaryInfo.put("Type", Utils.getExtension(f));
		// lastModified is in milliseconds, converted by BoxnetFile from the entry's seconds.
		i.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));
		if (f.isFile()) {
			i.size = f.length();
			i.primaryInfo.put("Size", Utils.getSize(f.length()));
		} else {
			// Folders get a null size and leave i.size at its default.
			i.primaryInfo.put("Size", null);
		}

		i.canRead = f.canRead();
		i.canWrite = f.canWrite();
		i.isHidden = f.isHidden();
		return i;
	}

	@Override
	protected void copyFile(CBItem src, CBItem dst, final ProgressListener l) throws ExplorerException, IOException,
			InterruptedException {
		// dst must be a BoxnetFile; it usually comes from getFileInstance and has no entry until
		// the copy sets one.
		BoxnetFile target = (BoxnetFile) dst;

		if (src instanceof BoxnetFile) {
			BoxnetFile source = (BoxnetFile) src;
			// Server-side copy into the target's parent folder. The target takes the entry of the
			// new item that the copy returns, with its own id.
			target.setEntry(box.copy(token, "file", source.getId(), target.getParentId()).getFile());
		} else {
			// The copy must run on an Operation.CommonThread, whose pause flag and lock the read
			// listener uses.
			final Operation.CommonThread ct = (Operation.CommonThread) Thread.currentThread();
			final long total = src.length();
			// Every read reports progress against the source length and, while pause is set,
			// blocks on the thread's lock until it is notified.
			ListenableInputStream in = new ListenableInputStream(src.getData(), new ListenableInputStream.InputStreamListener() {

				@Override
				public void onRead(int read, long totalRead) throws IOException {
					l.operationProgress(total, totalRead);
					if (ct.pause) {
						synchronized (ct.lock) {
							try {
								ct.lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								// Keeps the stop, so the operation ends after this file.
								Thread.currentThread().interrupt();
							}
						}
					}
				}
			});
			// Uploaded under dst's name into the folder with dst's parent id, 0 being the root.
			FileResponseParser frp = box.upload(token, "upload", in, dst.getName(), ((BoxnetFile) dst).getParentId(), null, null);
			BoxFile bf = frp.getFile();
			// Time is set to now in seconds and size to the source length, so the node shows them
			// without another request; lastModified multiplies back by 1000.
			bf.setUpdated(Calendar.getInstance().getTimeInMillis() / 1000);
			bf.setSize(src.length());
			target.setEntry(frp.getFile());
		}
		// contains compares the node values, so the same node is not added twice.
		if (!target.getParentFile().contains(target)) {
			target.getParentFile().addChild(target);
		}
		addToMap(target);
		l.adapterAdd(target);
	}

	/**
	 * Lists one directory node on its own thread and reports start, then result or failure, to
	 * browseListener.
	 */
	private class Browser implements Runnable {
		long id;
		BoxnetFile dir;

		public Browser(BoxnetFile dir) {
			this.dir = dir;
		}

		@Override
		public void run() {
			browseListener.browseStarted(BoxExplorer.this);
			try {
				CBItem[] files;
				// BoxnetFile.listFiles(Filter) leaves out the names the filter rejects.
				if (preferences.getBoolean("show_hidden_files", false)) {
					files = dir.listFiles();

				} else {
					files = dir.listFiles(hiddenFileFilter);
				}
				// A failed listing is reported with the directory's path, and currentDir keeps its
				// previous node.
				if (files == null) {
					throw new ExplorerException("Can't browse to " + dir.getAbsolutePath());
				}
				currentDir = dir;
				ArrayList<CBItem> l = new ArrayList<CBItem>();
				l.addAll(Arrays.asList(files));
				browseListener.browseComplete(BoxExplorer.this, l);
			} catch (ExplorerException e) {
				browseListener.browseFailed(BoxExplorer.this, e.getMessage());
			}
		}

	}

}
