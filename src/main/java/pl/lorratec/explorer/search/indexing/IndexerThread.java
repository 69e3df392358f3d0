/*
 * Background walker that records every path under one root in the search Provider and measures
 * progress in bytes against the device's used space. It starts paused, and resumeIndexing or
 * forceResume wakes it. After a complete pass it commits, reports to the listener, sets state to
 * DONE and parks again. Pausing takes effect at the next entry of the walk. restart makes the walk
 * throw Restart, which commits the partial paths as incomplete before the loop continues. An
 * interrupt commits what was gathered as incomplete and ends the thread.
 */
package pl.lorratec.explorer.search.indexing;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

public class IndexerThread extends Thread {
	
	/**
	 * Values returned by getWorkState; a new thread reports STATE_NOT_STARTED until its first pass
	 * begins.
	 */
	public static final int STATE_WORKING = 1;
	public static final int STATE_DONE = 0;
	public static final int STATE_NOT_STARTED = 2;
	
	private final File indexRoot;
	private long indexVersion;
	/**
	 * space is the device's used space at the start of a pass and serves as the progress total;
	 * progress is the sum of the lengths of the entries visited so far.
	 */
	private long space;
	private long progress;
	private ArrayList<String> excludes;
	private volatile boolean pause = true;
	private int excludesCount;
	/**
	 * Monitor for every pause wait and the matching notify calls.
	 */
	private Object lock = new Object();
	private ArrayList<String> index;
	private volatile boolean restart;
	private int state;
	private IndexingListener l;
	
	// thrown from traverse() to abandon the current pass
	private class Restart extends Exception {}
	
	public IndexerThread(File rootDir, int priority, IndexingListener l) {
		setPriority(priority);
		indexRoot = rootDir;
		excludes = new ArrayList<String>();
		index = new ArrayList<String>();
		pause = true;
		this.l = l;
		state = STATE_NOT_STARTED;
		
		File asec = new File(rootDir, ".android_secure");
		if(asec.exists())
			addExclude(asec.getAbsolutePath());
	}
	
	public void addExclude(String excl) {
		synchronized (excludes) {
			excludes.add(excl);
			excludesCount = excludes.size();
		}
	}
	
	public int getWorkState() {
		return state;
	}
	
	public long getTotalWork() {
		return space;
	}
	
	public long getWorkDone() {
		return progress;
	}
	
	public File getIndexRoot() {
		return indexRoot;
	}
	
	@Override
	public void run() {

		try {
			
			while(true) {
				try {
					if(pause) synchronized (lock) { while(pause) lock.wait(); }
					state = STATE_WORKING;
					// Each pass gets a fresh timestamp version, so its rows can be told apart from
					// older ones.
					indexVersion = Calendar.getInstance().getTimeInMillis();
					Log.d("Explorer", "Starting index on " + indexRoot);
					
					if(indexRoot.exists()) {
						space = StorageInfoManager.getStorageDeviceUsedSpace(indexRoot.getAbsolutePath());
						progress = 0;
						l.indexingStarted(this);
						// The root is stored explicitly, since traverse adds only the entries
						// below it.
						index.add(indexRoot.getAbsolutePath());
						traverse(indexRoot.listFiles());
						commit(true);
						l.indexingFinished(this);
					}
					
					// Back to paused; since resumeIndexing refuses in STATE_DONE, only forceResume
					// starts another pass.
					state = STATE_DONE;
					pause = true;
					synchronized (lock) { while(pause) lock.wait(); }
				} catch(Restart r) {
					commit(false);
				}
			}
		} catch (InterruptedException e) {		
			commit(false);
		}
	}

	private void traverse(File[] f) throws InterruptedException, Restart {
		if(f!=null) {

			for(File fi : f) {
				// The pause check runs before the restart check, so a restart requested while
				// paused takes effect only after resuming.
				if(pause) synchronized (lock) { while(pause) lock.wait(); }
				if(restart) {
					restart=false;
					throw new Restart();
				}
				if(interrupted()) throw new InterruptedException();

				String path = fi.getAbsolutePath();

				if(!excludes.contains(path)) {

					index.add(path);

					// Each entry's File.length is added, counted against the used-space total read
					// at the start of the pass.
					progress += fi.length();
					l.currentFile(fi);

					if(fi.isDirectory())
						traverse(fi.listFiles());
				}
			}
		}
	}
	
	private void commit(boolean complete) {		
		int n = index.size();
		
		// With no paths gathered, the provider is not touched at all.
		if(n>0) {
			Context c = SolidExplorerApplication.getAppContext();
			Provider p = (Provider) c.getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
			// The version row and old-index cleanup happen only when a complete pass stored every
			// path. The index is cleared either way.
			if(p.bulkIndexInsert(index, indexVersion) == n && complete) {

				long space = StorageInfoManager.getStorageDeviceUsedSpace(indexRoot.getAbsolutePath());
				ContentValues v = new ContentValues();
				v.put(Provider.VER_TABLE_ID, indexRoot.getAbsolutePath());
				v.put(Provider.VERSION, indexVersion);
				v.put(Provider.VER_TABLE_SPACE, space);
				p.insert(Provider.VER_TABLE, v);
				
				// The index_age preference defaults to 1 and is passed to deleteOld after each
				// complete pass.
				int age = Integer.parseInt(SolidExplorerApplication.getPreferences().getString("index_age", "1"));
				p.deleteOld(age);
			}
			
			index.clear();
		}
	}
	
	public void pauseIndexing() {
		pause = true;
	}
	
	/**
	 * Wakes the thread only if it is paused and has not finished a pass, and reports whether it
	 * did.
	 */
	public boolean resumeIndexing() {
		boolean resumed = false;
		
		if(pause && state != STATE_DONE) {
		
			synchronized(lock) {
				pause=false;
				lock.notify();
				resumed = true;
			}
		}
		
		return resumed;
	}
	
	/**
	 * Unlike resumeIndexing, this ignores state, so it also starts a new pass after STATE_DONE.
	 */
	public void forceResume() {
		if(pause) {
			synchronized(lock) {
				pause=false;
				lock.notify();
			}
		}
	}
	
	public boolean isActive() {
		return state == STATE_WORKING;
	}
	
	public boolean isPaused() {
		return pause;
	}
	
	/**
	 * Seen at the next entry traverse visits.
	 */
	public void restart() {
		restart = true;
	}
	
	public interface IndexingListener {
		void indexingStarted(IndexerThread indexer);
		void currentFile(File file);
		void indexingFinished(IndexerThread indexer);
	}
}
