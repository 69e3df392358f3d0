/*
 * Wraps a zip4j file header as an archive entry, reporting its stored name and whether it is a
 * folder.
 */
package pl.lorratec.explorer.ZIPExplorer;

import net.lingala.zip4j.model.FileHeader;

import pl.lorratec.explorer.archives.Entry;

public class ZipEntry extends Entry {
	
	private FileHeader fh;
	
	public ZipEntry(FileHeader fh){
		this.fh = fh;
	}
	
	@Override
	public boolean isDirectory() {
		return fh.isDirectory();
	}

	@Override
	public String getName() {
		return fh.getFileName();
	}

}
