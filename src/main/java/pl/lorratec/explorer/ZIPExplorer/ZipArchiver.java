/*
 * Creates zip archives using the stored compression level, checks whether a zip file is encrypted
 * and gives archive names a zip suffix.
 */
package pl.lorratec.explorer.ZIPExplorer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Archiver;

/**
 * An {@link Archiver} for zip archives
 */
public class ZipArchiver extends Archiver{

	private int compression;

	@Override
	public void setCompression(int compr) {
		compression = compr;
	}
	
	@Override
	public boolean isPasswordProtected(String path) {
		// A file that zip4j cannot open prints its error and counts as not protected.
		try {
			ZipFile z = new ZipFile(path);
			return z.isEncrypted(); 
		} catch (ZipException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public Archive getArchive(CBFile file, String password) throws Archive.ArchiveException {
		return new ZipArchive(file, password, compression);
	}

	/**
	 * A name holding ".zip" anywhere is kept as it is; otherwise the suffix is added, so "photos"
	 * becomes "photos.zip".
	 */
	@Override
	public String trimName(String name) {
		return !name.contains(".zip") ? name + ".zip" : name;
	}
}
