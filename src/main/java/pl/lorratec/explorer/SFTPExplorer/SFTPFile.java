/*
 * Represents one remote path on a shared ChannelSftp as a CBItem, caching the SftpATTRS taken from
 * a directory listing or from a stat call. Size, type and date come from that cache, while reads,
 * writes, listing, creation, deletion and renames go straight to the channel. When stat fails the
 * attributes stay null, and the item then reports itself as a missing, empty, non-directory file.
 */
package pl.lorratec.explorer.SFTPExplorer;

import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer.ExplorerException;
import pl.lorratec.explorer.Explorer.Filter;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class SFTPFile implements CBItem {
	private ChannelSftp client;
	private SftpATTRS attrs;
	private String name;
	private String absPath;
	private SFTPFile parent;
	
	/**
	 * Builds a child from a listing entry; the parent is kept, so getParent and getParentFile use
	 * it.
	 */
	public SFTPFile(ChannelSftp client,LsEntry entry,SFTPFile parent) {
	this.parent = parent;
	this.client = client;
	this.attrs = entry.getAttrs();
	this.name = entry.getFilename();
	this.absPath = parent.getAbsolutePath()+"/"+name;
	}
	
	/**
	 * Used for the explorer's directory listing, where the parent is known only as a path and
	 * getParentFile returns null.
	 */
	public SFTPFile(ChannelSftp client,LsEntry entry,String parent) {
	this.client = client;
	this.attrs = entry.getAttrs();
	this.name = entry.getFilename();
	this.absPath = parent+"/"+name;
	}
	
	/**
	 * Reads the attributes itself; when stat throws, attrs stays null and exists() returns false.
	 */
	public SFTPFile(ChannelSftp client,String absPath) {		
		this.client = client;
		this.absPath = absPath;		
		this.name = absPath.substring(absPath.lastIndexOf("/")+1);
		
		try {
			this.attrs = client.stat(absPath);
		} catch (SftpException e) {
			e.printStackTrace();
		}
	}
	
	public InputStream getData() throws ExplorerException {
		try {
			return client.get(absPath);
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}
	
	public OutputStream getOutputStream() throws ExplorerException {
		try {
			return client.put(absPath);
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}

	public String getName() {
		return name;
	}
	
	public boolean isArchive() { return false; }

	@Override
	public long lastModified() {
		// SFTP reports times in seconds
		return attrs == null ? System.currentTimeMillis() : attrs.getMTime() * 1000L;
	}

	@Override
	public long length() {
		return attrs == null ? 0 : attrs.getSize();
	}

	@Override
	public boolean isDirectory() {
		return attrs == null ? false : attrs.isDir();
	}
	
	public String getAbsolutePath() {
		return absPath;
	}
	
	@Override
	public boolean canRead() {
		return true;
	}

	public String getParent() {
		// Without a parent object the path is cut at its last slash, so "/var/log/x" gives
		// "/var/log".
		return parent == null ? absPath.substring(0,absPath.lastIndexOf('/')) : parent.getAbsolutePath();
	}
	
	public CBItem getParentFile() {
		return parent;
	}

	@Override
	public CBItem[] listFiles() throws ExplorerException {
		try {
			Vector v = client.ls(absPath);
			Log.d("Explorer","List: "+absPath);
			// The array is sized for every entry except the two dot entries, which the loop skips.
			CBItem[] files = new CBItem[v.size()-2];
			
			int count = 0;
			for (int i = 0; i < v.size() && count < files.length; i++) {
				String name = ((LsEntry) v.elementAt(i)).getFilename();
				if (!name.equals(".") && !name.equals("..")) files[count++] = new SFTPFile(client,(LsEntry) v.elementAt(i),this);
			}
			return files;
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean exists() {
		return attrs != null;
	}
	
	public boolean mkdir() throws ExplorerException {
		try {
			client.mkdir(absPath);
			// Refreshes the cached attributes so isDirectory and exists reflect the new directory.
			attrs = client.stat(absPath);
			return true;
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}
	
	public boolean mkfile() throws ExplorerException {
		try {
			// Uploading an empty stream creates a zero-length file at absPath.
			client.put(new ByteArrayInputStream(new byte[0]), absPath);
			attrs = client.stat(absPath);
			return true;
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}

	public boolean delete() throws ExplorerException {
		try {
			// Uses the cached attributes to choose between removing a directory and removing a
			// file.
			if (isDirectory()) client.rmdir(absPath);
			else client.rm(absPath);
			return true;
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}
	
	public boolean isFile() {
		return !isDirectory();
	}

	public boolean renameTo(String target) throws ExplorerException {
		try {
			client.rename(absPath, target);
			// Path and name are updated only after the server accepts the rename; the cached
			// attributes are kept.
			absPath = target;
			name = absPath.substring(absPath.lastIndexOf("/")+1);
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}		
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}
	
	public boolean isExternalStorage() { return false; }
	
	public boolean isInternalStorage() { return false; }

	@Override
	public boolean isHidden() {
		return name.startsWith(".");
	}

	@Override
	public CBItem[] listFiles(Filter f) throws ExplorerException{
		try {
			Vector v = client.ls(absPath);
			Log.d("Explorer","List: "+absPath);
			CBItem[] files = new CBItem[v.size()-2];
			int accepted = 0;
			for (int i = 0; i < v.size() && accepted < files.length; i++) {
				LsEntry e = (LsEntry) v.elementAt(i);
				String name = ((LsEntry) v.elementAt(i)).getFilename();
				if (!name.equals(".") && !name.equals("..") && f.accept(e.getFilename())) {
					files[accepted] = new SFTPFile(client,e,this);
					accepted++;
				}
			}
			
			// When the filter rejected entries, the filled prefix is copied into an array of
			// exactly the accepted count.
			if (accepted != files.length) {
				SFTPFile[] result = new SFTPFile[accepted];
				System.arraycopy(files, 0, result, 0, accepted);
				files = result;
			}
			return files;
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}
	}

	@Override
	public boolean renameTo(CBItem dst)throws ExplorerException {
		try {
			client.rename(absPath, dst.getAbsolutePath());
			absPath = dst.getAbsolutePath();
			name = absPath.substring(absPath.lastIndexOf("/")+1);
		} catch (SftpException e) {
			throw new ExplorerException(e);
		}		
		return true;
	}

	public boolean typeEquals(CBItem o) {
		return o instanceof SFTPFile;
	}

	@Override
	public FileProperties getProperties() {
		return new FileProperties(name,getParent(),length(),lastModified(),isDirectory(),ThumbnailManager.canLoadThumbnail(this));
	}
	
	public int getOptimalBufferSize() { return 4096; }
}
