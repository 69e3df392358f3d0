/*
 * A read-only RAR archiver: getArchive opens a RARArchive and ignores the password. The
 * compression setting is ignored, no file counts as password-protected, and names pass through
 * unchanged.
 */
package pl.lorratec.explorer.RARExplorer;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Archiver;

public class RARExtractor extends Archiver {

	public RARExtractor() {
	}

	@Override
	public void setCompression(int compr) {
		// Currently not supported
	}

	@Override
	public boolean isPasswordProtected(String path) {
		return false;
	}

	@Override
	public Archive getArchive(CBFile file, String password)
			throws Archive.ArchiveException {
		return new RARArchive(file);
	}

	@Override
	public String trimName(String name) {
		return name;
	}

}
