/*
 * Explorer entry abstraction that clipboard and browse results carry: it offers path, type and
 * permission queries, streams for reading and writing, and create, rename, delete and list
 * operations, many throwing Explorer.ExplorerException.
 */
package pl.lorratec.explorer;

import java.io.InputStream;
import java.io.OutputStream;

public interface CBItem {
	String getAbsolutePath();

	boolean delete() throws Explorer.ExplorerException;

	boolean exists();

	String getName();

	String getParent();

	CBItem getParentFile();

	boolean isDirectory();

	boolean isFile();

	boolean isArchive();

	boolean isInternalStorage();

	boolean isExternalStorage();

	boolean canRead();

	boolean canWrite();

	boolean isHidden();

	boolean typeEquals(CBItem item);

	long lastModified();

	long length();

	InputStream getData() throws Explorer.ExplorerException;

	boolean mkdir() throws Explorer.ExplorerException;

	boolean mkfile() throws Explorer.ExplorerException;

	boolean renameTo(String name) throws Explorer.ExplorerException;

	/**
	 * Overload of renameTo that targets another CBItem rather than a bare new name.
	 */
	boolean renameTo(CBItem dest) throws Explorer.ExplorerException;

	CBItem[] listFiles() throws Explorer.ExplorerException;

	/**
	 * Same as listFiles but the given Explorer.Filter restricts which children come back.
	 */
	CBItem[] listFiles(Explorer.Filter filt) throws Explorer.ExplorerException;

	FileProperties getProperties();

	OutputStream getOutputStream() throws Explorer.ExplorerException;

	int getOptimalBufferSize();
}
