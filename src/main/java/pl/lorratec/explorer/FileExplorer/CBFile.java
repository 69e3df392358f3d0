/*
 * Wraps java.io.File as the explorer's local file item and falls back to a root shell where the
 * plain Java file calls lack permission. Each constructor except the URI one asks
 * StorageInfoManager whether the exact path is a storage device root, and records that as the
 * internal or external flag. Listing uses File.listFiles only for readable directories that lie on
 * a known storage device. Otherwise it asks FileExplorer for a text listing and wraps each line as
 * a RootFile. Delete, rename and mkdir use the normal call when the relevant directory is
 * writable, and otherwise run rm, mv or mkdir through Console after su, remounting the system
 * partition read-write and retrying once on an Error reply.
 */
package pl.lorratec.explorer.FileExplorer;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Console;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class CBFile extends File implements CBItem {

	/**
	 * Set once by checkIsStorageDevice in the constructor; both stay false for objects built from
	 * a URI, because that constructor skips the check.
	 */
	private boolean isInternalStorage = false;
	private boolean isExternalStorage = false;

	public CBFile(File dir, String name) {
		super(dir, name);
		checkIsStorageDevice(dir.getAbsolutePath() + "/" + name);
	}

	public CBFile(String path) {
		super(path);
		checkIsStorageDevice(path);		
	}
	
	public CBFile(String dirPath, String name) {
		super(dirPath, name);
		checkIsStorageDevice(dirPath + "/" + name);
	}

	public CBFile(URI uri) {
		super(uri);
	}
	
	public CBFile(CBItem item, String name) {
		super(item.getAbsolutePath() + "/" + name);
		checkIsStorageDevice(item.getAbsolutePath() + "/" + name);
	}

	/**
	 * Only an exact match on a device path sets a flag, so subdirectories of a storage root keep
	 * both flags false; any device type other than INTERNAL counts as external.
	 */
	private void checkIsStorageDevice(String path) {		
		DeviceInfo d = StorageInfoManager.getInstance()
				.getStorageDeviceForExactPath(path);
		if (d != null) {
			// type 0 is internal storage
			if (d.getType() == DeviceInfo.INTERNAL)
				isInternalStorage = true;
			else
				isExternalStorage = true;
		}
	}

	// Wraps a path in single quotes for the shell, escaping embedded quotes
	private static String quote(String s) {
		// For example a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and
		// reopens it, so the shell sees one argument.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public CBFile getParentFile() {		
		// Rewrapping the parent as a CBFile lets callers keep using the root-aware overrides; at
		// the filesystem root the parent is null and so is the result.
		File f = super.getParentFile();
		return f == null ? null : new CBFile(f.getAbsolutePath());
	}

	@Override
	public InputStream getData() throws Explorer.ExplorerException {
		try {
			return new FileInputStream(this);
		} catch (FileNotFoundException e) {
			throw new Explorer.ExplorerException(e);
		}
	}
	
	@Override
	public OutputStream getOutputStream() throws Explorer.ExplorerException {
		try {
			return new FileOutputStream(this);
		} catch (FileNotFoundException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public CBFile[] listFiles() {
		CBFile files[] = null;		
		
		// An unreadable directory is listed through FileExplorer.getRootDirListing; a null listing
		// leaves files null, so callers can receive null.
		if (!canRead()) {
			String out[] = FileExplorer.getRootDirListing(this);
			if (out != null) {
				if (out.length < 2)
					throw new Explorer.ExplorerException(
							R.string.Unable_to_read_root_directory);

				// The first two lines of the listing are skipped, so five lines yield three
				// RootFile entries; fewer than two lines is treated as a read failure.
				files = new RootFile[out.length - 2];
				for (int i = 2; i < out.length; i++) {
					files[i - 2] = new RootFile(new LSEntry(getAbsolutePath(),
							out[i]));
				}
			}
		} else if (StorageInfoManager.getInstance().getStorageDeviceForPath(
				getAbsolutePath()) == null) { // dir is not on a storage device
			// The directory is readable but not on a known storage device, so the listing still
			// comes from FileExplorer rather than File.listFiles.
			String out[] = FileExplorer.getDirListing(this);
			if (out != null) {
				if (out.length < 2)
					throw new Explorer.ExplorerException(
							R.string.Unable_to_read_root_directory);

				files = new RootFile[out.length - 2];
				for (int i = 2; i < out.length; i++) {
					files[i - 2] = new RootFile(new LSEntry(getAbsolutePath(),
							out[i]));
				}
			}
		} else { // else read files will work because dir is on mounted device
			// On a mounted storage device the plain File listing is used, and each entry is
			// rewrapped so that its storage flags are computed.
			File f[] = super.listFiles();
			
			files = new CBFile[f.length];
			for (int i = 0; i < f.length; i++) {
				files[i] = new CBFile(f[i].getAbsolutePath());
			}
		}
		return files;
	}
	
	/**
	 * Lists only subdirectories through plain File.listFiles with no root fallback; an unreadable
	 * directory gives an empty list rather than null.
	 */
	public List<CBFile> listDirectories() {
		File f[] = super.listFiles();
		List<CBFile> ret = new ArrayList<CBFile>();
		if (f != null) {			
			for (int i = 0; i < f.length; i++) {				
				if (f[i].isDirectory())
					ret.add(new CBFile(f[i].getAbsolutePath()));				
			}
			return ret;
		}
		return ret;
	}

	@Override
	public CBFile[] listFiles(Explorer.Filter f) {
		CBFile files[] = null;		
	
		
		if (!canRead()) {
			String out[] = FileExplorer.getRootDirListing(this);
			if (out != null) {			
				if (out.length < 2)
					throw new Explorer.ExplorerException(
							R.string.Unable_to_read_root_directory);

				files = new RootFile[out.length - 2];
				int counter = 0;
				// Each entry is written at slot counter, and counter advances only when the filter
				// accepts the name, so a rejected entry is overwritten by the next one. With a, b,
				// c and b rejected: a goes to slot 0, b to slot 1, c overwrites slot 1, and the
				// copy keeps two entries.
				for (int i = 2; i < out.length; i++) {
					files[counter] = new RootFile(new LSEntry(getAbsolutePath(),
							out[i]));
					if (f.accept(files[counter].getName())) counter++;
				}
				// Arrays.copyOf keeps the RootFile[] runtime type while trimming away the slots
				// past the last accepted entry.
				files = Arrays.copyOf(files, counter);
			}
		} else {
			int counter = 0;
			if (StorageInfoManager.getInstance().getStorageDeviceForPath(
					getAbsolutePath()) == null) {
				String out[] = FileExplorer.getDirListing(this);
				if (out == null)
					return files;
				if (out.length < 2)
					throw new Explorer.ExplorerException(
							R.string.Unable_to_read_root_directory);

				files = new RootFile[out.length - 2];

				for (int i = 2; i < out.length; i++) {
					files[counter] = new RootFile(new LSEntry(
							getAbsolutePath(), out[i]));
					if (f.accept(files[counter].getName())) counter++;
				}
			} else {				
				// Here only accepted files are wrapped, so counter counts both accepted entries
				// and filled slots.
				File fls[] = super.listFiles();
				files = new CBFile[fls.length];
				for (int i = 0; i < fls.length; i++) {
					if (f.accept(fls[i].getName())) {
						files[counter] = new CBFile(fls[i].getAbsolutePath());
						counter++;
					}
				}
			}
			// Trims the unused tail from either branch into a fresh CBFile[] of exactly counter
			// entries.
			if (counter != files.length) {
				CBFile[] temp = new CBFile[counter];
				System.arraycopy(files, 0, temp, 0, counter);
				files = temp;
			}
		}
		return files;
	}
	
	@Override
	public boolean delete() {
		// The cached thumbnail is removed first, located by this object's hashCode plus its name
		// under external storage, so it is gone even if the file delete then fails.
		File thumb = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
				"/Android/data/solidexplorer/thumbnails/" + hashCode() + getName());
		if (thumb.exists())
			thumb.delete();
		
		boolean result = false;
		// Without write access to the parent, rm -r runs as root, and the shell echoes OK or Error
		// so the outcome can be read back as text.
		if (!getParentFile().canWrite()) {
			try {
				Console c = Console.getInstance();
				c.su();
				String cmd = "if ( rm -r " + quote(getAbsolutePath()) + " ); then\n echo OK\n else\n echo Error\n fi\n";
				c.execute(cmd);
				String s = c.read(100);
				if (s.startsWith("Error")) {
					StorageInfoManager sim = StorageInfoManager.getInstance();
					// Only on an Error reply is a read-only system partition remounted read-write,
					// followed by exactly one retry; a second Error raises Operation_has_failed.
					if (sim.isSystemReadOnly() && !sim.mountSystemRW())
						throw new Explorer.ExplorerException(R.string.Can_not_write_to_the_system);
					c.execute(cmd);
					if (c.read(100).startsWith("Error"))
						throw new Explorer.ExplorerException(R.string.Operation_has_failed);
				}

				// An IOException from the console skips this line, so the method then returns
				// false instead of throwing.
				result = true;
			} catch (IOException e) {
			}
		} else {
			result = super.delete();
		}
 		return result;
	}

	@Override
	public boolean renameTo(String s) {
		// Refuses to overwrite: an existing target returns false before any rename is tried.
		CBItem f = new CBFile(s);
		if (f.exists())
			return false;
		return renameTo(f);
	}

	@Override
	public boolean renameTo(CBItem dst) {		
		boolean result = false;
		// Only CBFile targets are handled; any other CBItem returns false.
		if (dst instanceof CBFile) {			
			CBFile f = (CBFile) dst;
			// The plain rename is used only when both the source and the target's parent are
			// writable; otherwise mv runs as root.
			if (canWrite() && f.getParentFile().canWrite())
				result = super.renameTo(f);
			else {
				try {
					Console c = Console.getInstance();
					c.su();
					String cmd = "if ( mv " + quote(getAbsolutePath()) + " " + quote(dst.getAbsolutePath()) + " ); then\n echo OK\n else\n echo Error\n fi\n";
					c.execute(cmd);
					String s = c.read(100);
					StorageInfoManager sim = StorageInfoManager.getInstance();
					if (s.startsWith("Error")) {
						if (sim.isSystemReadOnly() && !sim.mountSystemRW())
							throw new Explorer.ExplorerException(R.string.Can_not_write_to_the_system);
						c.execute(cmd);
						if (c.read(100).startsWith("Error"))
							throw new Explorer.ExplorerException(R.string.Operation_has_failed);						
					}
					// After a root move, a system partition that is not read-only is remounted
					// read-only.
					if (!sim.isSystemReadOnly())
						sim.mountSystemRO();
					result = true;					
				} catch (IOException e) {
					throw new Explorer.ExplorerException(e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean mkdir() {
		boolean result = false;
		// Follows the same su, Error check, remount and single retry sequence as delete, and
		// returns false if the console throws IOException.
		if (!getParentFile().canWrite()) {
			try {
				Console c = Console.getInstance();
				c.su();
				String cmd = "if ( mkdir " + quote(getAbsolutePath()) + " ); then\n echo OK\n else\n echo Error\n fi\n";
				c.execute(cmd);
				String s = c.read(100);
				StorageInfoManager sim = StorageInfoManager.getInstance();
				if (s.startsWith("Error")) {					
					if (sim.isSystemReadOnly() && !sim.mountSystemRW())
						throw new Explorer.ExplorerException(R.string.Can_not_write_to_the_system);
					
					c.execute(cmd);
					if (c.read(100).startsWith("Error"))
						throw new Explorer.ExplorerException(R.string.Operation_has_failed);
				}

				if (!sim.isSystemReadOnly())
					sim.mountSystemRO();
				result = true;
			} catch (IOException e) {
			}
		} else {
			result = super.mkdir();
		}
		return result;
	}

	@Override
	public boolean mkdirs() {
		boolean result = false;
		// Off storage devices each path level is created through mkdir, so missing levels can be
		// made as root.
		if (StorageInfoManager.getInstance().getStorageDeviceForPath(
				getAbsolutePath()) == null) {
			// For /a/b/c the split gives "", a, b, c, and path grows to /a, /a/b, then /a/b/c.
			// Levels that already exist are skipped, so if every level exists, result stays false.
			String dirs[] = getAbsolutePath().split("/");
			String path = dirs[0];
			for (int i = 1; i < dirs.length; i++) {
				path += "/" + dirs[i];
				CBFile f = new CBFile(path);
				// The loop stops at the first level mkdir cannot create; result then holds false.
				if (!f.exists() && !(result = f.mkdir()))
					break;
			}
		} else {
			result = new File(getAbsolutePath()).mkdirs();
		}
		return result;
	}

	@Override
	public boolean typeEquals(CBItem o) {
		return (o instanceof CBFile);
	}

	@Override
	public boolean isArchive() {
		// Matches the extension case-insensitively because of (?i), so PHOTOS.ZIP also counts.
		return getName().matches("^.*\\.(?i)(zip|rar|tar.gz|tar.bz2|tar|tgz)$");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean mkfile() throws Explorer.ExplorerException {
		try {
			return createNewFile();
		} catch (IOException e) {
			throw new Explorer.ExplorerException(e);
		}
	}

	@Override
	public boolean isExternalStorage() {
		return isExternalStorage;
	}

	@Override
	public boolean isInternalStorage() {
		return isInternalStorage;
	}
	
	@Override
	public FileProperties getProperties() {
		// The last argument reports whether ThumbnailManager can produce a thumbnail for this
		// file.
		return new FileProperties(getName(), 
				getParent(), 
				length(), 
				lastModified(), 
				isDirectory(), 
				ThumbnailManager.canLoadThumbnail(this));
	}

	@Override
	public int getOptimalBufferSize() {
		return 4096;
	}
}
