/*
 * Wraps Apache Commons Compress tar streams behind the Archive interface, either reading an
 * existing file or writing a new one. The constructor picks the direction once. An existing file
 * gets an input chain that the read methods use, and a missing file gets an output chain for
 * putEntry, write and closeEntry. Reading chooses gzip, bzip2 or plain tar by the file name's
 * ending, while writing chooses by the compression code passed in. Each written item needs
 * putEntry, then its bytes through write, then closeEntry, and close finishes the stream.
 */
package pl.lorratec.explorer.TARExplorer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Entry;

public class TARArchive extends Archive {
    /**
     * Package-visible so TARFileItem.getData can hand out this stream once it sits at an entry's
     * data.
     */
    TarArchiveInputStream input;
    private TarArchiveOutputStream output;
    private CBFile file;
    /**
     * Size reported by getLength. For .tar.gz and .tgz it is the gzip trailer's uncompressed size;
     * otherwise it is the file's size on disk, which for .tar.bz2 is the compressed size.
     */
    private long length;
    /**
     * Parent directory of the first item given to putEntry; every later entry name is taken
     * relative to it.
     */
    private String rootInArchive;
    private int compression; //0 - none, 1 - gzip, 2 - bzip2

    public TARArchive(CBFile file, int compression) throws ArchiveException {
        this.file = file;
        this.compression = compression;

        try {
            // Only one of input and output is set here, so the other stays null, which close
            // relies on.
            if(file.exists())
                prepareInput();
            else
                prepareOutput();
        } catch (FileNotFoundException e) {
            throw new ArchiveException(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    private void prepareOutput() throws FileNotFoundException, IOException {
        OutputStream out;

        // The codes match TARArchiver's NONE, GZIP and BZIP2; any other value writes an
        // uncompressed tar.
        switch (compression) {
            case TARArchiver.BZIP2:
                out = new BZip2CompressorOutputStream(new FileOutputStream(file));
                break;
            case TARArchiver.GZIP:
                out = new GZIPOutputStream(new FileOutputStream(file));
                break;
            default:
                out = new FileOutputStream(file);
                break;

        }

        output = new TarArchiveOutputStream(out);
    }

    private void prepareInput() throws FileNotFoundException, IOException {
        InputStream in;

        if(file.getName().endsWith(".tar.gz") || file.getName().endsWith(".tgz")) {
            in = new GZIPInputStream(new FileInputStream(file));

            // the uncompressed size is stored little-endian in the last 4 bytes of a gzip file
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            raf.seek(raf.length()-4);

            int b4 = raf.read();
            int b3 = raf.read();
            int b2 = raf.read();
            int b1 = raf.read();

            // The first byte read is the lowest. Trailer bytes 00 10 00 00 give b4=0, b3=16, b2=0
            // and b1=0, so the length is 16 << 8 = 4096.
            length = (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;

            raf.close();
        } else if(file.getName().endsWith(".tar.bz2")) {
            in = new BZip2CompressorInputStream(new FileInputStream(file));
            length = file.length();
        } else {
            in = new FileInputStream(file);
            length = file.length();
        }

        input = new TarArchiveInputStream(in);
    }

    @Override
    public Entry getNextEntry() throws ArchiveException {
        try {
            TarArchiveEntry e = input.getNextTarEntry();

            // A null from the tar stream marks the end of the archive and is passed on as null.
            return e==null? null: new TAREntry(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public int read(byte[] buf) throws ArchiveException {
        try {
            // Reads the data of the entry last returned by getNextEntry and returns -1 at the end
            // of that entry.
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
        return new TARFileItem(((TAREntry) e).getEntry());
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public void close() throws ArchiveException {
        if(output != null)
            try {
                output.close();
            } catch (IOException e) {
                throw new ArchiveException(e);
            }

        if(input != null)
            try {
                input.close();
            } catch (IOException e) {
                throw new ArchiveException(e);
            }
    }

    @Override
    public void putEntry(CBFile file) throws ArchiveException {
        // Example: a first file /sdcard/docs/a.txt fixes the root /sdcard/docs. That file is
        // stored as a.txt, and a later directory /sdcard/docs/sub is stored as sub/.
        if(rootInArchive == null)
            rootInArchive = file.getParent();

        TarArchiveEntry entry;
        String nameInTar;

        try {
            if(file.isDirectory()) {
                // The trailing slash marks the entry as a directory in the tar header.
                nameInTar = file.getAbsolutePath().substring(rootInArchive.length() + 1) + "/";

                entry = new TarArchiveEntry(nameInTar);

                output.putArchiveEntry(entry);
            } else {
                nameInTar = file.getAbsolutePath().substring(rootInArchive.length() + 1);

                entry = new TarArchiveEntry(nameInTar);

                // The declared size is the number of bytes the caller must then pass to write
                // before closeEntry.
                entry.setSize(file.length());

                output.putArchiveEntry(entry);
            }
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public void closeEntry() throws ArchiveException {
        try {
            output.closeArchiveEntry();
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public String getType() {
        return "TAR";
    }




}
