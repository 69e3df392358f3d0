/*
 * Presents a Dropbox account as a browsable panel on top of the shared CloudExplorer base. connect
 * builds an authenticated DropboxAPI from a stored token pair on a background thread and reports
 * through the connection listener. After that, each browse runs a Browser on a new thread that
 * lists a DropboxFile, hands the items to the browse listener and records currentDir. Adapter
 * positions map back to DropboxFile items for delete, paste, rename, info and open. Most methods
 * read mDBApi, host and currentDir, so they need a successful connect and a first completed
 * browse.
 */
package pl.lorratec.explorer.DropboxExplorer;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.cloud.CloudBookmark;
import pl.lorratec.explorer.cloud.CloudExplorer;
import pl.lorratec.explorer.cloud.ListenableInputStream;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.util.Utils;

public class DropboxExplorer extends CloudExplorer {
    /**
     * Created inside connect's thread and null until it runs; browsing, equality checks and copies
     * all go through it.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;

    /**
     * Set by a successful listing and by browseTo(HOME), and read by upOneLevel, paste to
     * CURRENT_DIR, rename and the path getters.
     */
    private DropboxFile currentDir;
    /**
     * token and secret are the pair given to connect, kept for bookmarkEquals.
     */
    private String token;
    private String secret;
    /**
     * Account display name from connect, used as the first segment of display paths.
     */
    private String host;
    /**
     * The upload in progress in copyFile, held in a field so the read callback can abort it.
     */
    private DropboxAPI.UploadRequest ur;

    public DropboxExplorer(int startPanel, int listItemResId, BrowseListener l,
                           Explorer.OnCloseListener cl) {
        super(startPanel, listItemResId, l, cl);
        iconResId = R.drawable.dropbox;
    }

    /**
     * Returns at once; the session is built and checked on a new thread. accountInfo is the check:
     * a DropboxException sends connectionFailed and leaves host unset, otherwise host takes the
     * display name and connectionSuccess follows.
     */
    public void connect(final String tokenKey, final String tokenSecret, final Explorer.ConnectionListener cl) {
        token = tokenKey;
        secret = tokenSecret;
        new Thread() {
            @Override
            public void run() {
                browseListener.browseStarted(DropboxExplorer.this);
                AppKeyPair appKeys = new AppKeyPair(DropboxManager.APP_KEY, DropboxManager.APP_SECRET);
                AccessTokenPair tokens = new AccessTokenPair(tokenKey, tokenSecret);
                AndroidAuthSession session = new AndroidAuthSession(appKeys, DropboxManager.ACCESS_TYPE, tokens);
                mDBApi = new DropboxAPI<AndroidAuthSession>(session);
                try {
                    host = mDBApi.accountInfo().displayName;
                } catch (DropboxException e) {
                    cl.connectionFailed(DropboxExplorer.this, e.getLocalizedMessage());
                    return;
                }
                cl.connectionSuccess(DropboxExplorer.this);
            }
        }.start();
    }

    /**
     * Equal when both sessions hold equal access token pairs; any other Explorer type gives false.
     */
    public boolean explorerEquals(Explorer e) {
        if (!(e instanceof DropboxExplorer))
            return false;
        DropboxExplorer ex = (DropboxExplorer) e;
        return mDBApi.getSession().getAccessTokenPair().equals(ex.mDBApi.getSession().getAccessTokenPair());
    }

    @Override
    public boolean explorerEquals(String token) {
        // Compares only the key half of the pair, not the secret.
        return token.equals(mDBApi.getSession().getAccessTokenPair().key);
    }

    /**
     * Lists dir off the calling thread, showing all entries or only those passing the hidden-file
     * filter, depending on the show_hidden_files preference (default false). currentDir changes
     * only after a listing succeeds, so a failed browse keeps the previous directory.
     */
    private class Browser implements Runnable {
        DropboxFile dir;

        public Browser(DropboxFile dir) {
            this.dir = dir;
        }

        public void run() {
            browseListener.browseStarted(DropboxExplorer.this);
            Explorer.Filter filter = hiddenFileFilter;
            CBItem[] files = null;
            try {
                if (preferences.getBoolean("show_hidden_files", false))
                    files = dir.listFiles();
                else
                    files = dir.listFiles(filter);
                if (files == null)
                    throw new Explorer.ExplorerException("Can't browse to " + dir.getAbsolutePath());
                currentDir = dir;
                ArrayList<CBItem> l = new ArrayList<CBItem>();
                l.addAll(Arrays.asList(files));
                browseListener.browseComplete(DropboxExplorer.this, l);
            } catch (Explorer.ExplorerException e) {
                browseListener.browseFailed(DropboxExplorer.this, e.getMessage());
            }
        }
    }

    /**
     * HOME fetches root metadata on the calling thread, so it blocks on the network, and sets
     * currentDir before the listing runs. Any other value is an adapter position whose item must
     * be a DropboxFile.
     */
    public void browseTo(int filePosition) {
        if (filePosition == Explorer.HOME) {
            try {
                currentDir = new DropboxFile(mDBApi, mDBApi.metadata("/", 0, null, false, null));
                browse(currentDir);
            } catch (DropboxException e) {
                e.printStackTrace();
                browseListener.browseFailed(this, e.getMessage());
            }
        } else {
            DropboxFile f;
            f = ((DropboxFile) adapter.getItem(filePosition));
            browse(f);
        }
    }

    /**
     * directory is a display path that starts with host. With host "acct", "acct/Photos" maps to
     * "/Photos", and a bare "acct" or the path bar's "/acct" maps to "/".
     */
    public void browseTo(String directory) {
        try {
            String s;
            // The else branch keeps what follows the first occurrence of host; with host "acct",
            // "/acct/Photos" gives "/Photos".
            if (directory.equals(host) || directory.equals("/" + host))
                s = "/";
            else
                s = directory.substring(directory.indexOf(host) + host.length());
            // Metadata is fetched on the calling thread; a DropboxException goes to browseFailed
            // rather than to the caller.
            DropboxFile f = new DropboxFile(mDBApi, mDBApi.metadata(s, 0, null, false, null));
            browse(f);
        } catch (DropboxException e) {
            e.printStackTrace();
            browseListener.browseFailed(this, e.getMessage());
        }
    }

    /**
     * Each call starts its own thread, so overlapping browses can finish in any order and the last
     * to succeed sets currentDir.
     */
    private void browse(DropboxFile dir) {
        new Thread(new Browser(dir)).start();
    }

    /**
     * Returns false at the root, where getParentFile is null. Otherwise it starts a browse of the
     * parent and returns true before that browse ends; each getParentFile call fetches metadata.
     */
    public boolean upOneLevel() {
        boolean succ = false;
        if (currentDir.getParentFile() != null) {
            browse(currentDir.getParentFile());
            succ = true;
        }
        return succ;
    }

    @Override
    public void delete(int position) {
        CBItem files[] = new CBItem[1];
        files[0] = adapter.getItem(position);
        currentWork.start(new Explorer.DeleteThread(files));
    }

    @Override
    public void delete(int[] positions) {
        // Positions are turned into items here, before the thread starts, so the delete acts on
        // the items selected now.
        CBItem files[] = new CBItem[positions.length];
        for (int i = 0; i < files.length; i++)
            files[i] = adapter.getItem(positions[i]);
        currentWork.start(new Explorer.DeleteThread(files));
    }

    public void paste(int position) {
        pasteDelayed(position, 0);
    }

    /**
     * The target is currentDir for CURRENT_DIR, otherwise the adapter item at position. COPY
     * starts a CopyThread and CUT a MoveThread, both with the milis delay. The clipboard is
     * cleared whenever it held data, whatever the action; an empty clipboard does nothing.
     */
    public void pasteDelayed(int position, int milis) {
        CBItem f;
        if (cb.hasData()) {
            if (cb.getAction() == ClipBoard.COPY) {
                f = position == Explorer.CURRENT_DIR ? currentDir : adapter.getItem(position);
                currentWork.start(new Explorer.CopyThread(cb.getData(), f, milis));
            } else if (cb.getAction() == ClipBoard.CUT) {
                f = position == Explorer.CURRENT_DIR ? currentDir : adapter.getItem(position);
                currentWork.start(new Explorer.MoveThread(cb.getData(), f, milis));
            }
            cb.setData(null);
        }
    }

    @Override
    public boolean rename(int position, String newName) throws Explorer.ExplorerException {
        CBItem df = adapter.getItem(position);
        // The new path is built from currentDir, not from the item's own parent, so the item is
        // expected in the directory now shown; renameTo performs a Dropbox move.
        return df.renameTo(currentDir.getAbsolutePath() + "/" + newName);
    }

    public boolean isDirectory(int position) {
        CBItem df = adapter.getItem(position);
        return df.isDirectory();
    }

    public void rebrowse() {
        browse(currentDir);
    }

    public String getDirName() {
        return currentDir.getName();
    }

    public String getAbsolutePath() {
        // Display path: host "acct" and "/Photos" give "acct/Photos", the form browseTo(String)
        // accepts.
        return host + currentDir.getAbsolutePath();
    }

    public String getCurrentDir() {
        // The Dropbox path alone, without the host prefix.
        return currentDir.getAbsolutePath();
    }

    public String getAbsolutePath(int position) {
        return adapter.getItem(position).getAbsolutePath();
    }

    @Override
    protected void onClose() {
    }

    @Override
    public boolean bookmarkEquals(Bookmark b) {
        if (b instanceof CloudBookmark) {
            CloudBookmark cb = (CloudBookmark) b;
            // Matches only a CloudBookmark whose key and secret both equal the pair given to
            // connect.
            if (token.equals(cb.getKey()) && secret.equals(cb.getSecretKey()))
                return true;
        }
        return false;
    }

    @Override
    public boolean isFast() {
        return false;
    }

    @Override
    public void openFile(int position, Explorer.FileOpener fo) {
        CBItem f = adapter.getItem(position);
        fo.openFile(f);
    }

    @Override
    public CBItem getCurrentDirObj() {
        return currentDir;
    }

    @Override
    public boolean instanceEquals(Explorer e) {
        return e instanceof DropboxExplorer;
    }

    @Override
    public void prepareContextMenu(ContextMenu menu, int pos) {
        // Extract, encryption and background-bookmark rows are hidden, and archive and send are
        // disabled, for every Dropbox item.
        menu.hideRow(R.id.context_menu_extract_row);
        menu.hideRow(R.id.context_menu_encryption_row);
        menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
        menu.toggleItem(R.id.context_menu_archive, false);
        menu.toggleItem(R.id.context_menu_send, false);

        // A negative pos marks a multi-selection. For a single item the title is its name, and the
        // open/send row is hidden only for folders.
        if (pos < 0) {
            menu.setTitle("Multiple items");
            menu.hideRow(R.id.context_menu_open_send_row);
        } else {
            DropboxFile f = (DropboxFile) adapter.getItem(pos);
            menu.setTitle(f.getName());
            if (f.isDirectory())
                menu.hideRow(R.id.context_menu_open_send_row);
        }
    }

    @Override
    public String getFileName(int position) {
        return adapter.getItem(position).getName();
    }

    @Override
    public CBItem getFileInstance(String absPath, CBItem param) {
        // The DropboxFile constructor fetches metadata for absPath and marks the item non-existent
        // if that fails; param is not used.
        return new DropboxFile(mDBApi, absPath);
    }

    @Override
    public ExplorerFileInfo getFilesInfo(int[] positions) {
        ExplorerFileInfo i = new ExplorerFileInfo();
        // Only the first selected item's location is reported, however many positions are given;
        // an empty array throws.
        CBItem f = adapter.getItem(positions[0]);
        i.primaryInfo.put("Location", f.getParent());
        return i;
    }

    public ExplorerFileInfo getFileInfo(int position) {
        ExplorerFileInfo i = new ExplorerFileInfo();
        CBItem f = adapter.getItem(position);
        i.primaryInfo.put("Location", f.getParent());
        i.primaryInfo.put("Type", Utils.getExtension(f));
        i.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));
        // Size is filled only for files; folders get a null Size entry and i.size is not set.
        if (f.isFile()) {
            i.size = f.length();
            i.primaryInfo.put("Size", Utils.getSize(f.length()));
        } else
            i.primaryInfo.put("Size", null);
        i.canRead = f.canRead();
        i.canWrite = f.canWrite();
        i.isHidden = f.isHidden();
        return i;
    }

    @Override
    protected void copyFile(final CBItem src, final CBItem dst, final ProgressListener l)
            throws Explorer.ExplorerException, IOException, InterruptedException {
        ListenableInputStream in = null;
        try {
            if (src instanceof DropboxFile) {
                DropboxAPI.Entry e;
                try {
                    e = mDBApi.copy(src.getAbsolutePath(), dst.getAbsolutePath());
                    ((DropboxFile) dst).setEntry(e);
                    l.adapterAdd(dst);
                } catch (DropboxException e1) {
                    throw new Explorer.ExplorerException(e1);
                } catch (IllegalStateException e2) {
                    throw new Explorer.ExplorerException(R.string.Operation_aborted_by_user);
                }
            } else {
                try {
                    // copyFile must run on an Operation.CommonThread, whose pause flag and lock
                    // drive the pause handling below; any other thread makes this cast throw.
                    final Operation.CommonThread ct = (Operation.CommonThread) Thread.currentThread();
                    // Total for progress reporting, read once from the source length.
                    final long total = src.length();
                    in = new ListenableInputStream(src.getData(), new ListenableInputStream.InputStreamListener() {

                        @Override
                        public void onRead(int read, long totalRead) throws IOException {
                            // Progress is reported on each read callback before the interrupt and
                            // pause checks.
                            l.operationProgress(total, totalRead);
                            // An interrupted operation cancels the running upload
                            if (Thread.interrupted()) {
                                if (ur != null)
                                    ur.abort();
                            }
                            // While paused, each read blocks on ct.lock until it is notified. An
                            // interrupt during the wait cancels the upload as well.
                            if (ct.pause) {
                                synchronized (ct.lock) {
                                    try {
                                        ct.lock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        if (ur != null)
                                            ur.abort();
                                    }
                                }
                            }
                        }
                    });
                    // ur is stored before upload starts, because the read callback runs during
                    // upload and may need to abort it.
                    ur = mDBApi.putFileOverwriteRequest(dst.getAbsolutePath(), in, src.length(), null);
                    DropboxAPI.Entry e = ur.upload();
                    ((DropboxFile) dst).setEntry(e);
                    l.adapterAdd(dst);
                } catch (DropboxException e) {
                    throw new Explorer.ExplorerException(e);
                } catch (IllegalStateException e) {
                    throw new Explorer.ExplorerException(R.string.Operation_aborted_by_user);
                }
            }
        } finally {
            // The stream is closed on every exit, including thrown exceptions.
            if (in != null)
                in.close();
        }
    }
}
