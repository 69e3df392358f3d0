package pl.lorratec.explorer.SMBExplorer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer.ExplorerException;
import pl.lorratec.explorer.Explorer.Filter;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class CBSmbFile implements CBItem {
	/**
	 * Replaced by renameTo(String) so the item follows the renamed file; renameTo(CBItem) leaves
	 * it pointing at the old one.
	 */
	private SmbFile file;

	public CBSmbFile(SmbFile file) {
		this.file = file;
	}

	public CBSmbFile(String url) throws MalformedURLException {
		file = new SmbFile(url);
	}

	/**
	 * Each call opens a new stream that the caller owns and must close; the three checked
	 * exceptions are rethrown as ExplorerException.
	 */
	public InputStream getData() throws ExplorerException {
		try {
			return new SmbFileInputStream(file);
		} catch (SmbException e) {
			throw new ExplorerException(e);
		} catch (MalformedURLException e) {
			throw new ExplorerException(e);
		} catch (UnknownHostException e) {
			throw new ExplorerException(e);
		}
	}
	
	public OutputStream getOutputStream() throws ExplorerException {
		try {
			return file.getOutputStream();
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
	}

	/**
	 * A name ending in "/", as for directories and shares, loses it, so "docs/" becomes "docs".
	 */
	public String getName() {
		String name = file.getName();
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		return name;
	}

	public boolean isArchive() {
		return false;
	}

	public long lastModified() {
		return file.getLastModified();
	}

	/**
	 * Gives 0 when the SMB query fails, so an empty file and a failed lookup look the same.
	 */
	public long length() {
		long len = 0;
		try {
			len = file.length();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return len;
	}

	/**
	 * Gives false on any SMB error, so browse treats an unreachable directory as a plain item.
	 */
	public boolean isDirectory() {
		boolean isDir = false;
		try {
			isDir = file.isDirectory();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return isDir;
	}

	public String getAbsolutePath() {
		return shrinkPath(file.getPath());
	}

	private String shrinkPath(String path) {
		String result = path.substring(path.indexOf("://") + 3);
		if (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	public boolean canRead() {
		boolean result = false;
		try {
			result = file.canRead();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getParent() {
		return shrinkPath(file.getParent());
	}

	/**
	 * The parent is built with the same credentials; the result is null if the URL is rejected,
	 * which upOneLevel checks for.
	 */
	public CBItem getParentFile() {
		CBSmbFile result = null;
		try {
			result = new CBSmbFile(new SmbFile(file.getParent(), (NtlmPasswordAuthentication) file.getPrincipal()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public CBItem[] listFiles() throws ExplorerException {
		try {
			SmbFile[] files = file.listFiles();
			CBSmbFile[] cbFiles = new CBSmbFile[files.length];
			for (int i = 0; i < files.length; i++)
				cbFiles[i] = new CBSmbFile(files[i]);

			return cbFiles;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}

	/**
	 * The filter sees the bare SmbFile name, which still ends in "/" for directories. With 5
	 * entries and 3 accepted, the first 3 slots are copied into a 3-element array.
	 */
	public CBItem[] listFiles(Filter f) throws ExplorerException {
		try {
			SmbFile[] files = file.listFiles();
			CBSmbFile[] cbFiles = new CBSmbFile[files.length];
			int added = 0;
			for (int i = 0; i < files.length; i++)
				if (f.accept(files[i].getName())) {
					cbFiles[added] = new CBSmbFile(files[i]);
					added++;
				}

			// The array cannot contain null elements, so they will be removed
			if (added != cbFiles.length) {
				CBSmbFile[] cbFiles2 = new CBSmbFile[added];
				System.arraycopy(cbFiles, 0, cbFiles2, 0, added);
				cbFiles = cbFiles2;
			}
			return cbFiles;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean exists() {
		boolean ex = false;
		try {
			ex = file.exists();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return ex;
	}

	/**
	 * Returns true whenever no exception is thrown, so failure shows only as an ExplorerException;
	 * mkfile and delete behave the same way.
	 */
	public boolean mkdir() throws ExplorerException {
		try {
			file.mkdir();
			return true;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}
	
	public boolean mkfile() throws ExplorerException {
		try {
			file.createNewFile();
			return true;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean delete() throws ExplorerException {
		try {
			file.delete();
			return true;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean isFile() {
		boolean isF = false;
		try {
			isF = file.isFile();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return isF;
	}

	public boolean renameTo(String newName) throws ExplorerException {
		try {
			// newName is a path without a scheme, such as "host/share/dir/b.txt", as built from
			// getParent() plus the new name. The item then stands for the renamed file.
			SmbFile dest = new SmbFile("smb://" + newName, (NtlmPasswordAuthentication) file.getPrincipal());
			file.renameTo(dest);
			file = dest;
			return true;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		} catch (MalformedURLException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean canWrite() {
		boolean result = false;
		try {
			result = file.canWrite();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isHidden() {
		boolean result = false;
		try {
			result = file.isHidden();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The cast fails with ClassCastException for any item that is not a CBSmbFile.
	 */
	public boolean renameTo(CBItem newName) throws ExplorerException {
		try {
			file.renameTo(((CBSmbFile) newName).getSmbFile());
			return true;
		} catch (SmbException e) {
			throw new ExplorerException(e);
		}
	}

	public SmbFile getSmbFile() {
		return file;
	}

	/**
	 * True for any SMB item, whatever server or share it is on.
	 */
	public boolean typeEquals(CBItem obj) {
		return obj instanceof CBSmbFile;
	}

	public boolean isExternalStorage() {
		return false;
	}

	public boolean isInternalStorage() {
		return false;
	}

	/**
	 * Each getter here makes its own SMB request.
	 */
	public FileProperties getProperties() {
		return new FileProperties(getName(), getParent(), length(), lastModified(), isDirectory(), ThumbnailManager.canLoadThumbnail(this));
	}
	
	/**
	 * 32 * 1024 = 32768 bytes; SMBExplorer sets its own buffer_size to 8 KiB separately.
	 */
	public static final int OPTIMAL_BUFFER_SIZE = 32 * 1024;
	
	public int getOptimalBufferSize() {
		return OPTIMAL_BUFFER_SIZE;
	}
}
