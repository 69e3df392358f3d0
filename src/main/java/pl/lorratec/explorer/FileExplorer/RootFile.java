/*
 * Presents an LSEntry as a CBFile: size, type, owner, group and permissions come from the entry
 * rather than from the file system, and exists always reports true. For a link entry, isDirectory
 * and isFile ask the file system through the superclass, and listing is done on the link's target.
 * After such a listing, the name and path report the linked ones.
 */
package pl.lorratec.explorer.FileExplorer;

import pl.lorratec.explorer.Explorer;

public class RootFile extends CBFile {

	private LSEntry ls;
	private boolean linked;

	public RootFile(LSEntry ls) {
		super(ls.getPath());
		this.ls = ls;
		linked = false;
	}
	
	public long length() {
		return ls.getSize();
	}
	
	public void setOwners(String owner, String group) {
		ls.setOwners(owner, group);
	}
	
	
	public boolean isDirectory() {
		return ls.isLink() ? super.isDirectory() : ls.isDirectory();
	}
	
	public boolean isFile() {
		return ls.isLink() ? super.isFile() : ls.isFile();
	}
	
	public boolean exists() {
		return true;
	}
	
	public String getName() {
		return linked ? ls.getLinkedName() : super.getName();
	}
	
	public String getAbsolutePath() {
		return linked ? ls.getLinkedPath() : super.getAbsolutePath();
	}
	
	public CBFile[] listFiles(Explorer.Filter f) {
		linked = ls.isLink();
		return linked ? new CBFile(ls.getLinkedPath()).listFiles(f) : super.listFiles(f);
	}
	
	public CBFile[] listFiles() {
		linked = ls.isLink();
		return linked ? new CBFile(ls.getLinkedPath()).listFiles() : super.listFiles();
	}
	
	public String getPermissions() {
		return ls.getPermissions();
	}
	
	public String getOwner() {
		return ls.getOwner();
	}
	
	public String getGroup() {
		return ls.getGroup();
	}
}
