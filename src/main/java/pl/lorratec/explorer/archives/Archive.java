/*
 * Declares the operations a concrete archive format provides, for writing (putEntry, write,
 * closeEntry, close) and for reading (getNextEntry, read, getLength, getFileObject). Archiver's
 * worker threads drive both sides entry by entry. Failures surface as ArchiveException.
 */
package pl.lorratec.explorer.archives;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.SolidExplorerApplication;

public abstract class Archive {

    public abstract void close() throws ArchiveException;

    public abstract void putEntry(CBFile object) throws ArchiveException;

    public abstract void closeEntry() throws ArchiveException;

    public abstract void write(byte[] data, int offset, int count) throws ArchiveException;

    public abstract int read(byte[] buffer) throws ArchiveException;

    public abstract long getLength();

    public abstract String getType();

    public abstract Entry getNextEntry() throws ArchiveException;

    public abstract CBItem getFileObject(Entry entry);


    public static class ArchiveException extends Exception {

        /**
         * Looks the message up as a string resource through the application context, so a resource
         * id can serve as the error text.
         */
        public ArchiveException(int resId) {
            super(SolidExplorerApplication.getAppContext().getResources().getString(resId));
        }

        public ArchiveException() {
            super();
        }

        public ArchiveException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ArchiveException(String detailMessage) {
            super(detailMessage);
        }

        public ArchiveException(Throwable throwable) {
            super(throwable);
        }
    }
}
