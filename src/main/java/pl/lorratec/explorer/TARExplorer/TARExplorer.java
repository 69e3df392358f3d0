/*
 * Shows the contents of a tar, .tar.gz, .tgz or .tar.bz2 file as a browsable folder tree.
 * decompressAndRead reads every header once on a background thread. It builds an in-memory tree of
 * TARFileItem nodes under root and reports progress to a ReadProgressListener. The browse methods
 * walk root and currentDir, so they need that read to have completed. Navigation only moves
 * currentDir and passes the child list to the browse listener, while operations that would change
 * the archive show a toast or return false.
 */
package pl.lorratec.explorer.TARExplorer;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.util.Utils;

public class TARExplorer extends Explorer {
    private String pathToFile;
    private String short_name;
    /**
     * Total passed to readProgress. For .tar.bz2 it is not set while reading and keeps its earlier
     * value, 1 on a first read.
     */
    private long uncompressedSize = 1;
    private long compressedSize = 1;

    protected TARFileItem root;
    private TARFileItem currentDir;

    /**
     * Path of a file that onClose deletes when it is non-null.
     */
    private String tmpFile;

    public TARExplorer(int startPanel, String path, int listResId, BrowseListener l, OnCloseListener cl) {
        super(startPanel, listResId, l, cl);

        pathToFile = path;
        iconResId = R.drawable.zip;

        // Text after the last slash, e.g. /sdcard/data.tar gives data.tar. It names the root node
        // and is the first segment of every node path.
        short_name = pathToFile.substring(pathToFile.lastIndexOf("/")+1);
    }

    public interface ArchiveReadObserver {
        void readingResult(boolean ok);
    }

    /**
     * Runs on a new thread and returns at once. Every listener callback comes from that thread,
     * ending with readComplete or readError.
     */
    public void decompressAndRead(final ReadProgressListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    listener.readStart();

                    InputStream in;
                    File archive = new File(pathToFile);

                    if(pathToFile.endsWith(".tar.gz") || pathToFile.endsWith(".tgz")) {
                        in = new GZIPInputStream(new FileInputStream(archive));

                        // the uncompressed size is stored little-endian in the last 4 bytes of a gzip file
                        RandomAccessFile raf = new RandomAccessFile(archive, "r");
                        raf.seek(raf.length()-4);

                        int b4 = raf.read();
                        int b3 = raf.read();
                        int b2 = raf.read();
                        int b1 = raf.read();

                        uncompressedSize = (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;

                        raf.close();
                    } else if(pathToFile.endsWith(".tar.bz2")) {
                        in = new BZip2CompressorInputStream(new FileInputStream(archive));
                    } else {
                        // A plain tar's size on disk serves as its uncompressed size.
                        uncompressedSize = archive.length();

                        in = new FileInputStream(archive);
                    }

                    compressedSize = archive.length();

                    readEntries(in, listener);
                    listener.readComplete();
                } catch (ExplorerException e) {
                    e.printStackTrace();
                    listener.readError(e.getMessage());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    listener.readError(e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.readError(e.getMessage());
                }
            }
        };

        t.start();
    }

    /**
     * The tree root is created even for an empty archive, which then lists nothing.
     */
    private void readEntries(InputStream in, ReadProgressListener listener) throws ExplorerException {
        try {
            TarArchiveInputStream tar = new TarArchiveInputStream(in);
            TarArchiveEntry e = tar.getNextTarEntry();
            long loaded = 0;
            // The root holds no entry, so it counts as a directory, and each node added below it
            // inherits its archive path.
            root = new TARFileItem(null, null, short_name);
            root.archive = pathToFile;
            currentDir = root;

            if(e!=null) {
                while(e!=null) {
                    addToTree(e);
                    // Progress counts only entry data, not the tar headers, so loaded stays below
                    // the full uncompressed size.
                    loaded+=e.getSize();
                    listener.readProgress(uncompressedSize, loaded);
                    e = tar.getNextTarEntry();
                }
            }
        } catch (IOException e) {
            throw new ExplorerException(e);
        }
    }

    /**
     * Walks the entry's path from root, creating missing nodes. For a/b/c.txt it adds a and b
     * without entries, which then act as directories, and adds c.txt with the entry. String.split
     * drops the trailing empty part, so a/b/ gives the parts a and b.
     */
    public void addToTree(TarArchiveEntry tarEntry) {
        String[] parts = tarEntry.getName().split("/");
        TARFileItem node = root;

        for(int j=0; j<parts.length; j++) {
            if(!node.contains(parts[j])) {
                if(j == parts.length-1)
                    node.addChild(parts[j], tarEntry);
                else
                    node.addChild(parts[j], null);
            } else if(tarEntry.getName().endsWith(parts[j] + "/"))
                node.getChild(parts[j]).setFileHeader(tarEntry);

            node = node.getChild(parts[j]);
        }
    }

    @Override
    public void browseTo(int filePosition) {
        // CURRENT_DIR re-lists the current directory; any other value is a position in the
        // adapter.
        if(filePosition == CURRENT_DIR)
            browse(currentDir);
        else
            browse((TARFileItem) adapter.getItem(filePosition));
    }

    @Override
    public void browseTo(String directory) {
        String[] path = directory.split("/");
        TARFileItem dir = root;

        // Empty segments and segments equal to short_name are skipped, so data.tar/docs/x and
        // /docs/x both lead from root to docs to x. A missing segment ends the call without
        // browsing.
        if(!directory.equals(short_name)) {
            for (String part : path) {
               if(!part.equals("") && !part.equals(short_name)) {
                    dir = dir.getChild(part);

                    if(dir == null)
                        return;
                }
            }

            browse(dir);
        } else
            browse(dir);
    }

    private void browse(TARFileItem file) {
        // Anything that is not a directory is ignored, and currentDir stays unchanged.
        if(file == root || file.isDirectory()) {
            ArrayList<CBItem> items = new ArrayList<CBItem>();

            // Children come from a HashMap, so their order is not fixed.
            items.addAll(Arrays.asList(file.listFiles()));

            // currentDir changes before the callback, so getDirName and getCurrentDir already
            // report the new folder inside browseComplete.
            currentDir = file;

            browseListener.browseComplete(this, items);
        }
    }

    @Override
    public boolean upOneLevel() {
        // At the root nothing is browsed, and false tells the caller so.
        if(currentDir.equals(root))
            return false;

        browse((TARFileItem) currentDir.getParentFile());
        return true;
    }

    @Override
    public void delete(int position) {
        Context context = SolidExplorerApplication.getAppContext();

        // The % in the resource text is replaced with the archive type.
        Toast.makeText(context,
                context.getResources().getString(R.string.Deleting_from_archives_is_not_supported).replace("%", "TAR"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void delete(int[] positions) {
        Context context = SolidExplorerApplication.getAppContext();

        Toast.makeText(context, context.getResources().getString(R.string.Deleting_from_archives_is_not_supported).replace("%", "TAR"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void paste(int position) {
        // Pasting is refused the same way with or without a delay.
        pasteDelayed(position, 0);
    }

    @Override
    public void pasteDelayed(int position, int milis) {
        Context context = SolidExplorerApplication.getAppContext();

        Toast.makeText(context, context.getResources().getString(R.string.Writing_to_archives_is_not_supported).replace("%", "TAR"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean rename(int position, String newName) throws ExplorerException {
        return false;
    }

    @Override
    public boolean isDirectory(int position) {
        return adapter.getItem(position).isDirectory();
    }

    @Override
    public void rebrowse() {
    }

    @Override
    public String getDirName() {
        return currentDir.getName();
    }

    @Override
    public String getAbsolutePath() {
        return currentDir.getAbsolutePath();
    }

    @Override
    public String getCurrentDir() {
        return currentDir.getAbsolutePath();
    }

    @Override
    public String getAbsolutePath(int position) {
        return adapter.getItem(position).getAbsolutePath();
    }

    @Override
    public void onClose() {
        if(tmpFile != null)
            new File(tmpFile).delete();
    }

    @Override
    public boolean bookmarkEquals(Bookmark b) {
        return false;
    }

    @Override
    public void openFile(int position, FileOpener opener) {
        opener.openFile(adapter.getItem(position));
    }

    @Override
    public void prepareContextMenu(ContextMenu menu, int pos) {
        menu.hideRow(R.id.context_menu_rename_delete_row);
        menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
        menu.toggleItem(R.id.context_menu_archive, false);
        menu.hideRow(R.id.context_menu_cut_copy_row);
        menu.hideRow(R.id.context_menu_extract_row);
        menu.hideRow(R.id.context_menu_open_send_row);

        // A negative position stands for a selection of several items.
        if (pos < 0) {
            menu.setTitle("Multiple items");
        } else {
            TARFileItem item = (TARFileItem) adapter.getItem(pos);
            menu.setTitle(item.getName());
        }
    }

    @Override
    public String getFileName(int position) {
        return adapter.getItem(position).getName();
    }

    @Override
    public CBItem getFileInstance(String absPath, CBItem parent) {
        // Both arguments are ignored. The item comes from the no-argument constructor, so it has
        // no entry, children or path.
        return new TARFileItem();
    }

    @Override
    public boolean isFast() {
        return true; //The entries have already been read into memory
    }

    @Override
    public ExplorerFileInfo getFileInfo(int position) {
        ExplorerFileInfo info = new ExplorerFileInfo();

        CBItem item;

        // CURRENT_DIR describes the open folder itself rather than an adapter item.
        if (position == CURRENT_DIR)
            item = currentDir;
        else
            item = adapter.getItem(position);

        info.primaryInfo.put("Location", item.getParent());
        info.primaryInfo.put("Type", Utils.getExtension(item));
        info.primaryInfo.put("Last modified", Utils.getFormattedDate(item.lastModified()));

        // Directories, including nodes without an entry, get no size value.
        if (item.isFile()) {
            info.size = item.length();

            info.primaryInfo.put("Size", Utils.getSize(item.length()));
        } else
            info.primaryInfo.put("Size", null);

        info.canRead = item.canRead();
        info.canWrite = item.canWrite();
        info.isHidden = item.isHidden();

        return info;
    }

    @Override
    public ExplorerFileInfo getFilesInfo(int[] positions) {
        ExplorerFileInfo info = new ExplorerFileInfo();

        // Expects at least one position; only the first item's location is reported.
        CBItem item = adapter.getItem(positions[0]);

        info.primaryInfo.put("Location", item.getParent());

        return info;
    }

    @Override
    public CBItem getCurrentDirObj() {
        return currentDir;
    }

    @Override
    public boolean instanceEquals(Explorer e) {
        return e instanceof TARExplorer;
    }

    /**
     * Callbacks arrive in the order readStart, then readProgress for each entry, then readComplete
     * or readError.
     */
    public interface ReadProgressListener {
        void readStart();
        void readProgress(long total, long loaded);
        void readComplete();
        void readError(String e);
    }

}
