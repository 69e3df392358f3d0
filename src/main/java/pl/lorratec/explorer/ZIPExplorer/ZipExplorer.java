/*
 * Browses a zip archive as a folder tree kept in memory. The constructor reads every file header,
 * and addToTree builds ZipFileItem nodes under a nameless root. Browsing walks that tree, records
 * the current folder and hands its children to the browse listener. Pasting starts a copy or move
 * job through the shared Operation. Those jobs call copyFile or moveFile, which stream local files
 * into the archive with addFileToArchive while a helper thread reports progress. Deleting only
 * shows a message.
 */
package pl.lorratec.explorer.ZIPExplorer;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.util.Utils;

/**
 *A ZIP File Browser
 */
public class ZipExplorer extends Explorer {

	public ZipExplorer(int startPanel, String path, int listItemResId, 
			BrowseListener l, OnCloseListener cl) throws ExplorerException{		
		super(startPanel, listItemResId, l, cl);		
		File f = new File(path);
		
		try{			
			// A ZipException from opening or listing the archive is rethrown as ExplorerException,
			// so no explorer is built for an unreadable file.
			zipfile = new ZipFile(f);
			short_name = f.getName();
			
			List<FileHeader> listing = zipfile.getFileHeaders();
			
			// The root has no header and an empty name, so its path is "/" and it counts as a
			// folder.
			root = new ZipFileItem(this, null, null, "");
			
			for (FileHeader e : listing){
				addToTree(e);
			}
			
			currentDir = root;
			
			iconResId = R.drawable.zip;
			cb = ClipBoard.getInstance();
			pathToZip = path;
			currentWork = Operation.getInstance();
		}catch (ZipException e){
			throw new ExplorerException(e);
		}

	}
	
	/**
	 * Set while addFileToArchive runs; the progress thread loops until it is cleared.
	 */
	private boolean working;
	protected ZipFileItem root;
	private Operation currentWork;
	private String pathToZip;
	ZipFile zipfile;
	private ZipFileItem currentDir;
	private String short_name;

	/**
	 * Walks the header's slash-separated name from the root, creating missing nodes, and only the
	 * last part gets the header. For "docs/a.txt", an implied "docs" node without a header is
	 * made, then "a.txt" with the header. A folder header such as "docs/" splits to just "docs",
	 * because split drops the trailing empty part, so the header is attached to that node even
	 * when an earlier file already created it.
	 */
	public void addToTree(FileHeader header){
		String[] parts = header.getFileName().split("/");
		ZipFileItem node = root;
		
		for(int j = 0; j < parts.length; j++){		
			
			if (!node.contains(parts[j])){
				node.addChild(parts[j], j == parts.length - 1 ? header : null);
			}else{	
				if (header.getFileName().endsWith(parts[j] + "/")){
					node.getChild(parts[j]).setEntry(header);
				}
			}
			
			node = node.getChild(parts[j]);
			
		}
	}
		
	@Override
	public void browseTo(int filePosition) {

		if (filePosition == CURRENT_DIR){
			browse(currentDir);
		}
		else{
			browse((ZipFileItem)adapter.getItem(filePosition));
		}
	}
	
	@Override
	public void browseTo(String directory) {
		String[] path = directory.split("/");
		ZipFileItem dir = root;
		
		// Empty parts and the archive's own name are skipped, so "/a.zip/docs/sub" walks root,
		// docs, sub; a missing part leaves the view unchanged.
		if (!directory.equals(short_name)){
			for(String s : path){
				if (!s.equals("") && !s.equals(short_name)){
					dir = dir.getChild(s);
					
					if (dir == null) return ;
				}
			}
			browse(dir);
		}else{
			browse(dir);
		}
		
	}
	
	private void browse(ZipFileItem file){
		// Only folders can be browsed, and a file node is ignored; the current folder is updated
		// before the listener is told.
		if (file.isDirectory()){
			ArrayList<CBItem> l = new ArrayList<CBItem>();
			l.addAll(Arrays.asList(file.listFiles()));
			currentDir = file;
			
			browseListener.browseComplete(this, l);			
		}
	}
	
	@Override
	public void openFile(int position, FileOpener fo) {
						
		fo.openFile(adapter.getItem(position));		
	}
	
	@Override
	protected void onClose(){
			
	}

	@Override
	public boolean upOneLevel() {
		if (currentDir.equals(root)) return false;
		else browse(currentDir.getParentFile());
		return true;
		
	}
	
	@Override
	public void delete(int position) {
		Context c = SolidExplorerApplication.getAppContext();
		Toast.makeText(c, c.getResources().getString(R.string.Deleting_from_archives_is_not_supported).replace("%", "ZIP"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void delete(int[] positions) {
		Context c = SolidExplorerApplication.getAppContext();
		Toast.makeText(c, c.getResources().getString(R.string.Deleting_from_archives_is_not_supported).replace("%", "ZIP"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean bookmarkEquals(Bookmark b) {
		return false;
	}

	@Override
	public void paste(int position) {	
		pasteDelayed(position, 0);
	}

	@Override
	public void pasteDelayed(int position, int milis) {
		// The target is the current folder for CURRENT_DIR, else the listed item. The clipboard is
		// emptied after the job starts, so a second paste does nothing.
		if (cb.hasData()){
			if (cb.getAction() == ClipBoard.COPY){
				currentWork.start(new CopyThread(cb.getData(), position == CURRENT_DIR? currentDir : adapter.getItem(position), milis));
			}else if (cb.getAction() == ClipBoard.CUT){
				currentWork.start(new MoveThread(cb.getData(), position == CURRENT_DIR? currentDir : adapter.getItem(position), milis));
			}
			cb.setData(null);
		}
	}
	
	@Override
	protected void moveFile(CBItem src, CBItem dst, ProgressListener l) throws ExplorerException {
		
		// An item already in the archive is detached from its parent and its header is renamed to
		// the destination; a local file is added to the archive and then deleted.
		if (src instanceof ZipFileItem && dst instanceof ZipFileItem){
			ZipFileItem zsrc = (ZipFileItem)src;
			ZipFileItem zdst = (ZipFileItem)dst;
			
			zsrc.getParentFile().removeChild(zsrc.getName());
			zsrc.delete();

			zdst.setEntry(zsrc.getEntry());		
			// Zip names carry no leading slash, so "/docs/a.txt" becomes "docs/a.txt".
			zdst.getEntry().setFileName(zdst.getAbsolutePath().substring(1));			
			zdst.getParentFile().addChild(zdst);
			
		}else if (src instanceof CBFile && dst instanceof ZipFileItem){
			CBFile f = (CBFile)src;
			ZipFileItem zdst = (ZipFileItem)dst;
			
			addFileToArchive(f, zdst, l);
			src.delete();
		}
		
		
	}

	@Override
	protected void copyFile(CBItem src, CBItem dst, ProgressListener l) throws ExplorerException {
		
		// Only local files can be copied in; any other source is refused with an
		// ExplorerException.
		if(src instanceof CBFile){
		
			CBFile f = (CBFile)src;
			ZipFileItem zdst = (ZipFileItem)dst;
			
			addFileToArchive(f, zdst, l);
		}else {
			throw new ExplorerException(R.string.Only_local_file_can_be_added_to_the_archive);
		}
		
	}

	private void addFileToArchive(CBFile f, ZipFileItem zdst, ProgressListener l) {
		
		ZipParameters parameters = new ZipParameters();		
		// deflate with normal compression level
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);		
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); 
		
		// The folder inside the zip comes from the destination's parent path: "/docs" gives
		// "docs/" and the name "docs/a.txt". The root "/" gives "/", which is replaced by an empty
		// prefix, so the name is just "a.txt".
		String nameInZip = zdst.getParent().substring(1) + "/";
		
		if (!nameInZip.equals("/")) {
			parameters.setRootFolderInZip(nameInZip); 
		}else nameInZip = "";		
		
		parameters.setFileNameInZip(nameInZip + zdst.getName());
		
		final ProgressMonitor monitor = zipfile.getProgressMonitor();
		working = true;
		
		// reports progress while the stream is being added
		Thread t = new Thread(){	
			@Override
			public void run() {					
					long last = 0;
					while (working){
					
						long comp = monitor.getWorkCompleted();
											
						if (last > comp){
							last = 0;
						}
						
						transferred += comp - last;
						last = comp;
						
						l.operationProgress(totalLength, transferred);
						try {						
							Thread.sleep(10);
						} catch (InterruptedException e) {						
						}		
					}											
			}
		};
		t.start();	
		
		try {
			// The data is read from the local file's stream. Only after the add succeeds is the
			// node linked into its parent, given the header stored under its zip name and shown by
			// the listener.
			parameters.setSourceExternalStream(true);
			zipfile.addStream(f.getData(), parameters);
			zdst.getParentFile().addChild(zdst);					
			zdst.setEntry(zipfile.getFileHeader(nameInZip + zdst.getName())); 
			l.adapterAdd(zdst);
		} catch (ZipException e) {
			throw new ExplorerException(e);
		} finally {
			// Cleared whether or not the add succeeded, so a failed add, which reaches the caller,
			// still stops the poller.
			working = false;
		}
		
	}

	/**
	 * Builds the new path from the item's parent; for a zip item renameTo throws an
	 * ExplorerException, which reaches the caller.
	 */
	@Override
	public boolean rename(int position, String newName)	throws ExplorerException {		
		return adapter.getItem(position).renameTo(adapter.getItem(position).getParent() + "/" + newName);
	}

	@Override
	public boolean isDirectory(int position) {
		return adapter.getItem(position).isDirectory();
	}

	@Override
	public void rebrowse() {		
		browse(currentDir);
	}

	@Override
	public String getDirName() {
		return currentDir.getName();
	}

	/**
	 * Prefixes the archive's file name, so the root reads "a.zip/" and its docs folder reads
	 * "a.zip/docs".
	 */
	@Override
	public String getAbsolutePath() {		
		return short_name + currentDir.getAbsolutePath();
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
	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}

	@Override
	public ExplorerFileInfo getFileInfo(int position) {		
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f = position == CURRENT_DIR? currentDir : adapter.getItem(position);
		
		i.primaryInfo.put("Location", f.getParent());
		i.primaryInfo.put("Type", Utils.getExtension(f));
		i.primaryInfo.put("Last modified", Utils.getFormattedDate(f.lastModified()));
		
		// Size is given only for files; folders get a null size entry.
		if (f.isFile()) {
			i.size = f.length();
			i.primaryInfo.put("Size", Utils.getSize(f.length()));
		}else{
			i.primaryInfo.put("Size", null);
		}
		
		i.canRead = f.canRead();
		i.canWrite = f.canWrite();
		i.isHidden = f.isHidden();
		
		return i;
	}

	/**
	 * Describes a selection only by the location of its first item.
	 */
	@Override
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f = adapter.getItem(positions[0]);
		
		i.primaryInfo.put("Location", f.getParent());
		
		return i;
	}

	@Override
	public CBItem getFileAtPosition(int position) {		
		return adapter.getItem(position);
	}
	
	@Override
	public CBItem[] getFilesAtPositions(int[] positions) {
		CBItem[] files = new CBItem[positions.length];
		
		for(int i = 0; i < positions.length; i++){
			files[i] = adapter.getItem(positions[i]);
		}
		
		return files;
	}

	@Override
	public CBItem getFileInstance(String absPath, CBItem param) {	
		
		// A leading double slash is cut to one, so "//docs" becomes "/docs".
		if (absPath.startsWith("//")){		
			absPath = absPath.substring(1);
		}
		
		return new ZipFileItem(this, absPath);
	}

	@Override
	public void prepareContextMenu(ContextMenu menu, int pos) {		
		menu.hideRow(R.id.context_menu_rename_delete_row);
		menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
		menu.toggleItem(R.id.context_menu_cut, false);
		menu.hideRow(R.id.context_menu_extract_row);
		menu.toggleItem(R.id.context_menu_archive, false);
		menu.toggleItem(R.id.context_menu_send, false);
		
		// A negative position stands for a multiple selection, which gets a fixed title and no
		// open or send row.
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_send_row);
		}
		else {
			ZipFileItem f = (ZipFileItem)adapter.getItem(pos);
			menu.setTitle(f.getName());
		}
	}

	@Override
	public boolean isFast() {	
		return true;
	}

	@Override
	public CBItem getCurrentDirObj() {
		return currentDir;
	}

	@Override
	public boolean instanceEquals(Explorer e) {	
		return e instanceof ZipExplorer;
	}
	
}
