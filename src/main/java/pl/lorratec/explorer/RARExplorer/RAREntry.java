/*
 * Wraps a junrar FileHeader as an Entry, giving its directory flag and a name with backslashes
 * turned into '/'.
 */
package pl.lorratec.explorer.RARExplorer;

import com.github.junrar.rarfile.FileHeader;

import pl.lorratec.explorer.archives.Entry;

public class RAREntry extends Entry {
	
	private FileHeader fh;

	public RAREntry(FileHeader fh) {
		this.fh = fh;
	}

	@Override
	public boolean isDirectory() {
		return fh.isDirectory();
	}

	@Override
	public String getName() {
		return fh.getFileNameString().replace('\\', '/');
	}

}
