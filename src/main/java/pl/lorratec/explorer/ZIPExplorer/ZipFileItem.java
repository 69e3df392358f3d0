/*
 * Models one node of the tree an explorer builds over a zip archive: a name, a path starting with
 * "/", a child map keyed by name, a parent link and an optional zip4j header. A node without a
 * header is a folder that only entry names imply, and the root is one such node. The explorer
 * makes nodes through the parent-based constructor, the owner-based one resolves a node from a
 * path, and a detached item is built from a bare ZipFile for an archive entry. Reads go through
 * the header's input stream, while creating, deleting, renaming and writing throw
 * ExplorerException.
 */
package pl.lorratec.explorer.ZIPExplorer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

/**
 * Represents a single entry or directory in the zip archive
 */
public class ZipFileItem implements CBItem{
	
	private String absPath, name;
	
	private FileHeader header;
	private ZipExplorer owner;
	/** The zip of a detached item, which has no owner. */
	private ZipFile zip;
	/**
	 * Keyed by child name, so adding a child whose name is already taken replaces the earlier one.
	 */
	private Map<String, ZipFileItem> children;
	private ZipFileItem parent;
	private boolean isFile = false;
		
	public ZipFileItem(ZipFile file, String absPath) {
		
		children = new HashMap<String, ZipFileItem>();
		this.absPath = absPath;		
		// A folder's name ends with a slash, which its item's name leaves out.
		name = new File(absPath).getName();
		zip = file;
		
		// A lookup error is printed and leaves the header null, so the item then reads as a folder
		// with no data.
		try {
			header = file.getFileHeader(absPath);	
		} catch (ZipException e) {
			e.printStackTrace();
		}

	}

	public ZipFileItem(ZipExplorer owner, ZipFileItem parent, FileHeader e, String name){
		
		children = new HashMap<String, ZipFileItem>();
		this.parent = parent;
		header = e;
		this.name = name;
		// The path extends the parent's: the root, with no parent and an empty name, gets "/", its
		// child "docs" gets "/docs", and that child's "a.txt" gets "/docs/a.txt".
		String path = (parent == null) ? "/" : parent.getAbsolutePath();
				
		absPath = path.equals("/") ? (path + name) : (path + "/" + name);
			
		this.owner = owner;
	}
	
	public ZipFileItem(ZipExplorer owner, String absPath) {
		children = new HashMap<String, ZipFileItem>();
		
		this.absPath = absPath;		
		// The name is the text after the last slash. The parent is found by walking the owner's
		// tree along the path up to that slash, so "/docs/a.txt" looks under "/docs/".
		int i = absPath.lastIndexOf("/");
		name = absPath.substring(i + 1);		
			
		try {
			header = owner.zipfile.getFileHeader(absPath);	
		} catch (ZipException e) {
			e.printStackTrace();
		}
		this.owner = owner;
		setParent(absPath.substring(0, absPath.lastIndexOf("/") + 1));
	}

	public ZipFile getZip(){
		return owner.zipfile;
	}
	
	public FileHeader getEntry(){
		return header;
	}
	
	public void addChild(String name, FileHeader e){
		children.put(name, new ZipFileItem(owner, this, e, name));
	}
	
	public void addChild(ZipFileItem e){
		children.put(e.getName(), e);
	}
	
	public void removeChild(String name){
		children.remove(name);
	}
	
	public void setParent(ZipFileItem parent){
		this.parent = parent;
	}
	
	public void setEntry(FileHeader e){
		this.header = e;	
	}

	/**
	 * Walks from the owner's root through each non-empty part. A part with no matching child
	 * leaves the parent null, and the path "/" leaves the root.
	 */
	public void setParent(String path) {
		String[] paths = path.split("/");
		ZipFileItem dir = owner.root;
		
		for(String s : paths){
			if (!s.equals("")){
				dir = dir.getChild(s);
				
				if (dir == null) {
					parent = null;
					break;
				}
			}
		}
		
		parent = dir;
	}
	
	public ZipFileItem getChild(String childName){
		return children.get(childName);
	}
	
	public boolean contains(String childName){
		return children.containsKey(childName);
	}
	
	@Override
	public String getAbsolutePath() {
		return absPath;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isDirectory() {
		// A node without a header is treated as a folder.
		return (header != null) ? header.isDirectory() : true;
	}
	           
	@Override
	public InputStream getData() throws Explorer.ExplorerException {
		ZipInputStream inputStream = null;
		
		if (header != null){
			try {
				// A detached item has no owner and reads through its own zip; without a header the
				// result is null.
				inputStream = (owner == null ? zip : owner.zipfile).getInputStream(header);
			} catch (ZipException e) {
				throw new Explorer.ExplorerException(e);
			}
		}
	
		return inputStream;
	}
	
	@Override
	public long lastModified() {
		// The header's DOS time is converted to Java milliseconds; without a header the time is 0.
		return (header != null) ? Zip4jUtil.dosToJavaTme(header.getLastModFileTime()) : 0;
	}

	@Override
	public long length() {
		return (header != null) ? header.getUncompressedSize() : 0;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public String getParent() {
		return (parent == null) ? "/" : parent.getAbsolutePath();
	}
	
	@Override
	public ZipFileItem getParentFile() {
		return parent;
	}
	
	@Override
	public CBItem[] listFiles() {
		ZipFileItem[] c = new ZipFileItem[0];		
		// Children come in hash map order, not sorted.
		return children.values().toArray(c);
	}

	@Override
	public boolean exists() {
		// The root has no name in the zip.
		if (absPath.equals("/")) return true;
		try {
			// Looks the name up without its leading slash, then as a folder, whose name ends with a
			// slash, and replaces the cached header with the result. A folder that only the names
			// of its entries imply has no header but is in the tree.
			header = owner.zipfile.getFileHeader(absPath.substring(1));		
			if (header == null) header = owner.zipfile.getFileHeader(absPath.substring(1) + "/");
			return header != null || (parent != null && parent.contains(name));
		} catch (ZipException e) {
			e.printStackTrace();
		}
			
		return false;
	}

	@Override
	public boolean mkdir() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Creating directories is not supported");
	}

	@Override
	public boolean delete() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Deleting zip content is not supported");
	}

	@Override
	public boolean isFile() {
		// Without a header the isFile field decides, and nothing here sets it, so implied folders
		// are never files.
		return (header != null) ? !header.isDirectory() : isFile;
	}

	@Override
	public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Renaming files inside zip file is not supported");
	}
	
	@Override
	public boolean renameTo(String target) throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Renaming files inside zip file is not supported");
	}
	
	@Override
	public boolean canWrite() {
		return true;
	}
	
	@Override
	public boolean isHidden() {
		return name.startsWith(".");
	}
	
	@Override
	public String toString(){
		return getName();
	}

	@Override
	public CBItem[] listFiles(Explorer.Filter f) {
		
		List<ZipFileItem> files = new ArrayList<ZipFileItem>();
		
		for(ZipFileItem r : children.values()){
			if (f.accept(r)) files.add(r);
		}
			
		CBItem[] a = new CBItem[0];
		
		return files.toArray(a);
	}

	@Override
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Writing via stream is not supported");
	}

	@Override
	public boolean typeEquals(CBItem o) {
		return o instanceof ZipFileItem;
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public boolean mkfile() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException("Creating empty files is not supported");
	}

	@Override
	public boolean isExternalStorage() {
		return false;
	}

	@Override
	public boolean isInternalStorage() {
		return false;
	}

	@Override
	public FileProperties getProperties() {
		return new FileProperties(getName(), getParent(), length(), lastModified(), isDirectory(), ThumbnailManager.canLoadThumbnail(this));
	}

	@Override
	public int getOptimalBufferSize() {
		// Suggests a 4096-byte buffer for copying this item's data.
		return 1024 * 4;
	}

}
