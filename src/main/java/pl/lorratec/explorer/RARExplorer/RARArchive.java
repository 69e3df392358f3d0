/*
 * Reads a RAR file one entry at a time through the generic Archive interface. The constructor
 * opens the file with junrar, keeps its headers and sums their unpacked sizes. getNextEntry then
 * moves a cursor over those headers and opens a stream for each; read drains that stream and
 * getFileObject describes its entry. Call getNextEntry before read or getFileObject. Every write
 * method throws.
 */
package pl.lorratec.explorer.RARExplorer;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Entry;

public class RARArchive extends Archive {

	/**
	 * Index of the next header to open; once getNextEntry has returned an entry, that entry is at
	 * currentEntry - 1.
	 */
	private int currentEntry;
	private InputStream input;
	private com.github.junrar.Archive archive;
	private List<FileHeader> headers;
	/**
	 * Sum of the full unpacked sizes, e.g. entries of 100 and 250 bytes give 350.
	 */
	private long length;
	
	public RARArchive(CBFile file) throws ArchiveException {
		try {
			this.archive=new com.github.junrar.Archive(file);
			this.headers=archive.getFileHeaders();
			for (FileHeader fh : headers) {
				length += fh.getFullUnpackSize();
			}
		} catch (RarException e) {
			throw new ArchiveException(e);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}
	
	@Override
	public Entry getNextEntry() throws ArchiveException {
		try {
			// The previous entry's stream is read to its end and closed first: its extraction
			// thread shares the archive with the next one, so it must have finished.
			if (input != null) {
				while (input.read(new byte[4096]) != -1) {
				}
				input.close();
			}
			Entry entry;
			// Every header has been opened, so null marks the end.
			if (currentEntry == headers.size()) {
				entry = null;
			} else {
				FileHeader fh = headers.get(currentEntry++);
				input = archive.getInputStream(fh);
				entry = new RAREntry(fh);
			}
			return entry;
		} catch (RarException e) {
			throw new ArchiveException(e);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public int read(byte[] buf) throws ArchiveException {
		try {
			// Reads from the stream opened by the last getNextEntry and returns -1 at that entry's
			// end.
			return input.read(buf);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public void write(byte[] buf, int start, int len) throws ArchiveException {
		throw new ArchiveException("Can't write to the RAR archive");
	}

	@Override
	public CBItem getFileObject(Entry e) {
		// The cursor picks the header, not e, so this describes only the entry last returned.
		return new RARFileItem(headers.get(currentEntry - 1));
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public void close() throws ArchiveException {
		try {
			this.archive.close();
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public String getType() {
		return "RAR";
	}

	@Override
	public void putEntry(CBFile f) throws ArchiveException {
		throw new ArchiveException("Can't write to the RAR archive");
	}

	@Override
	public void closeEntry() throws ArchiveException {
		throw new ArchiveException("Can't write to the RAR archive");
	}

}
