/*
 * Background worker that walks one directory tree, reports names matching a case-insensitive
 * pattern to the SearchListener, and on its first full walk stores every visited path in the
 * search Provider. The thread sleeps until updateQuery supplies a pattern. If updateQuery or
 * matchAnyOccurence is called while a walk runs, traverse throws Restart and the walk begins
 * again. Once a commit has stored every path, later wake-ups skip the walk entirely.
 */
package pl.lorratec.explorer.search;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

public class SearcherThread extends Thread {
	
	// thrown from traverse() to abandon the current pass and start over
	private class Restart extends Exception {}
	
	private Pattern pattern;
	private Searcher.SearchListener sl;
	/**
	 * Starts true, so run blocks until the first updateQuery, and is set true again after each
	 * pass.
	 */
	private volatile boolean wait;
	private volatile boolean restart;
	private ArrayList<String> excludes;
	private ArrayList<String> index;
	private long indexVersion;
	/**
	 * Becomes true only when the provider accepts every gathered path; from then on run skips
	 * walking and traverse stops collecting paths.
	 */
	private boolean commited = false;
	private String root;
	private int excludesCount;
	private String query;
	private DeviceInfo device;
	/**
	 * %s is replaced by the quoted query, and (?i) makes the match ignore case. For the query doc,
	 * MATCH_ANY matches MyDoc.txt and doc1, while MATCH_START (the default) matches only doc1.
	 */
	private static final String MATCH_ANY = "^.*(?i)%s.*";
	private static final String MATCH_START = "^(?i)%s.*";
	
	public SearcherThread(String root, Searcher.SearchListener sl) {
		this.root = root;
		this.sl = sl;
		
		// Creation time in milliseconds; it tags every path this worker stores and its version
		// row.
		indexVersion = Calendar.getInstance().getTimeInMillis();
		excludes = new ArrayList<String>();
		wait = true;
		
		setPriority(MIN_PRIORITY);
		
		index = new ArrayList<String>();
		query = MATCH_START;
		
		StorageInfoManager sim = StorageInfoManager.getInstance();
		device = sim.getStorageDeviceForExactPath(root);
		
		// device is non-null only when root is exactly a device path, and only then is that
		// device's .android_secure folder skipped.
		if(device != null) {
			File asec = new File(device.getPath(), ".android_secure");
			if(asec.exists())
				addExclude(asec.getAbsolutePath());
		}
	}
	
	public void setRoot(CBFile root) {
		this.root = root.getAbsolutePath();
	}
	
	public void addExclude(String excl) {
		synchronized (excludes) {
			excludes.add(excl);
			excludesCount = excludes.size();
		}
	}
	
	public void matchAnyOccurence(boolean match) {
		// Only the template changes here; the pattern is rebuilt at the next updateQuery.
		this.query = match? MATCH_ANY : MATCH_START;
		restart = true;
	}
	
	public void updateQuery(String query) {
	
		// Pattern.quote makes regex characters in the query match literally, so a.b matches only
		// names containing a.b.
		pattern = Pattern.compile(this.query.replace("%s", Pattern.quote(query)));
		// A sleeping thread is woken; a running walk is instead flagged to throw Restart at its
		// next entry so that it restarts with the new pattern.
		if(wait){
			synchronized(this) {
				wait=false;
				notify();
			}
		} else {
			wait=false;
			restart=true;
		}
	}
	
	@Override
	public void run() {

		try {
			
			while(!interrupted()) {
				try {
					restart=false;
					if(wait) synchronized (this) { while(wait) wait(); }
					if(!commited) {
						sl.searchStart();
						setPriority(NORM_PRIORITY);
						traverse(new CBFile(root).listFiles());
						
						commit(true);
						setPriority(MIN_PRIORITY);
						sl.searchFinish();
					}
					wait=true;
				} catch(Restart r) {
					// Paths from the abandoned walk are dropped; the loop then repeats with
					// restart reset and wait still false, so a new walk starts at once.
					index.clear();
				}
			}
		} catch (InterruptedException e) {		
			// An interrupted pass still commits what it gathered, but not as a complete index.
			if(!commited) commit(false);
			index.clear();
		}
	}

	private void traverse(File[] f) throws Restart, InterruptedException {
		if(f!=null) {

			for(File fi : f) {
				if(restart) {
					restart=false;
					throw new Restart();
				}
				if(interrupted()) throw new InterruptedException();

				String path = fi.getAbsolutePath();

				// An excluded path is skipped together with its whole subtree.
				if(!excludes.contains(path)) {
					String name = fi.getName();

					if(pattern.matcher(name).matches()) {
						sl.fileFound(new CBFile(path));
					}

					if(!commited)
						index.add(path);
			
					if(fi.isDirectory())
						traverse(fi.listFiles());
				}
			}
		}
	}
	
	private void commit(boolean complete) {		
		int n = index.size();
		
		Context c = SolidExplorerApplication.getAppContext();
		Provider p = (Provider) c.getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		// commited is set only when the insert count equals n. The version row is added only for a
		// complete pass on a worker rooted at a device, with that device's used space.
		if(p.bulkIndexInsert(index, indexVersion) == n) {
			
			commited=true;
			if(device != null && complete) {
				long space = StorageInfoManager.getStorageDeviceUsedSpace(root);
				
				ContentValues v = new ContentValues();
				v.put(Provider.VER_TABLE_ID, device.getPath());
				v.put(Provider.VERSION, indexVersion);
				v.put(Provider.VER_TABLE_SPACE, space);
				p.insert(Provider.VER_TABLE, v);
			}
		}
		// Paths are cleared even after a short insert; commited stays false, so the next wake-up
		// walks and collects again.
		index.clear();
	}
}
