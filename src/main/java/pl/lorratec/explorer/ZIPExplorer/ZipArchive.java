/*
 * Reads or writes one zip archive through zip4j, depending on whether the file already exists. An
 * existing file is opened and its headers are listed, so getNextEntry can walk them in order and
 * read can drain each entry's stream. A new file gets ZipParameters instead: putEntry opens the
 * output on first use, write fills the current entry, closeEntry ends it, and close finishes the
 * archive.
 */
package pl.lorratec.explorer.ZIPExplorer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Entry;

/**
 * Represents an archive file, zip format
 */
public class ZipArchive extends Archive {

	/**
	 * Index of the next header for getNextEntry; it starts at 0 and reaches headers.size() once
	 * all entries have been returned.
	 */
	private int currentEntryPosition;
	private ZipInputStream input;
	private ZipOutputStream output;
	private ZipFile zipFile;
	private List<FileHeader> headers;
	private CBFile file;
	private ZipParameters parameters;
	
	/** 
	 * Creates a new zip archive at the given location or opens one
	 * @param file the archive file
	 * @param compression the compression level specific to this archive
	 * @throws ArchiveException 
	 */
	public ZipArchive(CBFile file, String password, int compression) throws ArchiveException{
		
		// figure out wether we are creating or opening a ZIP
		if (file.exists()){
			try {
				zipFile = new ZipFile(file.getAbsolutePath());
				
				if (zipFile.isEncrypted()){
					zipFile.setPassword(password);
				}
				
				headers = zipFile.getFileHeaders();
				
			} catch (ZipException e) {
				throw new ArchiveException(e);
			}
		}else{
			parameters = new ZipParameters();
			// Encryption is turned on only for a password longer than one character, so null or a
			// single character leaves the entries plain.
			if (password != null && password.length() > 1){
				parameters.setEncryptFiles(true);
				// AES encryption with a 256-bit key
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				parameters.setPassword(password);
			}
			// Levels 0 to 4 run from stored to ultra deflate; any other value leaves the
			// parameters unchanged.
			switch (compression){
			case 0:
				// store without compression
				parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
				break;
			case 1:
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
				break;
			case 2:
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				break;
			case 3:
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);
				break;
			case 4:
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
				break;
			}
		}
		this.file = file;
	}
	
	@Override
	public Entry getNextEntry() throws ArchiveException {
		ZipEntry entry;		
		try {
			// The previous entry's stream is closed before the next one opens, so at most one
			// entry stream is open at a time.
			if (input != null) input.close(true);
			
			// Once every header has been returned the method yields null, which tells the caller
			// the walk is done.
			if (currentEntryPosition == headers.size()){
				entry = null;
			}else{						
				FileHeader fh = headers.get(currentEntryPosition++);					
				input = zipFile.getInputStream(fh);				
					
				entry = new ZipEntry(fh);
			}
		} catch (ZipException e) {
			throw new ArchiveException(e);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
		
		return entry;
	}

	/**
	 * Reads from the stream of the entry last returned by getNextEntry, so that call must come
	 * first; the result follows InputStream.read, with -1 at the end of the entry.
	 */
	@Override
	public int read(byte[] buf) throws ArchiveException {
		try {
			return input.read(buf);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public void write(byte[] buf, int start, int len) throws ArchiveException {
		try {
			output.write(buf, start, len);
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public CBItem getFileObject(Entry e) {
		return new ZipFileItem(zipFile, e.getName());
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public void close() throws ArchiveException {

		if (output != null){
			try {
				// finish writes the archive's closing records before the stream closes; an archive
				// that was only read has no output and nothing to do here.
				output.finish();
				output.close();
			} catch (IOException e) {
				throw new ArchiveException(e);
			} catch (ZipException e) {
				throw new ArchiveException(e);
			}
		}
	}

	@Override
	public void putEntry(CBFile f) throws ArchiveException {
		try {
			// The output stream is created with the first entry, which creates or truncates the
			// archive file.
			if (output == null){
				output = new ZipOutputStream(new FileOutputStream(file));
			}
			// The default folder path is taken once, from the first entry's parent folder, and
			// kept for every later entry.
			if (parameters.getDefaultFolderPath() == null){
				parameters.setDefaultFolderPath(f.getParent());
			}
			
			output.putNextEntry(f, parameters);
		
		} catch (FileNotFoundException e) {
			throw new ArchiveException(e);
		} catch (ZipException e) {
			throw new ArchiveException(e);
		}
	}
	
	@Override
	public void closeEntry() throws ArchiveException {
		try {
			output.closeEntry();
		} catch (IOException e) {
			throw new ArchiveException(e);
		} catch (ZipException e) {
			throw new ArchiveException(e);
		}
	}
	
	@Override
	public String getType(){
		return "ZIP";
	}

}
