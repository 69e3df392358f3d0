package pl.lorratec.explorer.FileExplorer;

import android.os.Environment;
import android.util.Base64;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Console;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.util.Utils;

/**
 * This explorer is used for browsing a local filesystem.
 *
 */
public class FileExplorer extends Explorer {
	/**
	 * Written by the browse thread and read by UI calls. It is null until the first browse, and
	 * getAbsolutePath() and getCurrentDir() answer null then.
	 */
	private CBItem currentDir;
	private volatile Thread browseThread;
	private boolean encrypted = false;
	private byte[] keyBytes;
	private Object lock = new Object();
	
	/**
	 * Lists one directory off the calling thread. The listener always gets browseStarted, then
	 * either browseComplete or browseFailed.
	 */
	class BrowseThread extends Thread {
		private CBItem directory;
		// Taken when the thread is made, as close() clears the explorer's listener while a listing
		// may still run.
		private BrowseListener listener = browseListener;

		public BrowseThread(CBItem dir) {
			super();
			this.directory = dir;
		}

		@Override
		public void run() {
			synchronized (lock) {
				// A thread that a newer browse overtook while it waited lists nothing.
				if (browseThread != this)
					return;
				listener.browseStarted(FileExplorer.this);
				list(directory);
			}
		}
		
		private void list(CBItem dir) {
			try {
				// currentDir moves to the requested directory before listing, so it stays there
				// even when the listing fails.
				currentDir = directory;
				if (directory.equals(Environment.getExternalStorageDirectory()) && !directory.canRead()) {
					listener.browseFailed(FileExplorer.this, "External storage is not available");
				} else {
					CBItem[] files;
					if (preferences.getBoolean("show_hidden_files", false)) {
						files = directory.listFiles();
					} else {
						files = directory.listFiles(hiddenFileFilter);
					}
					// A null listing is reported through browseFailed with the directory path
					// instead of as an empty directory.
					if (files == null) {
						throw new ExplorerException("Can't browse to " + directory.getAbsolutePath());
					}
					fill(files);
				}
			} catch (ExplorerException e) {
				e.printStackTrace();
				listener.browseFailed(FileExplorer.this, e.getMessage());
			}
		}
		
		private void fill(CBItem[] files) {
			ArrayList<CBItem> l = new ArrayList<CBItem>();
			l.addAll(Arrays.asList(files));
			listener.browseComplete(FileExplorer.this, l);
		}
	}
	
	public FileExplorer(int startPanel, int listItemResId, BrowseListener l, OnCloseListener cl) {
		super(startPanel, listItemResId, l, cl);
		this.iconResId = R.drawable.phone;
	}
	
	public void browseTo(CBItem directory) {
		// An earlier browse thread that is still alive is interrupted; the new thread waits on lock
		// for it to end, then lists the requested directory unless a newer browse came meanwhile.
		if (browseThread != null && browseThread.isAlive()) {
			browseThread.interrupt();
		}
		browseThread = new BrowseThread(directory);
		browseThread.start();
	}

	/**
	 * Quote a path so the shell treats it as a single literal word.
	 */
	private static String shellQuote(String s) {
		// Wraps the path in single quotes and turns each embedded quote into '\'' (close the
		// quote, add an escaped quote, reopen), so a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Get output of ls command which includes details such as permissions, file size
	 * and user and group names.
	 * 
	 * @param dir Directory to list
	 * @return Array of strings which are results of ls command, one line for each element
	 */
	public static String[] getRootDirListing(CBFile dir) throws ExplorerException {
		// Returns null when su() reports false. Otherwise each line of the shell output becomes
		// one element.
		try {
			if (Console.getInstance().su()) {
				Console.getInstance().su();
				Console.getInstance().execute("ls -l -d -a " + shellQuote(dir.getAbsolutePath()) + "/.* " + shellQuote(dir.getAbsolutePath()) + "/*\n");
				return Console.getInstance().read(2048).split("\n");
			}
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
		return null;
	}
	
	/**
	 * Get output of ls command which includes paths only.
	 * 
	 * @param dir Directory to list
	 * @return Array of strings which are results of ls command, one line for each element
	 */
	public static String[] getRootFilePaths(CBFile dir) throws ExplorerException {
		try {
			if (Console.getInstance().su()) {
				Console.getInstance().su();
				Console.getInstance().execute("ls -d -a " + shellQuote(dir.getAbsolutePath()) + "/.* " + shellQuote(dir.getAbsolutePath()) + "/*\n");
				return Console.getInstance().read(2048).split("\n");
			}
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
		return null;
	}
	
	/**
	 * Get output of ls command which includes details such as permissions, file size
	 * and user and group names.
	 * 
	 * @param dir Directory to list
	 * @return Array of strings which are results of ls command, one line for each element
	 */
	public static String[] getDirListing(CBFile dir) throws ExplorerException {
		String[] s;
		try {
			// Held from the command to its read, so the other panel's listing can't send its own
			// command between them and leave this read waiting for output it took.
			synchronized (Console.getInstance()) {
				Console.getInstance().execute("ls -l -d -a " + shellQuote(dir.getAbsolutePath()) + "/.* " + shellQuote(dir.getAbsolutePath()) + "/*\n");
				s = Console.getInstance().read(2048).split("\n");
			}
			return s;
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
	}
	
	/**
	 * Get output of ls command which includes paths only.
	 * 
	 * @param dir Directory to list
	 * @return Array of strings which are results of ls command, one line for each element
	 */
	public static String[] getDirFilePaths(CBFile dir) throws ExplorerException {
		try {
			Console.getInstance().execute("ls -d -a " + shellQuote(dir.getAbsolutePath()) + "/.* " + shellQuote(dir.getAbsolutePath()) + "/*\n");
			return Console.getInstance().read(2048).split("\n");
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
	}
	
	/**
	 * Change permissions for file.
	 * 
	 * @param file File to change permissions
	 * @param perm Permissions in octal format
	 * @return <code>true</code> if change was successful, <code>false</code> otherwise
	 */
	public static boolean chmod(RootFile file, String perm) {
		boolean result = false;
		try {
			Console c = Console.getInstance();
			c.su();
			// The if/echo wrapper turns chmod's exit status into an OK or Error line that can be
			// read back from the console.
			String cmd = "if ( chmod " + perm + " " +
				shellQuote(file.getAbsolutePath()) +  " ); then\n" +
				" echo OK\n" +			
				" else\n" +
				" echo Error\n" +
				" fi\n";
			c.execute(cmd);
			String s = c.read(100);
			StorageInfoManager sim = StorageInfoManager.getInstance();
			// On Error, a read-only system partition is remounted read-write and the command is
			// retried once. A failed remount or a second Error returns false.
			if (s.startsWith("Error")) {
				if (sim.isSystemReadOnly()) {
					if (!sim.mountSystemRW()) {
						return result;
					}
				}
				c.execute(cmd);
				s = c.read(100);
				if (s.startsWith("Error")) {
					return result;
				}
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ExplorerException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Change owner of file.
	 * 
	 * @param file File to change owner
	 * @param owner New owner
	 * @param group New group
	 * @return <code>true</code> if change was successful, <code>false</code> otherwise
	 */
	public static boolean chown(RootFile file, Chown.Owner owner, Chown.Owner group) {
		boolean result = false;
		try {
			Console c = Console.getInstance();
			c.su();
			// Owner and group are passed as numeric ids joined by a dot.
			String cmd = "if ( chown " + owner.id + "." + group.id + " " +
				shellQuote(file.getAbsolutePath()) +  " ); then\n" +
				" echo OK\n" +			
				" else\n" +
				" echo Error\n" +
				" fi\n";
			c.execute(cmd);
			String s = c.read(100);
			StorageInfoManager sim = StorageInfoManager.getInstance();
			if (s.startsWith("Error")) {
				if (sim.isSystemReadOnly()) {
					if (!sim.mountSystemRW()) {
						return result;
					}
				}
				c.execute(cmd);
				s = c.read(100);
				if (s.startsWith("Error")) {
					return result;
				}
			}
			// The cached owner names change only after the shell has reported success.
			file.setOwners(owner.name, group.name);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ExplorerException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void browseTo(int position) {
		// Position -1 means the external storage root.
		if (position == HOME) {
			this.browseTo(Environment.getExternalStorageDirectory().getAbsolutePath());
		} else {
			this.browseTo(adapter.getItem(position));
		}
	}

	@Override
	public void browseTo(String path) {
		this.browseTo(new CBFile(path));
	}

	@Override
	public void rebrowse() {
		browseTo(currentDir);
	}

	@Override
	public boolean upOneLevel() {
		boolean result = false;
		// At the filesystem root there is no parent, so nothing is browsed and false is returned.
		if (currentDir.getParent() != null) {
			this.browseTo(currentDir.getParentFile());
			result = true;
		}
		return result;
	}

	@Override
	public void openFile(int position, FileOpener fo) {
		fo.openFile((CBFile) adapter.getItem(position));
	}

	@Override
	public void delete(int position) {
		currentWork.start(new DeleteThread(
			new CBItem[] {
				adapter.getItem(position)
			}
		));
	}

	@Override
	public void delete(int[] positions) {
		int len = positions.length;
		CBItem[] toDelete = new CBItem[len];
		for (int i = 0; i < len; i++) {
			toDelete[i] = adapter.getItem(positions[i]);
		}
		currentWork.start(new DeleteThread(toDelete));
	}
	
	public void delete(CBFile f) {
		currentWork.start(new DeleteThread(new CBItem[] { f }));
	}
	
	public void delete(CBFile[] files) {
		currentWork.start(new DeleteThread(files));
	}

	@Override
	public void paste(int position) {
		pasteDelayed(position, 0);
	}
	
	@Override
	public void pasteDelayed(int position, int milis) {
		if (cb.hasData()) {
			// action 1 is copy, action 0 is move
			if (cb.getAction() == ClipBoard.COPY) {
				currentWork.start(new CopyThread(
					cb.getData(),
					(position == CURRENT_DIR ? currentDir : adapter.getItem(position)),
					milis
				));
			} else if (cb.getAction() == ClipBoard.CUT) {
				currentWork.start(new MoveThread(
					cb.getData(),
					(position == CURRENT_DIR ? currentDir : adapter.getItem(position)),
					milis
				));
			}
			// The clipboard is cleared once the paste work is started, and also for an action that
			// is neither 0 nor 1.
			cb.setData(null);
		}
	}
	
	@Override
	public String getAbsolutePath() {
		return currentDir == null ? null : currentDir.getAbsolutePath();
	}

	@Override
	public String getCurrentDir() {
		return currentDir == null ? null : currentDir.getAbsolutePath();
	}

	@Override
	public String getAbsolutePath(int position) {
		return adapter.getItem(position).getAbsolutePath();
	}

	@Override
	public String getDirName() {
		return currentDir.getName();
	}

	@Override
	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}

	public void setCurrentDir(CBFile dir) {
		if (dir.isDirectory()) {
			currentDir = dir;
		}
	}

	@Override
	public boolean isDirectory(int position) {
		return adapter.getItem(position).isDirectory();
	}

	@Override
	public boolean rename(int position, String newName) throws ExplorerException {
		// The new name is joined to the item's parent path, so a rename never moves the item to
		// another directory.
		return adapter.getItem(position).renameTo(adapter.getItem(position).getParent() + "/" + newName);
	}

	@Override
	public ExplorerFileInfo getFileInfo(int position) {
		return getFileInfo(position == CURRENT_DIR ? currentDir : adapter.getItem(position));
	}
	
	@Override
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		// Only the first selected position is used.
		CBItem f = adapter.getItem(positions[0]);
		return getFilesInfo(new CBItem[] { f });
	}

	public void pauseThumbnailLoading() {
		adapter.th.pause();
	}
	
	public void resumeThumbnailLoading() {
		adapter.th.resume();
	}
	
	@Override
	public CBItem getFileInstance(String absPath, CBItem source) {
		CBFile result;
		try {
			if (encrypted) {
				String name = absPath.substring(absPath.lastIndexOf("/") + 1);
				// parent keeps its trailing slash, so parent + name needs no separator.
				String parent = absPath.substring(0, absPath.lastIndexOf(name));
				// Each encrypted name is the last path segment XORed with keyBytes and
				// Base64-encoded on one line. '/' from the Base64 alphabet becomes '@' so the
				// result stays a single path segment.
				name = Base64.encodeToString(Utils.xor(name.getBytes(), keyBytes), Base64.NO_WRAP);
				name = name.replace("/", "@");
				result = new SESFile(parent + name, keyBytes, false);
			} else {
				result = new CBFile(absPath);
			}
		} catch (Exception e) {
			result = new CBFile(absPath);
		}
		return result;
	}
	
	@Override
	public void prepareContextMenu(ContextMenu menu, int pos) {
		// A negative position stands for a multiple selection.
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
			menu.hideRow(R.id.context_menu_extract_row);
			menu.toggleItem(R.id.context_menu_rename, false);
			menu.toggleItem(R.id.context_menu_open, false);
		} else {
			CBFile f = (CBFile) adapter.getItem(pos);
			menu.setTitle(f.getName());
			if (f.isDirectory()) {
				menu.hideRow(R.id.context_menu_open_send_row);
				menu.hideRow(R.id.context_menu_extract_row);
			} else {
				menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
				if (f.isArchive()) {
					TextView tv = (TextView) menu.findViewById(R.id.context_menu_extract_to);
					// Appends the archive name without its last extension, e.g. "photos.zip" adds
					// "photos/".
					tv.setText(
						tv.getText() + " " + f.getName().substring(0, f.getName().lastIndexOf(".")) + "/"
					);
				} else {
					menu.hideRow(R.id.context_menu_extract_row);
				}
			}
			// Storage roots cannot be renamed or deleted.
			if (f.isExternalStorage() || f.isInternalStorage()) {
				menu.hideRow(R.id.context_menu_rename_delete_row);
			}
			if (!f.canRead()) {
				menu.toggleItem(R.id.context_menu_archive, false);
				menu.toggleItem(R.id.context_menu_send, false);
			}
			if (!f.getParentFile().canWrite()) {
				menu.toggleItem(R.id.context_menu_extract, false);
				menu.toggleItem(R.id.context_menu_extract_to, false);
			}
		}
	}

	@Override
	public boolean bookmarkEquals(Bookmark b) {
		// No bookmark ever matches this explorer.
		return false;
	}
	
	@Override
	public boolean isFast() {
		return true;
	}

	@Override
	protected void onClose() {
		adapter = null;
		browseListener = null;
		stateListener = null;
	}

	@Override
	public CBItem getCurrentDirObj() {
		return currentDir;
	}

	@Override
	public boolean instanceEquals(Explorer e) {
		// Any FileExplorer counts as the same kind of explorer.
		return e instanceof FileExplorer;
	}
}
