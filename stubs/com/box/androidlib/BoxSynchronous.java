// Stand-in for the unserved Box library: synchronous calls that work on a local folder (system property "box.root", default <java.io.tmpdir>/box).
package com.box.androidlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An item's id is its index in a table of paths, kept while the app runs: folder 0 is the root, and
 * a renamed or moved item (with everything under it) keeps its id. On Android java.io.tmpdir is the
 * app's cache folder.
 */
public class BoxSynchronous {
	public static final File ROOT = new File(System.getProperty("box.root",
			new File(System.getProperty("java.io.tmpdir"), "box").getPath()));
	static final String LOGIN = "Box";
	private static BoxSynchronous instance;
	private final List<File> nodes = new ArrayList<File>();

	private BoxSynchronous() {
		ROOT.mkdirs();
		nodes.add(ROOT);
	}

	/**
	 * The API key, and the token in every call below, are ignored, so any token works, while the
	 * Box service refuses a token it did not issue.
	 */
	public static synchronized BoxSynchronous getInstance(String apiKey) {
		if (instance == null)
			instance = new BoxSynchronous();
		return instance;
	}

	private synchronized long idOf(File f) {
		int id = nodes.indexOf(f);
		if (id < 0) {
			nodes.add(f);
			id = nodes.size() - 1;
		}
		return id;
	}

	private synchronized File node(long id) throws IOException {
		if (id < 0 || id >= nodes.size() || !nodes.get((int) id).exists())
			throw new IOException("No such item: " + id);
		return nodes.get((int) id);
	}

	private synchronized boolean moveNode(File from, File to) {
		if (to.exists() || !from.renameTo(to))
			return false;
		String prefix = from.getPath() + File.separator;
		for (int i = 0; i < nodes.size(); i++) {
			String path = nodes.get(i).getPath();
			if (path.equals(from.getPath()))
				nodes.set(i, to);
			else if (path.startsWith(prefix))
				nodes.set(i, new File(to, path.substring(prefix.length())));
		}
		return true;
	}

	private DAO.BoxFolder folder(File f) {
		DAO.BoxFolder folder = new DAO.BoxFolder(idOf(f), f.equals(ROOT) ? "" : f.getName(), f.lastModified() / 1000);
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory())
					folder.getFoldersInFolder().add(folder(c));
				else
					folder.getFilesInFolder().add(file(c));
			}
		}
		return folder;
	}

	private DAO.BoxFile file(File f) {
		return new DAO.BoxFile(idOf(f), f.getName(), f.length(), f.lastModified() / 1000);
	}

	/**
	 * The whole tree under the folder.
	 */
	public ResponseParsers.AccountTreeResponseParser getAccountTree(String token, long folderId, String[] params) throws IOException {
		// params is ignored here, so options passed to the real call have no effect.
		return new ResponseParsers.AccountTreeResponseParser(folder(node(folderId)));
	}

	public ResponseParsers.UserResponseParser getAccountInfo(String token) throws IOException {
		return new ResponseParsers.UserResponseParser(new DAO.User(LOGIN));
	}

	public InputStream getInputStream(String token, long fileId) throws IOException {
		return new FileInputStream(node(fileId));
	}

	/**
	 * getFolder() is null if the folder could not be made.
	 */
	public ResponseParsers.FolderResponseParser createFolder(String token, long parentId, String name, boolean share) throws IOException {
		File f = new File(node(parentId), name);
		// share is ignored: the new folder is never shared, unlike the real call.
		return new ResponseParsers.FolderResponseParser(f.mkdir() ? folder(f) : null);
	}

	public String delete(String token, String type, long id) throws IOException {
		// type is ignored; an item is found by its id alone.
		return delete(node(id)) ? "s_delete_node" : "e_delete_node";
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				delete(c);
		}
		return f.delete();
	}

	public String rename(String token, String type, long id, String newName) throws IOException {
		File f = node(id);
		return moveNode(f, new File(f.getParentFile(), newName)) ? "s_rename_node" : "e_rename_node";
	}

	public String move(String token, String type, long id, long destFolderId) throws IOException {
		File f = node(id);
		return moveNode(f, new File(node(destFolderId), f.getName())) ? "s_move_node" : "e_move_node";
	}

	/**
	 * The copy, made in the folder under the item's name; a name already there is an IOException.
	 */
	public ResponseParsers.FileResponseParser copy(String token, String type, long id, long destFolderId) throws IOException {
		File f = node(id);
		File to = new File(node(destFolderId), f.getName());
		if (to.exists())
			throw new IOException("Already exists: " + to.getName());
		copy(f, to);
		return new ResponseParsers.FileResponseParser(file(to));
	}

	private static void copy(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.mkdir())
				throw new IOException("Cannot create " + dst);
			for (File c : src.listFiles())
				copy(c, new File(dst, c.getName()));
			return;
		}
		write(new FileInputStream(src), dst);
	}

	private static void write(InputStream in, File dst) throws IOException {
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads in to its end into the file (replacing one of the same name) and closes it. The
	 * progress listener and handler are not used.
	 */
	public ResponseParsers.FileResponseParser upload(String token, String action, InputStream in, String fileName, long destFolderId,
			Object listener, Object handler) throws IOException {
		File f = new File(node(destFolderId), fileName);
		write(in, f);
		return new ResponseParsers.FileResponseParser(file(f));
	}
}
