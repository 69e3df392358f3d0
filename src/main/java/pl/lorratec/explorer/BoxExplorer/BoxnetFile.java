/*
 * Represents one node of an in-memory mirror of a Box account: it wraps a library file entry or
 * folder entry, or neither for an item not yet created, together with its parent, its child nodes
 * keyed by absolute path, and a path built from the parent's path and its name. Names, sizes,
 * times and listings come from the entry and the child map, while create, delete, rename and move
 * call the service synchronously. Only on the expected response status do they update the entry,
 * the parent's children and BoxExplorer's path map together. Because nodes are keyed by path in
 * two places, any path change also re-roots the whole subtree.
 */
package pl.lorratec.explorer.BoxExplorer;

import com.box.androidlib.BoxSynchronous;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseParsers.FolderResponseParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;

public class BoxnetFile implements CBItem {

	private BoxSynchronous box;
	/**
	 * Which entry is set decides isFile and isDirectory; with neither set, exists() is false.
	 */
	private BoxFile bfile;
	private BoxFolder bfolder;
	private String token;
	/**
	 * Keyed by each child's absolute path, so a child whose path changes must be removed and
	 * re-added.
	 */
	private Map<String, BoxnetFile> children;
	private BoxnetFile parent;
	private String path;

	public BoxnetFile(BoxSynchronous box, BoxFolder bf, BoxnetFile parent, String token) {
		this.box = box;
		this.bfolder = bf;
		this.token = token;
		this.parent = parent;
		// Root gets "/", so a root child's path starts with two slashes, e.g. "//Docs".
		this.path = parent == null ? "/" : parent.getAbsolutePath() + "/" + bf.getFolderName();
		children = new HashMap<String, BoxnetFile>();

	}

	public BoxnetFile(BoxSynchronous box, BoxFile bf, BoxnetFile parent, String token) {
		this.box = box;
		this.bfile = bf;
		this.token = token;
		this.parent = parent;
		this.path = parent == null ? "/" : parent.getAbsolutePath() + "/" + bf.getFileName();
		children = new HashMap<String, BoxnetFile>();
	}

	/**
	 * The parent is looked up by the path before its last slash, e.g. "//new" gives "/" (root) and
	 * "//Docs/new" gives "//Docs"; it is null if that folder isn't registered.
	 */
	public BoxnetFile(BoxSynchronous box, String path, String token) {
		this.box = box;
		this.token = token;
		this.path = path;
		children = new HashMap<String, BoxnetFile>();
		parent = BoxExplorer.getFileForPath(token, path.substring(0, path.lastIndexOf('/')));
	}

	public String getToken() {
		return token;
	}

	public void addChild(BoxnetFile f) {
		children.put(f.getAbsolutePath(), f);
	}

	/**
	 * Compares node values, not path keys.
	 */
	public boolean contains(BoxnetFile f) {
		return children.containsValue(f);
	}

	public String getType() {
		return isFile() ? "file" : "folder";
	}

	public void setEntry(BoxFile bf) {
		this.bfile = bf;
	}

	public void setEntry(BoxFolder bf) {
		this.bfolder = bf;
	}

	public BoxFile getFileEntry() {
		return bfile;
	}

	public BoxFolder getFolderEntry() {
		return bfolder;
	}

	@Override
	public InputStream getData() throws Explorer.ExplorerException {
		try {
			return box.getInputStream(token, getId());
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}

	}

	@Override
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		return null;
	}

	public long getId() {
		return isFile() ? bfile.getId() : bfolder.getId();
	}

	/**
	 * 0 for root, the same id connect loads the tree from.
	 */
	public long getParentId() {
		return parent == null ? 0 : parent.getId();
	}

	@Override
	public String getName() {
		// A node not yet created takes its name from the text after the last slash of its path.
		return exists() ? (isFile() ? bfile.getFileName() : bfolder.getFolderName()) : path
				.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public long lastModified() {
		// The entry holds seconds; times 1000 gives milliseconds, e.g. 1500 becomes 1500000.
		return 1000 * (isFile() ? bfile.getUpdated() : bfolder.getUpdated());
	}

	/**
	 * Stored as given, and lastModified multiplies it by 1000, so the value is in seconds.
	 */
	public void setLastModified(long time) {
		if (isFile()) {
			bfile.setUpdated(time);
		} else {
			bfolder.setUpdated(time);
		}
	}

	@Override
	public long length() {
		return isFile() ? bfile.getSize() : 0;
	}

	@Override
	public FileProperties getProperties() {
		return new FileProperties(getName(), getParent(), length(), lastModified(), isDirectory(), false);
	}

	@Override
	public boolean isDirectory() {
		return bfolder != null;
	}

	@Override
	public int getOptimalBufferSize() {
		return 4096;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public String getParent() {
		return parent == null ? null : parent.getAbsolutePath();
	}

	@Override
	public BoxnetFile getParentFile() {
		return parent;
	}

	@Override
	public CBItem[] listFiles() throws Explorer.ExplorerException {
		// The listing is a new array in HashMap order, empty rather than null for a file or an
		// empty folder.
		BoxnetFile[] empty = new BoxnetFile[0];
		return children.values().toArray(empty);
	}

	@Override
	public CBItem[] listFiles(Explorer.Filter f) throws Explorer.ExplorerException {
		BoxnetFile[] empty = new BoxnetFile[0];
		ArrayList<BoxnetFile> files = new ArrayList<BoxnetFile>();
		for (BoxnetFile c : children.values())
			if (f.accept(c.getName()))
				files.add(c);
		return files.toArray(empty);
	}

	@Override
	public boolean exists() {
		return bfile != null || bfolder != null;
	}

	@Override
	public boolean mkdir() throws Explorer.ExplorerException {
		try {
			// The folder is created under the parent's id, using the name taken from the path. It
			// then joins its parent's children and the map, where its own content looks it up.
			FolderResponseParser frp = box.createFolder(token, getParentId(), getName(), false);
			bfolder = frp.getFolder();
			return join(bfolder);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	/**
	 * A new item that the service made (entry not null) joins its parent's children and the map.
	 */
	private boolean join(Object entry) {
		if (entry != null) {
			parent.addChild(this);
			BoxExplorer.addToMap(this);
		}
		return entry != null;
	}

	@Override
	public boolean mkfile() throws Explorer.ExplorerException {
		try {
			// An empty upload into the parent's folder, then it joins its parent and the map.
			bfile = box.upload(token, "upload", new ByteArrayInputStream(new byte[0]), getName(), getParentId(), null, null).getFile();
			return join(bfile);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean delete() throws Explorer.ExplorerException {
		try {
			// Only "s_delete_node" counts as success; any other reply returns false and leaves the
			// tree unchanged.
			String respond = box.delete(token, isFile() ? "file" : "folder", getId());
			if (respond.equals("s_delete_node")) {
				BoxExplorer.removeFromMap(this);
				getParentFile().children.remove(getAbsolutePath());
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean isFile() {
		return bfile != null;
	}

	@Override
	public boolean renameTo(String target) throws Explorer.ExplorerException {
		// The target is split at its last slash, e.g. "//Docs/b.txt" gives parent "//Docs" and
		// name "b.txt"; a different parent is handled as a move, which keeps the current name.
		int slash = target.lastIndexOf('/');
		String parent = target.substring(0, slash);
		String name = target.substring(slash + 1);
		try {
			if (parent.equals(getParent())) {
				return rename(name);
			} else {
				return move(parent);
			}
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	public boolean rename(String newName) throws IOException {
		// Any reply other than "s_rename_node" returns false with the tree unchanged.
		String respond = box.rename(token, isFile() ? "file" : "folder", getId(), newName);
		if (respond.equals("s_rename_node")) {
			if (isFile()) {
				bfile.setFileName(newName);
			} else {
				bfolder.setFolderName(newName);
			}
			// The map and the parent's children are keyed by path, so the entry must be removed
			// before path changes and re-added afterwards, and the contents take the new path.
			BoxExplorer.removeFromMap(this);
			parent.children.remove(path);
			// getParent is the parent's path, e.g. "//Docs" + "/b.txt".
			path = getParent() + "/" + newName;
			BoxExplorer.addToMap(this);
			parent.addChild(this);
			adopt(children);
			return true;
		} else {
			return false;
		}
	}

	public boolean move(String targetDir) throws IOException {
		// targetDir must be a registered folder path; its node's id is the destination sent to the
		// service.
		long destId = BoxExplorer.getFileForPath(token, targetDir).getId();
		String respond = box.move(token, isFile() ? "file" : "folder", getId(), destId);
		if (respond.equals("s_move_node")) {
			BoxExplorer.removeFromMap(this);
			parent.children.remove(path);
			parent = BoxExplorer.getFileForPath(token, targetDir);
			// The path is rebuilt from the new parent and the unchanged name, before the node is
			// registered again.
			path = targetDir + "/" + getName();
			BoxExplorer.addToMap(this);
			parent.addChild(this);
			adopt(children);
			return true;
		} else {
			return false;
		}
	}

	public boolean rename(BoxnetFile dst) throws IOException {
		// On success this node's entry, and for a folder its children, pass to dst, which takes
		// this node's place in the map and in its parent's children; dst's path was fixed when dst
		// was built.
		String respond = box.rename(token, isFile() ? "file" : "folder", getId(), dst.getName());
		if (respond.equals("s_rename_node")) {
			if (isFile()) {
				bfile.setFileName(dst.getName());
				dst.setEntry(bfile);
			} else {
				bfolder.setFolderName(dst.getName());
				dst.setEntry(bfolder);
				dst.adopt(children);
			}
			BoxExplorer.removeFromMap(this);
			parent.children.remove(path);
			BoxExplorer.addToMap(dst);
			dst.parent.children.put(dst.getAbsolutePath(), dst);
			return true;
		} else {
			return false;
		}
	}

	public boolean move(BoxnetFile target) throws IOException {
		// Only the destination folder id is sent, taken from the target's parent.
		long destId = target.getParentId();
		String respond = box.move(token, isFile() ? "file" : "folder", getId(), destId);
		if (respond.equals("s_move_node")) {
			BoxExplorer.removeFromMap(this);
			parent.children.remove(path);
			// target is registered under its own path, then given this node's entry and, for a
			// folder, its children.
			BoxExplorer.addToMap(target);
			target.parent.children.put(target.getAbsolutePath(), target);
			if (isFile()) {
				target.setEntry(bfile);
			} else {
				target.setEntry(bfolder);
				target.adopt(children);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes kids this node's children, each with a path under this node's path (in the map too),
	 * and so on down the tree.
	 */
	private void adopt(Map<String, BoxnetFile> kids) {
		// kids is the old map, often this node's own children, so replacing the field before the
		// loop leaves the iteration intact.
		children = new HashMap<String, BoxnetFile>();
		for (BoxnetFile c : kids.values()) {
			BoxExplorer.removeFromMap(c);
			c.parent = this;
			c.path = path + "/" + c.getName();
			BoxExplorer.addToMap(c);
			addChild(c);
			// The child passes its own old map, which the recursive call replaces in the same way.
			c.adopt(c.children);
		}
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
		// dst must be a BoxnetFile with a parent: the same parent means a rename to dst's name,
		// otherwise a move into dst's parent.
		BoxnetFile file = (BoxnetFile) dst;
		try {
			if (file.getParent().equals(getParent())) {
				return rename(file);
			} else {
				return move(file);
			}
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean typeEquals(CBItem o) {
		return o instanceof BoxnetFile;
	}

	@Override
	public boolean isExternalStorage() {
		return false;
	}

	@Override
	public boolean isInternalStorage() {
		return false;
	}

}
