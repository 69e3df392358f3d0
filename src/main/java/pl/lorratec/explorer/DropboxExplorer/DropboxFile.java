/*
 * Adapts a Dropbox path to the app's CBItem file interface by wrapping the SDK's DropboxAPI.Entry
 * metadata and the client that fetched it. Name, size, folder flag and modified time read the
 * cached entry. Listing, creating, deleting, renaming and reading data call the Dropbox API on the
 * calling thread and wrap DropboxException in ExplorerException. mkdir and renameTo replace the
 * cached entry with the server's reply; mkfile and delete leave it as it was.
 */
package pl.lorratec.explorer.DropboxExplorer;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class DropboxFile implements CBItem {
    private DropboxAPI<?> mDBApi;
    private DropboxAPI.Entry entry;
    /**
     * Set false only by the path constructor when metadata fails; mkdir and mkfile set it back to
     * true.
     */
    private boolean exists = true;

    public DropboxFile(DropboxAPI<?> DBApi, DropboxAPI.Entry entry) {
        mDBApi = DBApi;
        this.entry = entry;
    }

    /**
     * Fetches metadata for path without listing children. On failure it keeps a blank entry
     * holding just the path, so getAbsolutePath still works while the other getters read the
     * entry's default values.
     */
    public DropboxFile(DropboxAPI<?> DBApi, String path) {
        mDBApi = DBApi;
        try {
            entry = mDBApi.metadata(path, 0, null, false, null);
        } catch (DropboxException e) {
            entry = new DropboxAPI.Entry();
            entry.path = path;
            exists = false;
        }
    }

    /**
     * Lets copyFile install the entry returned by a copy or upload.
     */
    public void setEntry(DropboxAPI.Entry e) {
        entry = e;
    }

    public DropboxAPI.Entry getEntry() {
        return entry;
    }

    @Override
    public InputStream getData() throws Explorer.ExplorerException {
        try {
            return mDBApi.getFileStream(getAbsolutePath(), null);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws Explorer.ExplorerException {
        return null;
    }

    @Override
    public String getName() {
        return entry.fileName();
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public long lastModified() {
        // An entry without a modified string, such as the blank one from a failed lookup, reports
        // the current time.
        return entry.modified != null ? RESTUtility.parseDate(entry.modified).getTime() : Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public long length() {
        return entry.bytes;
    }

    @Override
    public boolean isDirectory() {
        return entry.isDir;
    }

    @Override
    public String getAbsolutePath() {
        return entry.path;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public String getParent() {
        // The root has no parent. Otherwise the parent is everything before the last '/', so
        // "/a/b.txt" gives "/a", and "/a" gives the root "/".
        return entry.path.equals("/") ? null : entry.path.substring(0, Math.max(entry.path.lastIndexOf('/'), 1));
    }

    @Override
    public DropboxFile getParentFile() {
        // Builds the parent from the entry's parentPath by path, so each call makes a metadata
        // request; at the root it returns null.
        return getParent() != null ? new DropboxFile(mDBApi, entry.parentPath()) : null;
    }

    @Override
    public CBItem[] listFiles() throws Explorer.ExplorerException {
        try {
            // The listing request asks for children; each child entry is wrapped in the order of
            // contents.
            DropboxAPI.Entry e = mDBApi.metadata(getAbsolutePath(), 0, null, true, null);
            DropboxFile[] files = new DropboxFile[e.contents.size()];
            int i = 0;
            for (DropboxAPI.Entry en : e.contents)
                files[i++] = new DropboxFile(mDBApi, en);
            return files;
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
    }

    @Override
    public CBItem[] listFiles(Explorer.Filter f) throws Explorer.ExplorerException {
        try {
            DropboxAPI.Entry e = mDBApi.metadata(getAbsolutePath(), 0, null, true, null);
            DropboxFile[] files = new DropboxFile[e.contents.size()];
            int i = 0;
            // Only names passing the filter are stored, then the array is trimmed to the count
            // kept: with 5 children of which 3 pass, i ends at 3 and copyOf returns those 3.
            for (DropboxAPI.Entry en : e.contents)
                if (f.accept(en.fileName()))
                    files[i++] = new DropboxFile(mDBApi, en);
            return Arrays.copyOf(files, i);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
    }

    @Override
    public boolean exists() {
        // False for a failed lookup and for entries the server marks deleted.
        return exists && !entry.isDeleted;
    }

    @Override
    public boolean mkdir() throws Explorer.ExplorerException {
        try {
            // The cached entry becomes the created folder's metadata.
            entry = mDBApi.createFolder(getAbsolutePath());
            exists = true;
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
        return true;
    }

    @Override
    public boolean mkfile() throws Explorer.ExplorerException {
        try {
            // Uploads an empty file from an empty stream with length 0. The cached entry is left
            // unchanged.
            mDBApi.putFile(getAbsolutePath(), new ByteArrayInputStream(new byte[0]), 0, null, null);
            exists = true;
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
        return true;
    }

    @Override
    public boolean delete() throws Explorer.ExplorerException {
        try {
            // Returns true or throws; the cached entry and the exists flag are untouched, so
            // exists() can still report true afterwards.
            mDBApi.delete(getAbsolutePath());
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
        return true;
    }

    @Override
    public boolean isFile() {
        return !entry.isDir;
    }

    @Override
    public boolean renameTo(String target) throws Explorer.ExplorerException {
        try {
            // On success the entry describes the moved item, so getAbsolutePath returns target.
            entry = mDBApi.move(getAbsolutePath(), target);
        } catch (DropboxException e) {
            e.printStackTrace();
            throw new Explorer.ExplorerException(e);
        }
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
        return renameTo(dst.getAbsolutePath());
    }

    @Override
    public boolean typeEquals(CBItem o) {
        return o instanceof DropboxFile;
    }

    @Override
    public boolean isExternalStorage() {
        return false;
    }

    @Override
    public boolean isInternalStorage() {
        return false;
    }

    @Override
    public FileProperties getProperties() {
        return new FileProperties(getName(), getParent(), length(), lastModified(), isDirectory(),
                                  ThumbnailManager.canLoadThumbnail(this));
    }

    @Override
    public int getOptimalBufferSize() {
        return 4096;
    }

    @Override
    public String toString() {
        return entry.path;
    }
}
