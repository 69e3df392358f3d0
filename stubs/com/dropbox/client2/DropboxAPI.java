// Stand-in for the unserved Dropbox SDK: the storage calls work on a local folder (system property "dropbox.root", default <java.io.tmpdir>/dropbox).
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

/**
 * Paths are "/"-rooted, repeated slashes are accepted ("//a" is "/a"), and "" names nothing. On Android
 * java.io.tmpdir is the app's cache folder.
 */
public class DropboxAPI<SESS_T extends Session> {
	public static final File ROOT = new File(System.getProperty("dropbox.root",
			new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
		ROOT.mkdirs();
	}

	public SESS_T getSession() {
		return session;
	}

	public static class Account {
		public String displayName;
	}

	public static class Entry {
		public String path;
		public String modified;
		public long bytes;
		public boolean isDir;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		public String parentPath() {
			int slash = path.lastIndexOf('/');
			return slash <= 0 ? "/" : path.substring(0, slash);
		}
	}

	public interface UploadRequest {
		public void abort();

		public Entry upload() throws DropboxException;
	}

	public Account accountInfo() throws DropboxException {
		Account a = new Account();
		// Always this fixed name, and never an error for a bad session, unlike the SDK, which
		// reads the signed-in user's account.
		a.displayName = "Dropbox";
		return a;
	}

	private static String normalize(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	private static File file(String path) {
		return new File(ROOT, normalize(path));
	}

	private static File existing(String path) throws DropboxException {
		File f = file(path);
		if (path.length() == 0 || !f.exists())
			throw new DropboxException("Not found: " + path);
		return f;
	}

	private static File free(String path) throws DropboxException {
		File f = file(path);
		if (f.exists())
			throw new DropboxException("Already exists: " + path);
		return f;
	}

	private static Entry entry(String path, File f) {
		Entry e = new Entry();
		e.path = normalize(path);
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = RESTUtility.dateFormat().format(new Date(f.lastModified()));
		return e;
	}

	/**
	 * fileLimit, hash and rev are ignored: the listing is never capped, never answered as
	 * unchanged, and always shows the current file.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = existing(path);
		Entry e = entry(path, f);
		if (list) {
			e.contents = new ArrayList<Entry>();
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children)
					e.contents.add(entry(e.path + "/" + c.getName(), c));
			}
		}
		return e;
	}

	public InputStream getFileStream(String path, String rev) throws DropboxException {
		try {
			return new FileInputStream(existing(path));
		} catch (FileNotFoundException e) {
			throw new DropboxException(e);
		}
	}

	public Entry createFolder(String path) throws DropboxException {
		File f = free(path);
		if (!f.mkdirs())
			throw new DropboxException("Cannot create folder " + path);
		return entry(path, f);
	}

	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		// Always overwrites and ignores parentRev, unlike the SDK's putFile, which keeps an
		// existing file and stores the new one under another name.
		return putFileOverwriteRequest(path, is, length, listener).upload();
	}

	/**
	 * upload() reads the stream to its end into the file; after abort() it stops at the next read
	 * with IllegalStateException and leaves no file.
	 */
	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		// length and listener are ignored, so no progress is reported.
		return new UploadRequest() {
			private volatile boolean aborted;

			public void abort() {
				aborted = true;
			}

			public Entry upload() throws DropboxException {
				File f = file(path);
				try {
					OutputStream out = new FileOutputStream(f);
					try {
						byte[] buf = new byte[4096];
						int len;
						while (is != null && (len = is.read(buf)) > 0) {
							if (aborted)
								throw new IllegalStateException("Upload aborted");
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					if (f.isFile())
						f.delete();
					throw new DropboxException(e);
				} catch (IllegalStateException e) {
					f.delete();
					throw e;
				}
				return entry(path, f);
			}
		};
	}

	public Entry copy(String from, String to) throws DropboxException {
		File dst = free(to);
		try {
			copy(existing(from), dst);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(to, dst);
	}

	private static void copy(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.mkdir())
				throw new IOException("Cannot create " + dst);
			for (File c : src.listFiles())
				copy(c, new File(dst, c.getName()));
			return;
		}
		InputStream in = new FileInputStream(src);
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

	public Entry move(String from, String to) throws DropboxException {
		File dst = free(to);
		if (!existing(from).renameTo(dst))
			throw new DropboxException("Cannot move " + from + " to " + to);
		return entry(to, dst);
	}

	public void delete(String path) throws DropboxException {
		delete(existing(path));
	}

	private static void delete(File f) throws DropboxException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				delete(c);
		}
		if (!f.delete())
			throw new DropboxException("Cannot delete " + f.getName());
	}
}
