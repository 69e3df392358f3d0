/*
 * Stands for one file or folder inside a RAR file. The tree constructor, used by RARExplorer,
 * links each item to its parent, to its children by name, and to the explorer whose junrar archive
 * supplies its data. The header-only constructor, used by RARArchive, makes a standalone item with
 * no children or owner. A null header marks a folder known only from paths; it is reported as a
 * directory with zero size and time. Every write method throws.
 */
package pl.lorratec.explorer.RARExplorer;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class RARFileItem implements CBItem {

	private final String WRITE_ERR_MSG = "Writing to a RAR archive is not supported.";
	private FileHeader header;
	private String absPath;
	private String name;
	/**
	 * Keyed by name. It is null in items made from a header alone, so child lookups and listFiles
	 * need the tree constructor.
	 */
	private Map<String, RARFileItem> children;
	private RARFileItem parent;
	private RARExplorer owner;

	public RARFileItem(FileHeader header) {
		this.header = header;
		String itemname = header.getFileNameString();
		if (itemname.contains("\\")) {
			itemname = itemname.replace('\\', '/');
		}
		// Example: "docs\a.txt" gives the path "/docs/a.txt" and the name "a.txt".
		this.absPath = "/" + itemname;
		this.name = absPath.substring(absPath.lastIndexOf("/") + 1);
	}

	public RARFileItem(RARExplorer owner, RARFileItem parent,
			FileHeader header, String name) {
		this.children = new HashMap<String, RARFileItem>();
		this.parent = parent;
		this.header = header;
		this.name = name;
		// Paths here start from the root's file name with no leading '/': root "x.rar" with child
		// "a" gives "x.rar/a".
		this.absPath = parent != null ? parent.getAbsolutePath() + "/" + name : name;
		this.owner = owner;
	}

	/**
	 * put replaces any child of the same name along with its subtree, so callers check contains
	 * first to keep an existing subtree.
	 */
	public void addChild(String name, FileHeader fh) {
		this.children
				.put(name, new RARFileItem(owner, this, fh, name));
	}

	public void addChild(RARFileItem e) {
		this.children.put(e.getName(), e);
	}

	public void removeChild(String name) {
		this.children.remove(name);
	}

	public RARFileItem getChild(String childName) {
		return children.get(childName);
	}

	public void setFileHeader(FileHeader fh) {
		this.header = fh;
	}

	public boolean contains(String childName) {
		return children.containsKey(childName);
	}

	@Override
	public InputStream getData() throws Explorer.ExplorerException {
		try {
			// Extraction uses the owner's shared archive, so it needs an item made by the tree
			// constructor.
			return owner.rarfile.getInputStream(header);
		} catch (RarException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public long lastModified() {
		return header == null ? 0 : header.getMTime().getTime();
	}

	@Override
	public long length() {
		return header == null ? 0 : header.getFullUnpackSize();
	}

	@Override
	public boolean isDirectory() {
		// A missing header counts as a directory, which lets folders known only from paths be
		// browsed.
		return header != null ? header.isDirectory() : true;
	}

	@Override
	public String getAbsolutePath() {
		return absPath;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public String getParent() {
		// Without a parent, the path is cut at the last '/', so "/dir/pic.jpg" gives "/dir", and the
		// root, whose path is its plain name, gives "".
		return parent == null ? absPath.substring(0, Math.max(absPath.lastIndexOf("/"), 0))
				: parent.getAbsolutePath();
	}

	@Override
	public CBItem getParentFile() {
		return parent;
	}

	@Override
	public CBItem[] listFiles() {
		// The empty array only sets the result type; the order follows the HashMap, which is
		// unspecified.
		RARFileItem[] empty = {};
		return children.values().toArray(empty);
	}

	@Override
	public CBItem[] listFiles(Explorer.Filter f) {
		List<RARFileItem> files = new ArrayList<RARFileItem>();
		for (RARFileItem r : children.values()) {
			// Each child is tested in turn; the result keeps HashMap order.
			if (f.accept(r)) {
				files.add(r);
			}
		}
		CBItem[] result = {};
		return files.toArray(result);
	}

	@Override
	public boolean exists() {
		// An item made for a name its parent does not hold does not exist.
		return parent == null || parent.contains(name);
	}

	@Override
	public boolean mkdir() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public boolean mkfile() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public boolean delete() throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public boolean renameTo(String target) throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean isHidden() {
		// Names that start with a dot are treated as hidden.
		return name.startsWith(".");
	}

	@Override
	public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
		throw new Explorer.ExplorerException(WRITE_ERR_MSG);
	}

	@Override
	public boolean typeEquals(CBItem o) {
		return o instanceof RARFileItem;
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
	public FileProperties getProperties(){
		return new FileProperties(name, getParent(), length(), lastModified(), isDirectory(), ThumbnailManager.canLoadThumbnail(this));
	}

	@Override
	public int getOptimalBufferSize() {
		return 4096;
	}
}
