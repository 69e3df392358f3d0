/*
 * Splits a file-name search under one directory across SearcherThread workers and passes each
 * control call on to all of them. The constructor builds one worker for each storage device
 * reachable from the directory, plus a main worker for the directory itself. Excludes are set so
 * that no device's tree is walked by two workers. Callers set options, call start, then feed
 * queries through updateQuery, which wakes the workers; finish interrupts them all.
 */
package pl.lorratec.explorer.search;

import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

public class Searcher {
	
	public static interface SearchListener {
		public void fileFound(CBFile f);
		public void searchStart();
		public void searchFinish();
	}
	
	private List<SearcherThread> threads;
	private List<DeviceInfo> devices;
	
	public Searcher(String dir, SearchListener sl) {
		
		SearcherThread main = new SearcherThread(dir, sl);
		devices = StorageInfoManager.getInstance().getDevicesAccessibleFromPath(dir);
		threads = new ArrayList<SearcherThread>();
		
		// one thread per device reachable from dir; the main thread skips their paths
		for(DeviceInfo info : devices) {
			
			String path = info.getPath();
			SearcherThread t = new SearcherThread(path, sl);
			
			// Each device worker skips the device roots reported as reachable from its own path,
			// so their trees are left to their own workers.
			for(DeviceInfo i : StorageInfoManager.getInstance().getDevicesAccessibleFromPath(path))
				t.addExclude(i.getPath());
			
			threads.add(t);
			main.addExclude(path);
		}
		
		threads.add(main);
	}
	
	public void setRoot(CBFile root) {
		for(SearcherThread t : threads)
			t.setRoot(root);
	}
	
	public void matchAnyOccurence(boolean match) {
		for(SearcherThread t : threads)
			t.matchAnyOccurence(match);
	}
	
	public void start() {
		for(SearcherThread t : threads)
			t.start();
	}
	
	public void finish() {
		for(SearcherThread t : threads) {
			t.interrupt();
		}
	}
	
	public void updateQuery(String query) {
		for(SearcherThread t : threads)
			t.updateQuery(query);
	}
}
