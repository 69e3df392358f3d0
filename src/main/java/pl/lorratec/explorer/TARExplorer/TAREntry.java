/*
 * Adapts one commons-compress TAR entry to the app's archive Entry by passing name and directory
 * checks to it; getEntry returns the wrapped entry itself.
 */
package pl.lorratec.explorer.TARExplorer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import pl.lorratec.explorer.archives.Entry;

public class TAREntry extends Entry {

	private TarArchiveEntry e;

	public TAREntry(TarArchiveEntry e) {
		this.e = e;
	}

	@Override
	public String getName() {
		return e.getName();
	}

	@Override
	public boolean isDirectory() {
		return e.isDirectory();
	}

	public TarArchiveEntry getEntry() {
		return e;
	}
}
