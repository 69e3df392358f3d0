/*
 * Builds a tree of sizes for files and folders by walking CBItems depth first, with each Node
 * summing its entries' sizes. With stats on, the walk also keeps child Nodes and feeds every file
 * into a TypeSummary and a ten-entry Ranking shared by the whole walk. It also leaves out storage
 * device paths collected at the starting item. A ProgressListener hears of each entry visited, and
 * an interrupt on the walking thread aborts the walk with ExplorerException.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

public class Node implements Comparable<Node> {
	private long totalSize;
	private int numFiles;
	private int numDirs;
	private String name;
	private String path;
	private boolean isFile;
	private Vector<Node> children;
	private TypeSummary sum;
	private Ranking<Node> top10;

	public Node() {
	}

	/**
	 * Root over several items: each item becomes a child walked with stats, all sharing one
	 * ranking, one summary and one exclusion list. An excluded item is left out, and a top-level
	 * file is also added to the summary and ranking here. The root takes the parent path of the
	 * first item as its name and path.
	 */
	public void traverse(CBItem[] files, ProgressListener listener) throws Explorer.ExplorerException {	
		List<String> excludes = new ArrayList<String>();

		top10 = new Ranking<Node>(10);
		sum = new TypeSummary();

		children = new Vector<Node>();
		for(CBItem f : files) {	
			Node n = new Node();
			try {			
				n.traverse(f, top10, sum, excludes, true, true, listener);
			} catch(ExclusionException e) {
				continue;
			}
			children.add(n);
			if(n.isFile()) {
				sum.add(f);
				top10.add(n);
			}
			totalSize += n.getSize();
			numFiles += n.getFilesCount();
			numDirs += n.getDirsCount();
		}
		// compareTo orders by size ascending, so the reversed order puts the largest first: sizes
		// 5, 20, 10 become 20, 10, 5.
		Collections.sort(children, Collections.reverseOrder());
		name = files[0].getParent();
		path = name;		
	}

	public void traverse(CBItem f, boolean makeStats, ProgressListener listener) throws Explorer.ExplorerException {
		try {
			// Uses a fresh ranking, summary and exclusion list for a single root. If that root is
			// itself excluded, the exception is swallowed and the node keeps only its name and
			// path.
			traverse(f, new Ranking<Node>(10), new TypeSummary(), new ArrayList<String>(), makeStats, true, listener);
		} catch(ExclusionException e) {
		}
	}

	private class ExclusionException extends Exception {
		public ExclusionException() {
			super();
		}		
	}

	private void traverse(CBItem f, Ranking<Node> topTen, TypeSummary sum, List<String> excludes, boolean makeStats, boolean first, ProgressListener listener) throws Explorer.ExplorerException, ExclusionException {

		// Only the starting item of a stats walk records the shared summary and ranking and
		// collects the device exclusions; nested calls pass first as false.
		if(first && makeStats) {
			this.sum = sum;
			top10 = topTen;
			StorageInfoManager sim = StorageInfoManager.getInstance();
			List<DeviceInfo> d = sim.getDevicesAccessibleFromPath(f.getAbsolutePath());
			for(DeviceInfo di : d)
				excludes.add(di.getPath());
			DeviceInfo di = sim.getStorageDeviceForExactPath(f.getAbsolutePath());
			if(di != null) {
				File asec = new File(di.getPath(), ".android_secure");
				if(asec.exists())
					excludes.add(asec.getAbsolutePath());
			}
		}

		name = f.getName();
		path = f.getAbsolutePath();

		// Throwing rather than returning tells the caller to skip this entry, which then adds
		// neither the node nor its size.
		if(excludes == null || excludes.contains(path))
			throw new ExclusionException();
		if(f.isFile()) {
			isFile = true;
			totalSize = f.length();
			listener.prog(totalSize, isFile, name);
		} else {
			isFile = false;
			listener.prog(0, isFile, name);
			if(makeStats)
				children = new Vector<Node>();

			// A null listing is treated as an empty directory.
			CBItem[] files = f.listFiles();
			if(files != null) {
				for(CBItem file : files) {

					// Checked before each entry, so an interrupt stops a deep walk quickly;
					// interrupted() also clears the status.
					if(Thread.interrupted())
						throw new Explorer.ExplorerException();

					Node n = new Node();

					try {
						n.traverse(file, topTen, sum, excludes, makeStats, false, listener);
					} catch(ExclusionException e) {
						continue;
					}

					if(makeStats)
						children.add(n);

					totalSize += n.getSize();

					// Only this directory's direct entries are counted here; counts inside child
					// directories are not added in.
					if(file.isDirectory())
						numDirs++;
					else {								
						numFiles++;
						if(makeStats) {
							sum.add(file);					
							topTen.add(n);
						}
					}
				}
			}
			// Only the starting node sorts its children, so deeper child lists keep their listing
			// order.
			if(first) {
				if(children != null && children.size() > 0)
					Collections.sort(children, Collections.reverseOrder());
			}				
		}
	}	

	public Node(String name, long size) {
		this.name = name;
		totalSize = size;
		path = name;
	}

	/**
	 * Returns the first ten children as a view into the list, not a copy; these are the largest
	 * only where the list was sorted.
	 */
	public List<Node> getTop10Children() {
		if(children == null)
			return null;
		if(children.size() <= 10)
			return children;
		else 
			return children.subList(0, 10);
	}

	public boolean isFile() {
		return isFile;
	}

	public int getFilesCount() {
		return numFiles;
	}

	public int getDirsCount() {
		return numDirs;
	}

	public Vector<Node> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Ranking<Node> getTop10() {
		return top10;
	}

	public TypeSummary getTypeSummary() {
		return sum;
	}

	public long getSize() {
		return totalSize;
	}

	public int compareTo(Node other) {
		return totalSize > other.totalSize ? 1 : totalSize < other.totalSize ? -1 : 0;
	}

	@Override
	public String toString() {
		return name + "\nSize: " + totalSize;
	}

	/**
	 * Keeps running totals across every prog call until reset. For example, a folder and then
	 * files of 100 and 50 bytes give progress(0,0,1), then (100,1,1), then (150,2,1). The last
	 * argument passed on is the entry's name, not its full path.
	 */
	public static abstract class ProgressListener {
		private long size;
		private int files;
		private int dirs;

		private void prog(long size, boolean file, String name) {
			this.size += size;
			if(file)
				files++;
			else
				dirs++;
			progress(this.size, files, dirs, name);
		}

		public void reset() {
			size = 0;
			files = 0;
			dirs = 0;
		}

		protected abstract void progress(long size, int files, int dirs, String path);
	}

}
