/*
 * Implemented by the tab pages: statProgress takes running walk totals, and showStat takes the
 * finished tree.
 */
package pl.lorratec.explorer.SpaceAnalysis;

public interface FileStatDisplayer {
	
	public abstract void statProgress(long size, int files, int dirs, String path);
	public abstract void showStat(Node node);

}
