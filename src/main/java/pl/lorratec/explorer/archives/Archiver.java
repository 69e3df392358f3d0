/*
 * Picks an archive handler from a file name or a type code, and runs extraction and creation as
 * background jobs started through the Operation singleton. Subclasses supply getArchive, which
 * opens an Archive for the given file and password, plus setCompression, trimName and
 * isPasswordProtected. The inner Extractor and Creator threads drive that Archive one entry at a
 * time. They report through the listener l and the summary they inherit from
 * Operation.CommonThread, and they copy data in BUFFER_SIZE chunks. Both threads block on the
 * inherited lock while paused, and Extractor also blocks on it while the user picks what to do
 * about an existing file.
 */
package pl.lorratec.explorer.archives;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.RARExplorer.RARExtractor;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.TARExplorer.TARArchiver;
import pl.lorratec.explorer.ZIPExplorer.ZipArchiver;
import pl.lorratec.explorer.archives.Archive.ArchiveException;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.operations.Summary;
import pl.lorratec.explorer.util.Utils;

public abstract class Archiver {

    /**
     * Type codes for getArchiver(int), which accepts ZIP, TAR and RAR.
     */
    public static final int ZIP = 0;
    public static final int TAR = 1;
    public static final int SVNZIP = 2;
    public static final int RAR = 3;

    /**
     * Levels handed to setCompression; getArchiver(CBFile) uses COMPRESSION_FAST for .tar.gz/.tgz
     * names and COMPRESSION_GOOD for .tar.bz2.
     */
    public static final int COMPRESSION_NONE = 0;
    public static final int COMPRESSION_FAST = 1;
    public static final int COMPRESSION_GOOD = 2;
    public static final int COMPRESSION_BEST = 3;

    /**
     * Byte size of the copy buffer used for each read/write chunk in both Extractor and Creator.
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * Chooses the archiver from the file's extension, returning a new instance each call; any name
     * not matched by one of the branches raises "Unknown archive type".
     */
    public static Archiver getArchiver(CBFile file) throws ArchiveException {
        Archiver archmg = null;
        if (!file.isFile()) throw new ArchiveException("Can not get the Archive Manager for a directory");
        // Lowercasing makes the suffix tests case-insensitive, so "BACKUP.ZIP" is handled as a
        // zip.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".zip")) {
            archmg = new ZipArchiver();
        } else if (name.endsWith(".rar")) {
            archmg = new RARExtractor();
        } else if (name.matches("^.*\\.(?i)(tar.gz|tgz)$")) {
            archmg = new TARArchiver();
            archmg.setCompression(COMPRESSION_FAST);
        } else if (name.endsWith(".tar.bz2")) {
            archmg = new TARArchiver();
            archmg.setCompression(COMPRESSION_GOOD);
        } else if (name.endsWith(".tar")) {
            archmg = new TARArchiver();
        } else {
            throw new ArchiveException("Unknown archive type");
        }
        return archmg;
    }

    /**
     * Returns a fresh archiver for a type code, with no compression level set, unlike the
     * name-based overload.
     */
    public static Archiver getArchiver(int type) throws ArchiveException {
        Archiver archmg = null;
        switch (type) {
            case ZIP:
                archmg = new ZipArchiver();
                break;
            case TAR:
                archmg = new TARArchiver();
                break;
            case RAR:
                archmg = new RARExtractor();
                break;
            default:
                throw new ArchiveException("Unknown archive type");
        }
        return archmg;
    }

    public abstract Archive getArchive(CBFile file, String password) throws ArchiveException;

    /**
     * Wraps the job in an Extractor and hands it to the shared Operation instance to run.
     */
    public void extract(CBFile archive, String pass, String targetDir) {
        Operation.getInstance().start(new Extractor(archive, pass, targetDir));
    }

    /**
     * Wraps the job in a Creator and hands it to the shared Operation instance to run.
     */
    public void create(CBFile[] files, String dir, String name, String pass) {
        Operation.getInstance().start(new Creator(files, dir, name, pass));
    }

    public abstract void setCompression(int level);

    public abstract String trimName(String name);

    /**
     * Returns f itself when nothing exists at its path; otherwise it tries numbered names in the
     * same parent until one is free.
     */
    protected static CBFile giveNewName(CBFile f) {
        String ext = Utils.getExtension((File) f);
        CBFile newDest = f;
        int i = 1;
        // For a file name, the extension text is replaced by "_copy_N" plus the extension. Each
        // try starts again from the original name, so suffixes never pile up.
        if (ext != "dir" && ext != "") {
            String fileName = f.getName();
            while (newDest.exists()) {
                fileName = f.getName().replace(ext, "_copy_" + (i++) + ext);
                newDest = new CBFile(f.getParent() + "/" + fileName);
            }
        } else {
            String fileName = f.getName();
            // Directories and extensionless names get "_copy_N" appended, so "music" becomes
            // "music_copy_1", then "music_copy_2" if that also exists.
            while (newDest.exists()) {
                fileName = f.getName();
                newDest = new CBFile(f.getParent() + "/" + fileName + "_copy_" + (i++));
            }
        }
        return newDest;
    }


    public abstract boolean isPasswordProtected(String path);

    /**
     * Background job that unpacks every entry of an archive into targetDir, asking the listener
     * how to handle files that already exist.
     */
    public class Extractor extends Operation.CommonThread {

        private CBFile file;
        private String pass, targetDir;

        public Extractor(CBFile archive, String pass, String targetDir) {
            super();
            this.file = archive;
            this.targetDir = targetDir;
            this.pass = pass;
            // The summary starts with zero size and count; run fills those in as the archive is
            // read.
            summary = new Summary(0, 0, null, null, file.getAbsolutePath(), targetDir);
        }

        @Override
        public void run() {
            Archive arch;
            try {
                // The archive is opened before operationPrepare, so a wrong password or broken
                // file ends in operationError before any progress is reported.
                arch = getArchive(file, pass);
                long transferred = 0;
                l.operationPrepare();
                Resources r = SolidExplorerApplication.getAppContext().getResources();
                String descr = r.getString(R.string.Extract_archive).replace("%", arch.getType());
                this.summary.shortDescr = descr;
                this.summary.description = descr;
                CBFile dir = new CBFile(targetDir);
                // The target directory is created if missing and reported to the adapter so the
                // file list can show it.
                if (!dir.exists()) {
                    dir.mkdir();
                    l.adapterAdd(dir);
                }
                int count = 0;
                // Entry paths are later checked against this directory.
                File baseDir = new File(targetDir + "/");
                Entry e;
                e = arch.getNextEntry();
                // The total length is taken once and is used only as the progress denominator.
                long totalLength = arch.getLength();
                getSummary().size = totalLength;
                l.operationStarted();
                while ((e != null)) {
                    String expath = targetDir + "/" + e.getName();
                    CBFile outFile = new CBFile(expath);
                    // Canonical paths make a name like "../x" resolve outside targetDir, so such
                    // an entry aborts the whole extraction instead of writing outside it.
                    if (!isWithin(baseDir, outFile))
                        throw new ArchiveException("Invalid entry path: " + e.getName());
                    l.currentObject(outFile);
                    // A conflict arises only for an existing regular file; existing directories
                    // are reused without asking.
                    if (outFile.exists() && outFile.isFile()) {
                        // Once the user ticks "remember", the stored file_mode is applied to every
                        // later conflict without asking again.
                        if (!remember) {
                            // fileExists is called while this thread holds lock, so postResult,
                            // which must also take lock to notify, cannot signal before this
                            // thread is waiting.
                            synchronized (lock) {
                                l.fileExists(arch.getFileObject(e), outFile, "The file " + outFile.getName() + " already exists.", new ProgressListener.ResultReceiver() {
                                    @Override
                                    public void postResult(int file_mode, boolean remember) {
                                        Extractor.this.file_mode = file_mode;
                                        Extractor.this.remember = remember;
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                    }
                                });
                                lock.wait();
                            }
                        }
                        // KEEP_BOTH writes under a free "_copy_N" name, SKIP moves on to the next
                        // entry without counting it, and any other mode overwrites the existing
                        // file.
                        switch (file_mode) {
                            case Explorer.KEEP_BOTH:
                                outFile = giveNewName(outFile);
                                break;
                            case Explorer.SKIP:
                                // Shrinks the progress total by the size of the existing file
                                // before the skipped entry is passed over.
                                totalLength -= outFile.length();
                                e = arch.getNextEntry();
                                continue;
                            default:
                                break;
                        }
                    }
                    // Parent folders of nested entries are created first, so FileOutputStream has
                    // a directory to write into.
                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                        l.adapterAdd(outFile.getParentFile());

                    }
                    if (!e.isDirectory()) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        byte[] buf = new byte[BUFFER_SIZE];
                        int read = 0;
                        // read returns the current entry's bytes until it gives -1. transferred
                        // keeps growing across entries, so progress is measured against the whole
                        // archive.
                        while ((read = arch.read(buf)) != -1) {
                            // Thread.interrupted clears the interrupt flag and turns a user cancel
                            // into an ArchiveException, which the catch below reports.
                            if (Thread.interrupted())
                                throw new ArchiveException(R.string.Operation_aborted_by_user);
                            // While pause is set the thread sleeps on lock until it is notified,
                            // then writes the chunk it already read.
                            if (pause)
                                synchronized (lock) {
                                    lock.wait();
                                }
                            out.write(buf, 0, read);
                            transferred += read;
                            l.operationProgress(totalLength, transferred);
                        }
                        out.close();
                    } else outFile.mkdirs();
                    l.adapterAdd(outFile);
                    e = arch.getNextEntry();
                    // count only grows for entries that were written or created; skipped entries
                    // are not counted.
                    count++;
                }
                // The archive is closed only on the success path; the catch blocks report the
                // error without closing it.
                arch.close();
                getSummary().count = count;
                l.operationComplete(getSummary());
            } catch (IOException e) {
                e.printStackTrace();
                getSummary().error = e.getMessage();
                l.operationError(getSummary());
            } catch (ArchiveException e) {
                getSummary().error = e.getMessage();
                l.operationError(getSummary());
                e.printStackTrace();
            } catch (InterruptedException e) {
                getSummary().error = e.getMessage();
                if (summary.error == null)
                    summary.error = SolidExplorerApplication.getAppContext().getResources().getString(R.string.Operation_aborted_by_user);
                l.operationError(getSummary());
                e.printStackTrace();
            }
        }

        @Override
        public Summary getSummary() {
            return summary;
        }

        /**
         * Compares canonical paths. The separator is appended so that "/sd/out2/f" is not taken to
         * be inside "/sd/out", and the base itself counts as within.
         */
        private boolean isWithin(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) return true;
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return targetPath.startsWith(basePath);
        }
    }

    /**
     * Background job that packs the given files and folders, recursively, into a new archive at
     * dir/name.
     */
    public class Creator extends Operation.CommonThread {

        private String dir;
        private String pass;
        private String name;
        private String path;
        private CBFile[] files;
        private long total;
        private long progress;

        public Creator(CBFile[] files, String dir, String name, String pass) {
            super();
            this.files = files;
            this.dir = dir;
            this.pass = pass;
            // trimName is the subclass hook applied to the requested archive name before it is
            // joined to dir.
            this.name = trimName(name);
            path = this.dir + "/" + this.name;
            // files must hold at least one element, since files[0] is read. A single input is
            // shown as the source itself, several inputs as the first one's parent.
            summary = new Summary(0, 0, null, null, files.length == 1 ? files[0].getAbsolutePath() : files[0].getParent(), path);
        }

        @Override
        public Summary getSummary() {
            return summary;
        }

        @Override
        public void run() {
            CBFile file = null;
            try {
                Archive archi = null;
                l.operationPrepare();

                // Sizes are counted up front, so total is known before any byte is written and
                // progress can be given as a fraction of it.
                Explorer.FileGroupInfo info = Explorer.countSize(files);
                total = info.totalLength;
                summary.size = total;
                summary.count = info.dirs + info.files;

                file = new CBFile(path);
                // An existing archive of the same name is never overwritten; giveNewName picks a
                // free "_copy_N" name.
                if (file.exists()) {
                    file = giveNewName(file);
                }
                archi = getArchive(file, pass);
                String descr = SolidExplorerApplication.getAppContext().getResources().getString(R.string.Create_archive).replace("%", archi.getType());
                summary.shortDescr = descr;
                summary.description = descr;
                l.operationStarted();
                for (CBFile f : files) {
                    addFile(archi, f);
                }
                // close runs after every file has been added; only then is the new archive
                // announced to the adapter and the job reported complete.
                archi.close();
                l.adapterAdd(file);
                l.operationComplete(summary);
            } catch (ArchiveException e) {
                e.printStackTrace();
                summary.error = e.getMessage();
                l.operationError(summary);
                file.delete();
            } catch (IOException e) {
                summary.error = e.getMessage();
                l.operationError(summary);
                file.delete();
                e.printStackTrace();
            }
        }

        /**
         * Adds one item and, for a directory, all of its children depth-first.
         */
        private void addFile(Archive archi, CBFile file) throws ArchiveException, IOException {
            l.currentObject(file);
            archi.putEntry(file);
            // A directory gets an entry that is closed at once, then its children are added after
            // it.
            if (file.isDirectory()) {
                archi.closeEntry();
                for (CBFile f : file.listFiles()) {
                    addFile(archi, f);
                }
            } else {
                InputStream in = new FileInputStream(file);
                byte[] readBuff = new byte[BUFFER_SIZE];
                int readLen = 0;
                // Reads chunks until -1; each chunk goes through the interrupt and pause checks
                // before it is written.
                while (true) {
                    readLen = in.read(readBuff);
                    if (readLen == -1) break;
                    // Interruption is checked after a read, so a cancel takes effect at the next
                    // chunk, and the exception skips closeEntry and in.close.
                    if (Thread.interrupted()) throw new ArchiveException(R.string.Operation_aborted_by_user);
                    if (pause)
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // An interrupt while paused is also reported as a user abort.
                                throw new ArchiveException(R.string.Operation_aborted_by_user);
                            }
                        }
                    archi.write(readBuff, 0, readLen);
                    // progress is a field, so it keeps growing across all files and directories in
                    // this run, matching the grand total counted in run.
                    progress += readLen;
                    l.operationProgress(total, progress);
                }
                archi.closeEntry();
                in.close();
            }
        }
    }

}
