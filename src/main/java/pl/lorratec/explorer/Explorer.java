/*
 * Provides the abstract base for one file browser: it holds the list adapter, puts items on the
 * clipboard that all browsers share, filters hidden items and keeps the chosen conflict modes,
 * while subclasses supply navigation and item lookup. The delete, move and copy threads each
 * follow the same order. They call countSize to fill the Summary, report through the listener l,
 * and block on lock whenever a name conflict needs a user choice. They then update the search
 * index and, in finally, reset transferred and remount the system read-only. moveFile and copyFile
 * pick between rename, stream copy and root shell commands, and they add to the instance counters
 * transferred and totalLength.
 */
package pl.lorratec.explorer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.DetailedFileInfoProvider;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.operations.Summary;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.util.MimeTypes;
import pl.lorratec.explorer.util.Utils;

abstract public class Explorer {
	
	/**
	 * Item kind codes; REGULAR shares its value with FOLDER_REGULAR.
	 */
	public static final int FILE = 0;
	public static final int FOLDER = 1;
	public static final int REGULAR = 2;
	
	/**
	 * File conflict choices. KEEP_BOTH and SKIP have the same values as FOLDER_KEEP_BOTH and
	 * FOLDER_SKIP, so one listener result code can serve both prompts.
	 */
	public static final int OVERWRITE = 0;
	public static final int KEEP_BOTH = 1;
	public static final int SKIP = 3;
	
	public static final int FOLDER_MERGE = 0;
	public static final int FOLDER_KEEP_BOTH = 1;
	public static final int FOLDER_REGULAR = 2;
	public static final int FOLDER_SKIP = 3;
	
	public static final String THUMB_DIR = "/mnt/sdcard/Android/data/pl.lorratec.explorer/thumbnails";
	public static final String TMP_DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/pl.lorratec.explorer/temp";
	/**
	 * Binary units: MEGABYTE is 1,048,576 bytes and GIGABYTE is 1,073,741,824 bytes.
	 */
	public static final long KILOBYTE = 1024, 
							MEGABYTE = KILOBYTE * 1024,
							GIGABYTE = MEGABYTE * 1024;
	public static final int BUFFER_SIZE_DEFAULT = 4096;
	/**
	 * HOME and CURRENT_DIR are both -1; getFileAtPosition reads -1 as the current directory rather
	 * than a list index.
	 */
	public static final int HOME = -1;
	public static final int CURRENT_DIR = -1;
	
	/** Clipboard shared by all explorers. */
	protected static ClipBoard cb = ClipBoard.getInstance();
	
	/** Connection state listener */
	public interface ConnectionListener {
		public abstract void connectionSuccess(Explorer ex);
		public abstract void connectionFailed(Explorer ex, String msg);
	}
	
	/* Stores the adapter and associated list for this Explorer */
	protected IconicAdapter<CBItem> adapter;
	
	protected StateListener stateListener;
	public static interface StateListener {
		public abstract void stateChanged(Explorer e, int state);
	}
	 
	/**
	 * Listener notified about browse events.
	 */
	protected BrowseListener browseListener;
	
	public interface OnCloseListener {
		public abstract void onClose(Explorer e);
	}
	protected OnCloseListener onCloseListener;
  
	public void setStateListener(StateListener l) {
		stateListener = l;
	}
		
	public int getItemCount() {
		// Reports zero before any adapter has been created instead of failing.
		return (adapter == null) ? 0 : adapter.getCount();
	}
	
	public void copy(int position) {
		// Replaces whatever the shared clipboard held, so a later paste in any browser sees only
		// this item; position must be a valid adapter index.
		cb.setData(new CBItem[] { adapter.getItem(position) });
		cb.setAction(ClipBoard.COPY);
	}
	
	public void copy(int[] positions) {
		int len = positions.length;
		// Items are resolved now, so the clipboard keeps the objects even if the adapter list
		// changes later.
		CBItem[] data = new CBItem[len];
		for(int i = 0;i < len;i++) {
			data[i] = adapter.getItem(positions[i]);
		}
		cb.setData(data);
		cb.setAction(ClipBoard.COPY);
	}
	
	public void cut(int position) {
		// Same as copy, except the CUT action tells the paste side to move the items instead of
		// copying them.
		cb.setData(new CBItem[] { adapter.getItem(position) });
		cb.setAction(ClipBoard.CUT);
	}
	
	public void cut(int[] positions) {
		int len = positions.length;
		CBItem[] data = new CBItem[len];
		for(int i = 0;i < len;i++) {
			data[i] = adapter.getItem(positions[i]);
		}
		cb.setData(data);
		cb.setAction(ClipBoard.CUT);
	}
	
	public void setListItemResId(int id) {
		listItemResId = id;
	}
	
	public int getListItemResId() {
		return listItemResId;
	}
	
	public IconicAdapter<CBItem> getNewAdapter(SolidExplorer c) {
		List<CBItem> l;
		// The current adapter's item list goes to the new adapter, so the listing carries over
		// when the adapter is rebuilt for another context; without an old adapter the list starts
		// empty.
		if(adapter != null)
			l = adapter.getItems();
		else
			l = new ArrayList<CBItem>();
		adapter = new IconicAdapter<CBItem>(c, listItemResId, l);
		return adapter;
	}
	
	public IconicAdapter<CBItem> getAdapter() {
		return adapter;
	}
	
	public void setAdapter(IconicAdapter<CBItem> a) {
		adapter = a;
	}

	abstract protected void onClose();
	
	public final void close() {
		// The listener is cleared after its call, so a second close does not notify it again;
		// onClose still runs each time.
		if (onCloseListener != null) {
			onCloseListener.onClose(this);
			onCloseListener = null;
		}
		onClose();
	}
	
	/** Deletes all files in the temporary directory. */
	public static void clearTemp() {
		// Only the direct entries of the temp directory are listed and deleted; a missing
		// directory is a no-op.
		CBFile dir = new CBFile(TMP_DIR);
		if(dir.exists()) {
			for(CBFile f : dir.listFiles()) {
				f.delete();
			}
		}
	}
	
	public void showHiddenFiles(boolean statement) {
		showHiddenFiles = statement;
	}
	
	public boolean showsHiddenFiles() {
		return showHiddenFiles;
	}

	public abstract CBItem getFileInstance(String path, CBItem source);
	public abstract String getFileName(int position);
	
	public abstract String getCurrentDir();
	public abstract CBItem getCurrentDirObj();
	public abstract String getDirName();
	public abstract String getAbsolutePath();
	
	/** Returns the absolute path of file located at given position. */
	public abstract String getAbsolutePath(int position);
	
	public abstract boolean isDirectory(int position);
	
	/* @return Info about item at specified position. */
	public abstract ExplorerFileInfo getFileInfo(int position);
	
	/** 
	 * @return Info about item at specified positions. */
	public abstract ExplorerFileInfo getFilesInfo(int[] positions);
	
	/** Navigates the file browser to item at position. If it is a folder, the it browses to
	 * it's contents, the search result or archived directory. If it's file, then it 
	 * opens the file.
	 * @param position Position of the item within file browser.
	 */
	public abstract void browseTo(int position);
	
	/** Navigates the file browser to specified path. If it is a file, then it
	 * opens the file, otherwise it's view changes.
	 * @param path Path of the new view directory.
	 */
	public abstract void browseTo(String path);
	
	/* @return true if current path is not root and navigation has gone one level up. false otherwise */
	public abstract boolean upOneLevel();

	public abstract void paste(int position);
	public abstract void pasteDelayed(int position, int delay);
	public abstract void openFile(int position, FileOpener opener);
	public abstract void delete(int position);
	public abstract void delete(int[] positions);
	public abstract void prepareContextMenu(ContextMenu menu, int position);
	
	/** Renames the file at position. */
	public abstract boolean rename(int position, String newName) throws ExplorerException;
	
	public abstract boolean bookmarkEquals(Bookmark b);
	
	public abstract boolean instanceEquals(Explorer e);
	public abstract void rebrowse();
	
	/** @return true if getters are not using Remote Procedure calls, so make no impact on UI. */
	public abstract boolean isFast(); 
	
	/** 
	 * @return The StartUp panel. */
	public int getStartPanel() {
		return startPanel;
	}

	/**
	 * Set once in the constructor; returned by getStartPanel.
	 */
	protected final int startPanel;
	/** Filter interface for filtering file lists. */
	public interface Filter {
		public abstract boolean accept(CBItem file);
		public abstract boolean accept(String name);
	}
	
	/** Filter instance which rejects any hidden items. Designed for easy
	 * plugging to browse method. */
	protected Filter hiddenFileFilter = new Filter() {
		@Override
		public boolean accept(CBItem file) {
			return !file.isHidden();
		}
		@Override
		public boolean accept(String name) {
			// A name is hidden when it starts with a dot or ends with "$"; for example ".nomedia"
			// and "backup$" are both rejected.
			return !(name.startsWith(".") || name.endsWith("$"));
		}
	};
	
	/** File transfer mode used when a file with the same name exists in destination:
	 * OVERWRITE, KEEP_BOTH, REGULAR or SKIP. */
	protected int fileTransferMode;

	public int getFileTransferMode() {
		return fileTransferMode;
	}

	public void setFileTransferMode(int fileTransferMode) {
		this.fileTransferMode = fileTransferMode;
	}
	
	/**
	 * Starts at 4096 bytes; the transfer loops below size their buffers from the items'
	 * getOptimalBufferSize instead.
	 */
	protected int buffer_size = BUFFER_SIZE_DEFAULT;
	
	protected Operation currentWork = Operation.getInstance();
	
	/**
	 * Byte counters shared by the running operation and passed to operationProgress; each thread's
	 * finally resets transferred to 0.
	 */
	protected long transferred, totalLength;

	public int getFolderTransferMode() {
		return folderTransferMode;
	}

	public void setFolderTransferMode(int folderTransferMode) {
		this.folderTransferMode = folderTransferMode;
	}
	
	protected SharedPreferences preferences;
	/**
	 * Localized labels loaded once in the constructor and used as short descriptions, conflict
	 * prompts and abort messages.
	 */
	protected final String FILE_COPY;
	protected final String FILE_MOVE;
	protected final String FILE_DELETE;
	protected final String OP_ABORT;
	protected final String FILE_EXISTS;
	protected final String FOLDER_EXISTS;
	public int iconResId;        /// The resource ID of the icon drawable this Explorer has
	protected int listItemResId; /// Layout resource of the list items
	private boolean showHiddenFiles = false;
	/** Tells the folder transfer mode when there is a folder in destination of which exists
	 * a folder with the same name */
	protected int folderTransferMode = FOLDER_REGULAR;
	
	public Explorer(int startPanel, int listItemResId, BrowseListener l, OnCloseListener cl) {
		this.browseListener = l;
		this.listItemResId = listItemResId;
		this.onCloseListener = cl;
		// Reads settings and strings through the application context, so the application object
		// must exist before any Explorer is built.
		this.preferences = PreferenceManager.
				getDefaultSharedPreferences(SolidExplorerApplication.getAppContext());
		
		Resources r = SolidExplorerApplication.getAppContext().getResources();
		this.FILE_COPY = r.getString(R.string.File_copy);
		this.FILE_MOVE = r.getString(R.string.File_move);
		this.FILE_DELETE = r.getString(R.string.File_delete);
		this.OP_ABORT = r.getString(R.string.Operation_aborted_by_user);
		this.FILE_EXISTS = r.getString(R.string.File_exists_descr);
		this.FOLDER_EXISTS = r.getString(R.string.Folder_exists_descr);
		this.startPanel = startPanel;
	}
	
	public class DeleteThread extends Operation.CommonThread {
		/**
		 * Sets the Summary source to the single item's path, or to the first item's parent for a
		 * group; files must hold at least one item.
		 */
		public DeleteThread(CBItem[] files) {
			this.files = files;
			this.deleted = new ArrayList<String>();
			summary = new Summary(0, 0, null, null,
					(files.length == 1) ? files[0].getAbsolutePath() :
						files[0].getParent(), null);
		}
		
		private CBItem[] files;
		/**
		 * i counts processed items from 1, so the first progress report is (total, 1).
		 */
		private int numberOfFiles, i = 1;
		private ArrayList<String> deleted;
		
		@Override
		public Summary getSummary() {
			return summary;
		}
		
		@Override
		public void run() {
			try {
				l.operationPrepare();
				FileGroupInfo fgi = countSize(files);
				// Counts directories and files together, because delete reports progress once for
				// each of them; a folder holding two files gives 3.
				numberOfFiles = fgi.files + fgi.dirs;
				StringBuilder b = new StringBuilder();
				b.append("Deleting ").append(numberOfFiles).append(" file");
				if(numberOfFiles > 1)
					b.append("s");
				summary.description = b.toString();
				summary.count = numberOfFiles;
				summary.size = fgi.totalLength;
				summary.shortDescr = FILE_DELETE;
				l.operationStarted();
				for(CBItem f : files) {
					delete(f);
				}
				// Only plain local CBFile paths are collected, and the search index is updated in
				// one bulk call after all deletions.
				if(!deleted.isEmpty()) {
					Provider p = (Provider) SolidExplorerApplication.getAppContext().
							getContentResolver().acquireContentProviderClient(Provider.AUTHORITY)
							.getLocalContentProvider();
					p.bulkIndexDelete(deleted);
				}
				l.operationComplete(summary);
			} catch (InterruptedException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				if(summary.error == null)
					summary.error = SolidExplorerApplication.getAppContext().getResources()
						.getString(R.string.Operation_aborted_by_user);
				l.operationError(summary);	
			} catch (ExplorerException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} finally {
				// Runs after success, abort or error, so the system partition is put back
				// read-only if a root operation left it writable.
				transferred = 0;
				StorageInfoManager sim = StorageInfoManager.getInstance();
				if(!sim.isSystemReadOnly())
					sim.mountSystemRO();
			}
		}
		
		private void delete(CBItem f) throws InterruptedException, ExplorerException {
			// Storage roots are refused before any child is touched.
			if(f.isExternalStorage() || f.isInternalStorage()) 
				throw new ExplorerException(R.string.You_cant_delete_this_item);
			if(f.isDirectory()) {
				// Children are deleted before their directory, because a directory is normally
				// only removable once it is empty.
				for(CBItem file : f.listFiles()) {
					delete(file);
				}
			} 
			l.currentObject(f);
			// Only items that really vanished are dropped from the list and index, but progress
			// still advances for failures so the count reaches its total.
			if(f.delete()) {
				l.adapterRemove(f);
				if(f instanceof CBFile) {
					deleted.add(f.getAbsolutePath());
				}
			}
			l.operationProgress(numberOfFiles, i++);
			
			if(Thread.interrupted())
				throw new InterruptedException(OP_ABORT);
		}
	}
	
	/** Quotes a path for the root shell so that it is passed as a single literal argument. */
	private static String shellQuote(String path) {
		// Wraps the path in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen); for example a'b becomes 'a'\''b'.
		return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
	}

	/** This method attempts to move the file from source to destination. It will NOT check 
	 * if the file being moved exists in source, that's up to the caller to avoid trying to 
	 * move non-existing file. 
	 * @param src File to move.
	 * @param dst File to move src to.
	 * @param l A generic progress listener.
	 */
	protected void moveFile(CBItem src, CBItem dst, ProgressListener l) throws ExplorerException, InterruptedException, 
		IOException {
		boolean streamCopy;
		// streamCopy records whether the bytes still have to be streamed from src to dst at the end. It is
		// set true for items of different types and for local files on different devices that are
		// directly readable and writable.
		if(streamCopy = (src.typeEquals(dst) && src.getAbsolutePath().equals(dst.
			getAbsolutePath())))
			throw new ExplorerException(R.string.Illegal_operation);
		if(src.typeEquals(dst)) {
			if(src instanceof CBFile) {	
	    		StorageInfoManager sim = StorageInfoManager.getInstance();
	    		// On one device a rename or mv is enough, so progress jumps by the whole
	    		// src.length() in one step.
	    		if(sim.inSameDevice((CBFile)src, (CBFile)dst)) {
	    			// Without direct read access to src or write access to dst's parent, the move
	    			// goes through the root shell.
	    			if(!(src.canRead() && dst.getParentFile().canWrite())) {
		    			Console c = Console.getInstance();
		    			c.su();
		    			// The shell prints OK or Error depending on mv's exit status, and only the
		    			// Error prefix of the reply is checked.
		    			String cmd = "if ( mv " + 
	    					shellQuote(src.getAbsolutePath()) + " " + shellQuote(dst.getAbsolutePath()) + " ); then\n echo OK" +
	    							"\n else\n echo Error\n fi\n";
	    				c.execute(cmd);
	    				if(c.read(100).startsWith("Error")) {
	    					// On failure the system partition is remounted writable if needed and
	    					// the same command runs once more; a second Error aborts with
	    					// Operation_has_failed.
	    					if(sim.isSystemReadOnly() && !sim.mountSystemRW()) {
	    						throw new ExplorerException(R.string.Can_not_write_to_the_system);
	    					}
	    					c.execute(cmd);
	    					if(c.read(100).startsWith("Error")) {
	    						throw new ExplorerException(R.string.Operation_has_failed);
	    					}
	    				}
	    			} else {
	    				src.renameTo(dst);
	    			}
	    			transferred += src.length();
					l.operationProgress(totalLength, transferred);
	    		} else {
	    			// Across devices, a directly readable source and writable target parent use
	    			// the Java stream copy below; otherwise the root shell copies and then removes
	    			// the source.
	    			if(src.canRead() && dst.getParentFile().canWrite()) {
		    			streamCopy = true;
	    			} else {
	    				Console c = Console.getInstance();
	    				c.su();
		    			// rm runs only when cp succeeded, so a failed copy leaves the source in
		    			// place.
		    			String cmd = "if ( cp " + shellQuote(src.getAbsolutePath()) + " " + shellQuote(dst.
		    					getAbsolutePath()) + " ); then\n rm " + 
		    					shellQuote(src.getAbsolutePath()) + "\necho OK\n else\n echo Error\n fi\n";
		    			c.execute(cmd);
		    			if(c.read(100).startsWith("Error")) {
		    				if(sim.isSystemReadOnly() && !sim.mountSystemRW()) {
	    						throw new ExplorerException(R.string.Can_not_write_to_the_system);
	    					}
	    					c.execute(cmd);
	    					if(c.read(100).startsWith("Error")) {
	    						throw new ExplorerException(R.string.Operation_has_failed);
	    					}
		    			}
		    			transferred += src.length();
						l.operationProgress(totalLength, transferred);
	    			}
				}
			} else {
				
				// Items of the same non-local type are moved with renameTo, with no byte transfer
				// and no progress update.
				src.renameTo(dst);
				streamCopy = false;
			}
		} else {
			// Items of different types can't be renamed into each other, so their bytes are always
			// streamed.
			streamCopy = true;
		}
		if(streamCopy) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = src.getData();
				out = dst.getOutputStream();
				int len, optimalBufferSize = Math.max(src.getOptimalBufferSize(), 
						dst.getOptimalBufferSize());
				
				byte[] buf = new byte[optimalBufferSize];
				// The loop stops when read returns 0 or -1, and the abort check runs after each
				// written chunk.
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					transferred += len;
					l.operationProgress(totalLength, transferred);
					
					if(Thread.interrupted()) {
						throw new InterruptedException(OP_ABORT);
					}
				}
				// The source is deleted only after every byte was written without an IOException.
				src.delete();
			} catch (IOException e2) {
				// A partial destination is removed on I/O failure before the error is rethrown.
				dst.delete();
				throw e2;
			} finally {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			}
		}	
	}
	
	public class MoveThread extends Operation.CommonThread {
		CBItem[] files;
		CBItem dst;
		private int delay;
		private ArrayList<String> created, deleted;
		
		public MoveThread(CBItem[] files, CBItem dst, int delay) {
			// remember starts false, so the first file conflict always prompts the user.
			this.remember = false;
			this.files = files;
			this.dst = dst;
			this.delay = delay;
			this.created = new ArrayList<String>();
			this.deleted = new ArrayList<String>();
			summary = new Summary(0, 0, null, null,
					(files.length == 1) ? files[0].getAbsolutePath() :
						files[0].getParent(), dst.getAbsolutePath());
		}

		@Override
		public Summary getSummary() {
			return summary;
		}
		
		private void moveFiles(CBItem[] src, CBItem dst) throws ExplorerException, InterruptedException, IOException {
			for(CBItem f : src) {		
				if(Thread.interrupted())
					throw new InterruptedException(OP_ABORT);

				l.currentObject(f);
					// The target keeps the source's name inside dst and is created through
					// getFileInstance with f as the source.
					CBItem target = getFileInstance(dst.getAbsolutePath() + "/" + f.getName(), f);
					if(f.isDirectory()) {
						// The target is dst/name, so a target path under the source path
						// means dst lies inside the directory being moved.
						if(target.getAbsolutePath().startsWith(f.getAbsolutePath() + "/")) {
							throw new ExplorerException("Can't move a directory to its own subdirectory!\n" +
								"From: " + f.getAbsolutePath() + "\nTo: " + target.getAbsolutePath());
						}
					}
					if(target.exists()) {
						if(target.isFile()) {
							if(!this.remember) {
								// The mode is reset before prompting; the callback overwrites it
								// with the user's choice.
								fileTransferMode = REGULAR;
								// fileExists is called while holding lock and wait then releases
								// it, so a callback on another thread can only notify after this
								// thread is waiting and the wakeup is not lost.
								synchronized(lock) {
									l.fileExists(f, target, FILE_EXISTS, new ProgressListener.ResultReceiver() {
										@Override
										public void postResult(int result, boolean rememberChoice) {
											fileTransferMode = result;
											remember = rememberChoice;
											synchronized(lock) {
												lock.notify();
											}
										}
									});
									lock.wait();
								}
							}
							switch(fileTransferMode) {
							case OVERWRITE:
								moveFile(f, target, l);
								break;
							case KEEP_BOTH:
								target = giveNewName(target);
								moveFile(f, target, l);
								break;
							case SKIP:
								// A skipped file is removed from totalLength so the progress total
								// still matches the bytes that will move.
								totalLength -= f.length();
								continue;
							}
						} else if(target.isDirectory() && f.isDirectory()) {
							if(!this.rememberFolder) {
								folderTransferMode = FOLDER_REGULAR;
								synchronized(lock) {
									target.getName();
									l.fileExists(f, target, 
											FOLDER_EXISTS, 
										new ProgressListener.ResultReceiver() 
									{
										@Override
										public void postResult(int result,
												boolean rememberChoice) {
											folderTransferMode = result;
											rememberFolder = rememberChoice;
											synchronized(lock) {
												lock.notify();
											}
										}
									});
									lock.wait();
								}
							}
							switch(folderTransferMode) {
							case FOLDER_MERGE:	
								// Merging moves the source's children into the existing folder one
								// by one, so nested conflicts prompt again unless rememberFolder
								// was set.
								moveFiles(f.listFiles(), target);
								f.delete(); // Unlike copying, when we merge we delete the source directory when empty
								break;
							case FOLDER_KEEP_BOTH:
								target = giveNewName(target);
								moveFile(f, target, l);
								break;
							case FOLDER_SKIP:
								continue;
							}
						}
					} else {
						moveFile(f, target, l);	
					}

					// The list adapter and the index lists are updated after each top-level item,
					// including merged and renamed targets.
					l.adapterAdd(target);
					l.adapterRemove(f);
					if(target instanceof CBFile)
						created.add(target.getAbsolutePath());
					if(f instanceof CBFile)
						deleted.add(f.getAbsolutePath());
				if(Thread.interrupted())
					throw new InterruptedException(OP_ABORT);
			}
		}
		
		@Override
		public void run() {
			try {
				if(delay > 0) 
					this.sleep(delay);
				
				l.operationPrepare();
				FileGroupInfo i  = countSize(files);
				totalLength = i.totalLength;
				StringBuilder b = new StringBuilder();
				// The description counts files only, while summary.count also includes
				// directories.
				b.append("Moving ").append(i.files).append(" file");
				if(i.files > 1)
					b.append("s");
				summary.count = i.dirs + i.files;
				summary.size = totalLength;
				summary.description = b.toString();
				summary.shortDescr = FILE_MOVE;
				l.operationStarted();
				moveFiles(files, dst);
				// The index is updated only when at least one local target was recorded; then the
				// new paths are stamped with the current time and the old ones are removed.
				if(created.size() > 0)
				{
					Provider p = (Provider) SolidExplorerApplication.getAppContext().
							getContentResolver().acquireContentProviderClient(Provider.AUTHORITY)
							.getLocalContentProvider();
					p.bulkIndexInsert(created, Calendar.getInstance().getTimeInMillis());
					p.bulkIndexDelete(deleted);
				}
				l.operationComplete(summary);
			} catch (ExplorerException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} catch (InterruptedException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				if(summary.error == null)
					summary.error = SolidExplorerApplication.getAppContext().getResources()
						.getString(R.string.Operation_aborted_by_user);
				l.operationError(summary);	
			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} finally {
				transferred = 0;
				StorageInfoManager s = StorageInfoManager.getInstance();
				if(!s.isSystemReadOnly())
					s.mountSystemRO();
			}
		}
	}
	
	public class CopyThread extends Operation.CommonThread {

		final CBItem[] files;
		CBItem dst;
		private int delay;
		private ArrayList<String> created;
		
		public CopyThread(CBItem[] files, CBItem dst, int delay) {
			// As in MoveThread, the first conflict always prompts.
			this.remember = false;
			this.files = files;
			this.dst = dst;
			this.delay = delay;
			this.created = new ArrayList<String>();
			summary = new Summary(0, 0, null, null,
					(files.length == 1) ? files[0].getAbsolutePath() :
						files[0].getParent(), dst.getAbsolutePath());
		}
		
		@Override
		public Summary getSummary() {
			return summary;
		}
			
		@Override
		public void run() {
			try {
				if(this.delay > 0) 
					this.sleep(this.delay);
				
				l.operationPrepare();
				FileGroupInfo i  = countSize(files);
				totalLength = i.totalLength;
				StringBuilder b = new StringBuilder();
				b.append("Copying ").append(i.files).append(" file");
				if(i.files > 1)
					b.append("s");
				summary.count = i.dirs + i.files;
				summary.size = totalLength;
				summary.description = b.toString();
				summary.shortDescr = FILE_COPY;
				l.operationStarted();
				// Recursion through copy fills created; new local paths are indexed in one bulk
				// call afterwards.
				copy(files, dst);
				if(!created.isEmpty()) {
					Provider p = (Provider) SolidExplorerApplication.getAppContext().
							getContentResolver().acquireContentProviderClient(Provider.AUTHORITY)
							.getLocalContentProvider();
					p.bulkIndexInsert(created, Calendar.getInstance().getTimeInMillis());
				}
				l.operationComplete(summary);
			} catch (ExplorerException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} catch (InterruptedException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				if(summary.error == null)
					summary.error = SolidExplorerApplication.getAppContext().getResources()
						.getString(R.string.Operation_aborted_by_user);
				l.operationError(summary);	
			} catch (IOException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} finally {
				transferred = 0;
				StorageInfoManager s = StorageInfoManager.getInstance();
				if(!s.isSystemReadOnly())
					s.mountSystemRO();
			}
		}
		
		private void copy(CBItem[] src, CBItem dst) throws ExplorerException, InterruptedException, IOException {
			for(CBItem f : src) {		
				if(Thread.interrupted())
					throw new InterruptedException(OP_ABORT);
				
				l.currentObject(f);
					// While paused the thread waits on lock before starting the next item.
					if(pause) {
						synchronized(lock) {
							lock.wait();
						}
					}
					CBItem target = getFileInstance(dst.getAbsolutePath() + "/" + f.getName(), f);
					if(f.typeEquals(target) && f.isDirectory()) {
						// If destination dir length is > source length, means potential infinite recursion
						// chains
						if( target.getAbsolutePath().length() > f.getAbsolutePath().length()) {
							if(target.getAbsolutePath().startsWith(f.getAbsolutePath() + "/")) {
								throw new ExplorerException("Can't copy a directory to its own subdirectory!\n" +
									"From: " + f.getAbsolutePath() + "\nTo: " + target.getAbsolutePath());
							}	
						}
					}
					if(target.exists()) {
						if(target.isFile()) {
							if(!this.remember) {
								fileTransferMode = REGULAR;
								synchronized(lock) {
									l.fileExists(f, target, FILE_EXISTS, new ProgressListener.ResultReceiver() {
										@Override
										public void postResult(int result, boolean rememberChoice) {
											fileTransferMode = result;
											remember = rememberChoice;
											synchronized(lock) {
												lock.notify();
											}
										}
									});
									lock.wait();
								}
							}
							// Only KEEP_BOTH and SKIP change the flow; any other mode falls
							// through and writes over the existing target.
							switch(fileTransferMode) {
							case KEEP_BOTH:
								target = giveNewName(target);
								break;
							case SKIP:
								// A skipped file's size comes off totalLength so the progress
								// total stays reachable.
								totalLength -= f.length();
								continue;
							}
						} else if(target.isDirectory() && f.isDirectory()) {
							if(!this.rememberFolder) {
								folderTransferMode = FOLDER_REGULAR;
								synchronized(lock) {
									l.fileExists(f, target, 
											FOLDER_EXISTS, 
										new ProgressListener.ResultReceiver() 
									{
										@Override
										public void postResult(int result,
												boolean rememberChoice) {
											folderTransferMode = result;
											rememberFolder = rememberChoice;
											synchronized(lock) {
												lock.notify();
											}
										}
									});
									lock.wait();
								}
							}
							switch(folderTransferMode) {
							case FOLDER_MERGE:
								// Merge copies the children straight into the existing folder and
								// continues, skipping the mkdir branch below.
								copy(f.listFiles(), target);
								continue;
							case FOLDER_KEEP_BOTH:
								target = giveNewName(target);
								break;
							case FOLDER_SKIP:
								continue;	
							}
						}
					} 
					if(f.isDirectory()) {
						// A new folder is listed and indexed only if mkdir succeeded; its contents
						// are copied either way.
						if(!target.exists()) {
							// If folder creation was successful
							if(target.mkdir()) {
								l.adapterAdd(target);
								if(target instanceof CBFile) {
									created.add(target.getAbsolutePath());
								}
							}
						}
						
						copy(f.listFiles(), target);
					} else {
						copyFile(f, target, l);
						if(target instanceof CBFile) {
							created.add(target.getAbsolutePath());
						}
					}
				if(Thread.interrupted())
					throw new InterruptedException(OP_ABORT);
			}
		}
	}
	
	public static class ExplorerException extends RuntimeException {

		/**
		 * Unchecked, so the threads catch it explicitly and copy its message into summary.error.
		 */
		public ExplorerException() {
			super();
		}

		public ExplorerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ExplorerException(String detailMessage) {
			super(detailMessage);
		}

		public ExplorerException(Throwable throwable) {
			super(throwable);
		}
		
		public ExplorerException(int messageID) {
			// Resolves the message from string resources through the application context.
			super(SolidExplorerApplication.getAppContext().getResources().getString(messageID)); 
		}

	}
	
	/** A class which holds info about files. Combined size is recursive. */
	public static class FileGroupInfo {
		public FileGroupInfo() {
			
		}
		/**
		 * files and dirs are recursive counts and totalLength is the byte sum of files only.
		 */
		public FileGroupInfo(int files, int dirs, long totalLength) {
			this.files = files;
			this.dirs = dirs;
			this.totalLength = totalLength;
		}
		
		public int files, dirs;
		public long totalLength;
	}
	
	public static FileGroupInfo countSize(CBItem[] files) {
		FileGroupInfo i = new FileGroupInfo();
		for(CBItem f : files) {
			// Example: a folder holding files of 10 and 20 bytes yields files 2, dirs 1,
			// totalLength 30.
			if(f.isDirectory()) {
				FileGroupInfo subInfo;
				// Directories that can't be listed are skipped
				try {
					subInfo = countSize(f.listFiles());
				} catch (ExplorerException e) {
					e.printStackTrace();
					continue;
				}
				i.totalLength += subInfo.totalLength;
				i.dirs += subInfo.dirs;
				i.files += subInfo.files; 
				// The directory itself is counted after its contents were added.
				i.dirs++;
			} else {
				i.totalLength += f.length();
				i.files++;
			}
		}
		return i;
	}
	
	/** Collects the details shown for a single item. */
	public static ExplorerFileInfo getFileInfo(CBItem f) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		String location = f.getParent();
		// A missing parent or the filesystem root is shown as "root".
		if(location == null || location.equals("/"))
			location = "root";
		i.primaryInfo.put("Location", location);
		// When no MIME type is known, the extension stands in, with "dir" shown as Directory and
		// an empty extension as Unknown.
		String mime = MimeTypes.getInstance().getType(f);
		if(mime != null) {
			i.primaryInfo.put("Type", mime);
		} else {
			String ext = Utils.getExtension(f);
			if(ext.equals(""))
				i.primaryInfo.put("Type", "Unknown");
			else if(ext.equals("dir"))
				i.primaryInfo.put("Type", "Directory");
			else
				i.primaryInfo.put("Type", ext);
		}
		i.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));
		// Only files get a size here; storage roots get one below.
		if(f.isFile())
			i.size = f.length();
		i.canRead = f.canRead();
		i.canWrite = f.canWrite();
		i.isHidden = f.isHidden();
		if(f instanceof CBFile) {
			try {
				DetailedFileInfoProvider.moreInfo(i, f);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// StatFs figures describe the filesystem holding the item; for example 4096-byte
			// blocks times 1000 blocks gives 4,096,000 bytes total.
			StatFs s = new StatFs(f.getAbsolutePath());
			long blockSize = s.getBlockSize();
			long totalBlocks = s.getBlockCount();
			long available = s.getAvailableBlocks();
			i.totalSpace = blockSize * totalBlocks;
			i.freeSpace = blockSize * available;
			// For storage roots the size is the used space
			if(f.isExternalStorage() || f.isInternalStorage()) {
				// For storage roots the size is the used space, total minus free.
				i.size = i.totalSpace - i.freeSpace;
				i.primaryInfo.put("Used space", Utils.getSize(i.size));
				i.primaryInfo.put("Free space", Utils.getSize(i.freeSpace));
				i.primaryInfo.put("Total space", Utils.getSize(i.totalSpace));
			}
		}
		return i;
	}
	
	/** Collects the details shown for a group of items. */
	public static ExplorerFileInfo getFilesInfo(CBItem[] files) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		// Location and disk space come from the first item alone, so files must hold at least one
		// item; items that aren't CBFile get only the location.
		i.primaryInfo.put("Location", files[0].getParent());
		if(!(files[0] instanceof CBFile))
			return i;
		StatFs s = new StatFs(files[0].getAbsolutePath());
		long blockSize = s.getBlockSize();
		long totalBlocks = s.getBlockCount();
		long available = s.getAvailableBlocks();
		i.totalSpace = blockSize * totalBlocks;
		i.freeSpace = blockSize * available;
		return i;
	}
	
	/** Returns the file at position. In position is -1 then returns current
	 * directory object.
	 * @param position The position of the item in list.
	 * @return The file object.
	 */
	public CBItem getFileAtPosition(int position) {
		// -1 means the current directory; any other value must be a valid adapter index.
		return (position == Explorer.CURRENT_DIR) ? getCurrentDirObj() : 
			adapter.getItem(position);
	}
	
	public CBItem[] getFilesAtPositions(int[] positions) {
		int len = positions.length;
		CBItem[] files = new CBItem[len];
		for(int i = 0;i < len;i++) {
			files[i] = adapter.getItem(positions[i]);
		}
		return files;
	}
	
	public interface FileOpener {
		/** Opens the file. 
		 * @param f The file to open. */
		public void openFile(CBItem f);
		
		/** Stream plays the audio source or video. 
		 * @param stream The stream link to access. */
		public void stream(String stream, String mimeType);
	}
	
	/* Returns a non-existing item for f by adding a "_copy_" suffix with a counter. */
	
	public CBItem giveNewName(CBItem f) {
		String ext = Utils.getExtension(f);
		// The search starts with f itself, so an f that does not exist is returned unchanged.
		CBItem newDest = f;
		int i = 1;
		if(ext == "dir" || ext == "") {
			while(newDest.exists()) {
				// The counter goes after the full name: docs, then docs_copy_1, docs_copy_2 and so
				// on until a free name is found.
				newDest = getFileInstance(new StringBuilder(String.valueOf(f.getParent())).
						append("/").append(f.getName()).append("_copy_").toString() + i++, f);
        	}
		} else {
			Log.d("Explorer", "Stara: " + f.getName());
			// ext becomes the last ext.length() characters of the name, so the base and the suffix
			// split the name exactly.
			ext = f.getName().substring(f.getName().length() - ext.length());
			while(newDest.exists()) {
				// The counter is placed in front of the extension at the end of the name.
				newDest = getFileInstance(new StringBuilder(String.valueOf(f.
					getParent())).append("/").append(f.getName().substring(0, f.getName().
					length() - ext.length())).append("_copy_" + i++ + ext).toString(), f);
				Log.d("Explorer", "Nowa: " + newDest.getName());
			}
		}
		return newDest;
	}
	
	protected void copyFile(CBItem src, CBItem dst, ProgressListener l) throws ExplorerException, IOException, InterruptedException {
		if(src.typeEquals(dst) && src.getAbsolutePath().equals(dst.
				getAbsolutePath())) {
			throw new ExplorerException(R.string.Illegal_operation);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			// The caller must run on an Operation.CommonThread, whose pause flag and lock are read
			// in the loop below.
			Operation.CommonThread thread = (Operation.CommonThread) Thread.
					currentThread();
			// Streaming is used when either side is not a plain local file or when direct read and
			// write access are both available; only local files without access go through the root
			// shell.
			if(!(src instanceof CBFile) || !(dst instanceof CBFile)
					|| (src.canRead() && dst.getParentFile().canWrite())) {
				in = src.getData();
				out = dst.getOutputStream();
				int len, optimalBufferSize = Math.max(src.getOptimalBufferSize(), 
						dst.getOptimalBufferSize());
				byte[] buf = new byte[optimalBufferSize];
				while(true) {
					// Wait here during paused state
					if(thread.pause) {
						synchronized(thread.lock) {
							thread.lock.wait();
						}
					}
					
					if((len = in.read(buf)) <= 0)
						break;
					
					out.write(buf, 0, len);
					transferred += len;
					l.operationProgress(totalLength, transferred);
					if(Thread.interrupted()) {
						throw new InterruptedException(OP_ABORT);
					}
				}
				// The destination is listed only after the whole stream was written.
				l.adapterAdd(dst);
			} else {
				// Local files that can't be accessed directly are copied with root privileges
				Console c = Console.getInstance();
				c.su();
				String cmd = "if ( cp " + shellQuote(src.getAbsolutePath()) + 
						" " + shellQuote(dst.getAbsolutePath()) + " ); then\n echo OK\n"
						+ " else\n echo Error\n fi\n";
				c.execute(cmd);
				if(c.read(100).startsWith("Error")) {
					// Makes the system writable if needed and re-executes the copy command.
					StorageInfoManager s = StorageInfoManager.getInstance();
					if(s.isSystemReadOnly() && !s.mountSystemRW())
						throw new ExplorerException(R.string.Can_not_write_to_the_system);
					c.execute(cmd);
					if(c.read(100).startsWith("Error"))
						throw new ExplorerException(R.string.Operation_has_failed);
				}
				// The shell copy reports progress as one jump of the source length.
				transferred += src.length();
				l.operationProgress(totalLength, transferred);
				l.adapterAdd(dst);
			}
		} catch (IOException e) {
			// On I/O failure the partial destination is removed before rethrowing; both streams
			// are closed in finally.
			dst.delete();
			throw e;
		} finally {
			if(in != null)
				in.close();
			if(out != null)
				out.close();
		}
	}
	
}
