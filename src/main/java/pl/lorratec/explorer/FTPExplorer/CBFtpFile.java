/*
 * Represents one path on an FTP server as a CBItem, keeping an FTPFile entry as the local record
 * of its type, size and date and sending server actions through the owner's ftp client. Items come
 * from a directory listing, from a bare path, or from a path plus a source item whose details are
 * copied or fetched from the server. Most server calls rethrow the client's exceptions as
 * Explorer.ExplorerException. mkdir, mkfile and renameTo(String) update the cached entry only
 * after the server call returns.
 */
package pl.lorratec.explorer.FTPExplorer;

import android.os.Environment;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class CBFtpFile implements CBItem {
	private   String   parentDir;
	private   String   absPath;
	private   String   name;
	/**
	 * Local record of type, size and modified date; length, lastModified, isDirectory and isFile
	 * read only this, so they make no server round trip.
	 */
	private   FTPFile  file;
	private   FTPExplorer owner;
	/**
	 * exists holds the server's answer but is trusted only once existChecked is true.
	 */
	private   boolean  exists = false;
	private boolean existChecked = false;

	@Override
	public long length() {
		return file.getSize();
	}

	public CBFtpFile(FTPFile f,String parentDir,FTPExplorer owner){
		this.parentDir=parentDir;
		this.absPath=parentDir+"/"+f.getName();
		this.name=f.getName();
		this.file=f;
		this.owner=owner;
		// exists is set, yet existChecked stays false, so the first exists() call still queries
		// the server.
		exists = true;
	}

	public CBFtpFile(String absPath,FTPExplorer owner) {
		// absPath must contain a slash: "/docs/a.txt" gives parentDir "/docs" and name "a.txt",
		// and "/a.txt" gives an empty parentDir. With no slash, lastIndexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		parentDir = absPath.substring(0, absPath.lastIndexOf("/"));
		this.absPath=absPath;
		this.name=absPath.substring(absPath.lastIndexOf("/")+1);
		this.owner=owner;
		// No server call here: type, size and date stay as a new FTPFile leaves them until mkdir
		// or mkfile sets them.
		this.file = new FTPFile();
		file.setName(name);}

	/**
	 * Resolves the entry's properties on the server unless the source is an FTP entry.
	 *
	 * @param absPath
	 * @param owner
	 * @param src
	 */
	public CBFtpFile(String absPath,FTPExplorer owner,CBItem src) {
		parentDir = absPath.substring(0, absPath.lastIndexOf("/"));
		this.absPath=absPath;
		this.name=absPath.substring(absPath.lastIndexOf("/")+1);
		this.owner=owner;
		// An FTP source shares its FTPFile object, so later changes made through either item show
		// in both; existChecked stays false on this path.
		if(src instanceof CBFtpFile){
			this.file = ((CBFtpFile)src).getEntry();
		}else {
			this.file = new FTPFile();
			file.setName(name);
			try {
				// Three separate queries; if one throws, the later ones are skipped and the catch
				// below picks defaults by how far exists got.
				exists = owner.ftp.fileExists(absPath);
				Date d = owner.ftp.modifiedDate(absPath);
				file.setModifiedDate(d);
				long size = owner.ftp.fileSize(absPath);
				file.setSize(size);
				// Size alone decides the type: 1024 gives a file, while 0 or less gives a
				// directory.
				if (size > 0) {
					file.setType(FTPFile.TYPE_FILE);
				} else {
					file.setType(FTPFile.TYPE_DIRECTORY);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// exists is still false when fileExists threw or answered false, so the item is
				// taken as a file sized like src. Otherwise the path exists but the date or size
				// query failed, and it is taken as a directory dated now.
				if (!exists) {
					file.setModifiedDate(Calendar.getInstance().getTime());
					file.setType(FTPFile.TYPE_FILE);
					if(src!=null)
						file.setSize(src.length());
				} else {
					file.setModifiedDate(Calendar.getInstance().getTime());
					file.setType(FTPFile.TYPE_DIRECTORY);

				}
			}
			// Set on every non-FTP source, even after a failure, so exists() never asks the server
			// again for this item.
			existChecked=true;
		}
	}


	@Override
	public InputStream getData() throws Explorer.ExplorerException {
		try {
			// The stream comes from the owner's client for absPath; each listed failure is
			// rethrown as ExplorerException with the cause kept.
			return owner.ftp.retrieveInputStream(absPath);
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPDataTransferException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		try {
			// Writes go to absPath through the owner's client; failures are wrapped as in getData.
			return owner.ftp.retrieveOutputStream(absPath);
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPDataTransferException e) {
			throw new Explorer.ExplorerException(e);
		}
	}


	public FTPFile getEntry() {
		return file;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name){
		this.name=name;
		// Keeps the entry's name in step, but absPath and parentDir are unchanged, so server calls
		// still use the old path.
		file.setName(name);
	}

	@Override
	public long lastModified() {
		// An item built from a path alone, or a listing entry without a date, has none: 0.
		return file.getModifiedDate() == null ? 0 : file.getModifiedDate().getTime();
	}

	@Override
	public int getOptimalBufferSize() {
		return 4096;
	}

	@Override
	public boolean isDirectory() {
		// Both this and isFile read the cached type, so an entry typed as neither answers false to
		// both.
		return this.file.getType()==FTPFile.TYPE_DIRECTORY;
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
	public String getAbsolutePath() {
		return absPath;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public String getParent() {
		return parentDir;
	}

	@Override
	public CBFtpFile getParentFile() {
		return null;
	}

	@Override
	public CBFtpFile[] listFiles() throws Explorer.ExplorerException {
		try {
			// One listing call; each entry becomes an item under this path, with its type, size
			// and date taken from the listing.
			FTPFile[] org= owner.ftp.list(absPath);
			CBFtpFile[] files= new CBFtpFile[org.length];
			for(int i=0;i<org.length;i++){
				files[i]=new CBFtpFile(org[i],absPath,owner);
			}
			return files;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPDataTransferException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPAbortedException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPListParseException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public CBItem[] listFiles(Explorer.Filter f) throws Explorer.ExplorerException {
		try {
			FTPFile[] org= owner.ftp.list(absPath);
			CBFtpFile[] files= new CBFtpFile[org.length];
			int accepted=0;
			for(int i=0;i<org.length;i++){
				// The filter sees only the entry name. With 5 entries and 3 accepted, slots 0 to 2
				// are filled and copied into a 3-long array; if all pass, the first array is
				// returned as is.
				if(f.accept(org[i].getName())){
					files[accepted]=new CBFtpFile(org[i],absPath,owner);
					accepted++;
				}
			}
			if(accepted!=files.length){
				CBFtpFile[] temp =new CBFtpFile[accepted];
				System.arraycopy(files, 0, temp, 0, accepted);
				files=temp;
			}
			return files;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPDataTransferException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPAbortedException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPListParseException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean exists() {
		// Answers from the cache once checked. The first call asks the server, and an exception
		// there counts as not existing and is cached too.
		if(existChecked){
			return exists;
		}
		try {
			exists=owner.ftp.fileExists(absPath);
			existChecked=true;
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
			exists=false;
			existChecked=true;
		}
		return false;
	}

	@Override
	public boolean mkdir() throws Explorer.ExplorerException {
		try {
			owner.ftp.createDirectory(absPath);
			// These run only after createDirectory returns, so a failed call leaves the cached
			// entry as it was.
			file.setSize(0);
			file.setModifiedDate(Calendar.getInstance().getTime());
			file.setType(FTPFile.TYPE_DIRECTORY);
			return true;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	public String[] list() {
		return null;
	}

	@Override
	public boolean isFile() {
		return this.file.getType()==FTPFile.TYPE_FILE;
	}

	@Override
	public boolean renameTo(String target) throws Explorer.ExplorerException {
		try {
			// On success absPath becomes target, which must be a full path containing a slash, and
			// name is the part after the last slash.
			owner.ftp.rename(absPath, target);
			file.setName(target);
			absPath=target;
			name=absPath.substring(absPath.lastIndexOf("/")+1);
			return true;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
		// Only the destination's path is used, so any CBItem kind can name the target.
		return renameTo(dst.getAbsolutePath());
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean isHidden() {
		// Dot-prefix rule: ".profile" is hidden, "profile" is not.
		return this.name.startsWith(".");
	}

	@Override
	public boolean delete() throws Explorer.ExplorerException {
		try {
			// A folder, emptied first by the delete thread, takes the remove-directory command.
			if (isDirectory())
				owner.ftp.deleteDirectory(absPath);
			else
				owner.ftp.deleteFile(absPath);
			return true;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	public boolean renameTo(CBFile cbFile) throws Explorer.ExplorerException {
		try {
			// Renames on the server only: absPath, name and the entry keep their old values,
			// unlike renameTo(String).
			owner.ftp.rename(absPath,cbFile.getAbsolutePath());
			return true;
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean typeEquals(CBItem o) {
		// True for any FTP item, whatever its server or path.
		return o instanceof CBFtpFile;
	}

	@Override
	public boolean isArchive() {
		// The (?i) flag makes the extension match case-blind, so "photos.ZIP" and "a.tar.gz" match
		// while "zipfile" does not.
		return name.matches("^.*\\.(?i)(zip|rar|tar|gz)$");
	}

	@Override
	public boolean mkfile() throws Explorer.ExplorerException {
		try {
			// create an empty local file and upload it
			File tmp = new File(Environment.getExternalStorageDirectory()+"/Android/data/pl.lorratec.explorer/temp/"+name);
			tmp.getParentFile().mkdirs();
			// createNewFile returns false when a file of that name is already there; then nothing
			// is uploaded and false is returned.
			boolean success = tmp.createNewFile();
			if (success) {
				try {
					owner.ftp.upload(tmp);
				} finally {
					// Also when the upload fails, so a later mkfile of that name is not refused.
					tmp.delete();
				}
				// Reached only after upload returns, so a failed upload leaves the cached type and
				// size untouched.
				file.setSize(0);
				file.setModifiedDate(Calendar.getInstance().getTime());
				file.setType(FTPFile.TYPE_FILE);
			}
			return success;
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		} catch (IllegalStateException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPIllegalReplyException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPDataTransferException e) {
			throw new Explorer.ExplorerException(e);
		} catch (FTPAbortedException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public FileProperties getProperties() {
		// Name, parent, size, date and type come from the cached fields; only the thumbnail flag
		// is computed elsewhere.
		return new FileProperties(name,parentDir, length(),
				lastModified(),isDirectory(), ThumbnailManager.canLoadThumbnail(this));
	}

}
