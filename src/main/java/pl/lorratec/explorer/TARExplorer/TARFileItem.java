/*
 * One node of the tree that TARExplorer builds from a tar file, serving as a CBItem view of a
 * single tar entry. Each node keeps its children by name, its parent, and a path built from the
 * parent's, e.g. data.tar/docs/a.txt. A node without an entry is either the root or a folder
 * implied only by deeper paths. Such a node reports itself as a directory with size and date 0.
 * Reading data reopens the archive and scans it from the start, and every change to the archive is
 * refused with an ExplorerException.
 */
package pl.lorratec.explorer.TARExplorer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Entry;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class TARFileItem implements CBItem {
    private TarArchiveEntry entry;
    /**
     * Keyed by child name, so a second child with the same name replaces the first.
     */
    private Map<String, TARFileItem> children;
    private String name;
    private String absPath;
    private TARFileItem parent;
    /** The archive's path on the device, set on the root and handed down to each child. */
    String archive;

    public TARFileItem() {
    }

    public TARFileItem(TarArchiveEntry entry, TARFileItem parent, String name) {
        this.entry = entry;

        children = new HashMap<String, TARFileItem>();

        this.name = name;
        // Example: a root named data.tar has the path data.tar, and its child docs gets
        // data.tar/docs.
        this.absPath = parent==null? name: parent.getAbsolutePath() + "/" + name;
        this.parent = parent;
        this.archive = parent==null? null: parent.archive;
    }

    /**
     * Builds a node with no parent, named after the last segment of the entry name (without the
     * slash that ends a directory's). Its path is "/" followed by that name.
     */
    public TARFileItem(TarArchiveEntry entry) {
        this.entry = entry;

        children = new HashMap<String, TARFileItem>();

        this.name = new File(entry.getName()).getName();
        this.absPath = "/" + name;
    }

    public void addChild(String name, TarArchiveEntry entry) {
        // Replaces any existing child of that name; addToTree checks contains first to avoid that.
        children.put(name, new TARFileItem(entry, this, name));
    }

    public void addChild(TARFileItem child) {
        children.put(child.getName(), child);
    }

    public void removeChild(String name) {
        children.remove(name);
    }

    public TARFileItem getChild(String childName) {
        return children.get(childName);
    }

    public void setFileHeader(TarArchiveEntry entry) {
        this.entry = entry;
    }

    public boolean contains(String childName) {
        return children.containsKey(childName);
    }

    @Override
    public InputStream getData() throws Explorer.ExplorerException {
        try {
            // A TAR stream has no index: the headers are read up to this entry, whose bytes follow.
            TARArchive tar = new TARArchive(new CBFile(archive), TARArchiver.NONE);
            Entry e;
            while((e = tar.getNextEntry()) != null && !e.getName().equals(entry.getName()));
            return tar.input;
        } catch (Archive.ArchiveException e) {
            throw new Explorer.ExplorerException(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Adding an entry to a TAR archive is not supported");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public long lastModified() {
        // Nodes without a header report 0 for date and size.
        return entry==null? 0: entry.getLastModifiedDate().getTime();
    }

    @Override
    public long length() {
        return entry==null? 0: entry.getSize();
    }

    @Override
    public boolean isDirectory() {
        return entry==null? true: entry.isDirectory();
    }

    @Override
    public String getAbsolutePath() {
        return absPath;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public String getParent() {
        // Without a parent, the text before the last "/" of the path is used: none for the root,
        // whose path is its bare name.
        return parent==null? absPath.substring(0, Math.max(absPath.lastIndexOf("/"), 0)): parent.getAbsolutePath();
    }

    @Override
    public CBItem getParentFile() {
        return parent;
    }

    @Override
    public CBItem[] listFiles() {
        TARFileItem[] empty = new TARFileItem[0];
        // The order follows the HashMap and is not fixed.
        return children.values().toArray(empty);
    }

    @Override
    public CBItem[] listFiles(Explorer.Filter f) {
        List<TARFileItem> files = new ArrayList<>();
        CBItem[] result = new CBItem[0];

        for(TARFileItem child: children.values()) {
            // Only direct children are tested; the filter is not applied deeper.
            if(f.accept(child))
                files.add(child);
        }

        return files.toArray(result);
    }

    @Override
    public boolean exists() {
        // Only nodes backed by a tar header exist; folders implied by deeper paths do not.
        return entry != null;
    }

    @Override
    public boolean mkdir() throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Creating directories inside TAR archive is not supported");
    }

    @Override
    public boolean mkfile() throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Creating empty files inside TAR archive is not supported");
    }

    @Override
    public boolean delete() throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Deleting entries from a TAR archive is not supported");
    }

    @Override
    public boolean isFile() {
        // Relies on the tar header's type flag, so a node without an entry is never a file.
        return entry==null? false: entry.isFile();
    }

    @Override
    public boolean renameTo(String target) throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Renaming entries inside TAR archive is not supported");
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean renameTo(CBItem dst) throws Explorer.ExplorerException {
        throw new Explorer.ExplorerException("Renaming entries inside TAR archive is not supported");
    }

    @Override
    public boolean typeEquals(CBItem o) {
        return o instanceof TARFileItem;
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
        return new FileProperties(getName(), getParent(), length(), lastModified(), isDirectory(), ThumbnailManager.canLoadThumbnail(this));
    }

    @Override
    public int getOptimalBufferSize() {
        return 4096;
    }
}
