/*
 * Shows a RAR file as a folder tree that can be browsed. The constructor opens the file with
 * junrar and passes every header to addToTree, which builds RARFileItem nodes under a root named
 * after the file. Navigation methods set currentDir to a folder node and hand its children to the
 * browse listener; adapter positions then index those children. Deleting, pasting and renaming are
 * refused with a toast or false, and the context menu hides write actions.
 */
package pl.lorratec.explorer.RARExplorer;

import android.content.Context;
import android.widget.Toast;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.lorratec.explorer.BrowseListener;
import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.util.Utils;

public class RARExplorer extends Explorer {

	/**
	 * Package-visible so that RARFileItem.getData can extract entries through this shared archive.
	 */
	Archive rarfile;
	private String short_name;
	protected RARFileItem root;
	private RARFileItem currentDir;

	public RARExplorer(int startPanel, String path, int listItemResId, BrowseListener l,
			OnCloseListener cl) throws ExplorerException {
		super(startPanel, listItemResId, l, cl);
		try {
			File f = new File(path);
			this.rarfile = new Archive(f);
			this.short_name = f.getName();
			List<FileHeader> listing = rarfile.getFileHeaders();
			// The root has no parent and no header, so it counts as a directory and its path is
			// just the file name.
			root = new RARFileItem(this, null, null, short_name);
			for (FileHeader header : listing) {
				addToTree(header);
			}
			currentDir = root;
			iconResId = R.drawable.zip;
			cb = ClipBoard.getInstance();
			currentWork = Operation.getInstance();
		} catch (RarException e) {
			throw new ExplorerException(e);
		} catch (IOException e) {
			throw new ExplorerException(e);
		}
	}

	/**
	 * Walks the header's path down from root and creates each missing node. Only the last part
	 * gets the header, so folders known only from paths have none and count as directories. If a
	 * folder node already exists when its own header arrives, the header is attached to it.
	 * Example: "a\b.txt" becomes the parts "a" and "b.txt"; root gains "a" with no header, "a"
	 * gains "b.txt" with the header, and a later header named "a" is set on that node.
	 */
	public void addToTree(FileHeader header) {
		String name = header.getFileNameString();
		if (name.contains("\\")) {
			name = name.replace("\\", "/");
		}
		String[] parts = name.split("/");
		RARFileItem item = root;
		for (int j = 0; j < parts.length; j++) {
			if (!item.contains(parts[j])) {
				item.addChild(parts[j],
						(j == parts.length - 1) ? header : null);
			} else if (j == parts.length - 1) {
				item.getChild(parts[j]).setFileHeader(header);
			}
			item = item.getChild(parts[j]);
		}
	}

	@Override
	public void browseTo(int filePosition) {
		if (filePosition == CURRENT_DIR) {
			browse(currentDir);
		} else {
			browse((RARFileItem) adapter.getItem(filePosition));
		}
	}

	/**
	 * Path parts that are empty or equal the file name are skipped, so "/x.rar/a/b" walks root to
	 * a to b. An unknown part leaves the view unchanged.
	 */
	@Override
	public void browseTo(String directory) {
		String[] path = directory.split("/");
		RARFileItem dir = root;
		if (!directory.equals(short_name)) {
			for (String part : path) {
				if (!part.equals("") && !part.equals(short_name)) {
					dir = dir.getChild(part);
					if (dir == null) {
						return;
					}
				}
			}
			browse(dir);
		} else {
			browse(dir);
		}
		return;
	}

	/**
	 * Non-directories are ignored, so currentDir only ever holds a folder. Children come in
	 * HashMap order, which is unspecified.
	 */
	private void browse(RARFileItem file) {
		if (file.isDirectory()) {
			ArrayList<CBItem> items = new ArrayList<CBItem>();
			items.addAll(Arrays.asList(file.listFiles()));
			currentDir = file;
			browseListener.browseComplete(this, items);
		}
	}

	@Override
	public void openFile(int position, FileOpener fo) {
		// Passes the item itself to the opener; its data comes from RARFileItem.getData.
		fo.openFile(adapter.getItem(position));
	}

	@Override
	public boolean upOneLevel() {
		// Returns false at the root, where there is no level above.
		if (currentDir.equals(root)) {
			return false;
		} else {
			browse((RARFileItem) currentDir.getParentFile());
			return true;
		}
	}

	@Override
	public void delete(int position) {
		Context c = SolidExplorerApplication.getAppContext();
		Toast.makeText(
				c,
				c.getResources()
						.getString(
								R.string.Deleting_from_archives_is_not_supported)
						.replace("%", "RAR"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void delete(int[] positions) {
		Context c = SolidExplorerApplication.getAppContext();
		Toast.makeText(
				c,
				c.getResources()
						.getString(
								R.string.Deleting_from_archives_is_not_supported)
						.replace("%", "RAR"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void paste(int position) {
		pasteDelayed(position, 0);
	}

	@Override
	public void pasteDelayed(int position, int milis) {
		Context c = SolidExplorerApplication.getAppContext();
		Toast.makeText(
				c,
				c.getResources().getString(R.string.Writing_to_archives_is_not_supported).replace("%", "RAR"),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean rename(int position, String newName) {
		return false;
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

	@Override
	public String getAbsolutePath() {
		return currentDir.getAbsolutePath();
	}

	@Override
	public String getCurrentDir() {
		return currentDir.getAbsolutePath();
	}

	@Override
	protected void onClose() {
	}

	@Override
	public boolean bookmarkEquals(Bookmark b) {
		return false;
	}

	@Override
	public void prepareContextMenu(ContextMenu menu, int pos) {
		menu.hideRow(R.id.context_menu_rename_delete_row);
		menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
		menu.toggleItem(R.id.context_menu_archive, false);
		menu.toggleItem(R.id.context_menu_cut, false);
		menu.hideRow(R.id.context_menu_extract_row);
		menu.toggleItem(R.id.context_menu_send, false);
		// A negative position stands for a multiple selection.
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_send_row);
		} else {
			RARFileItem f = (RARFileItem) adapter.getItem(pos);
			menu.setTitle(f.getName());
		}
	}
	
	@Override
	public CBItem getFileInstance(String absPath,CBItem f){
		// An item of the current folder, which exists only if the folder holds its name.
		return new RARFileItem(this, currentDir, null, absPath.substring(absPath.lastIndexOf("/") + 1));
	}
	
	@Override
	public boolean isFast(){
		return true;
	}
	
	@Override
	public CBItem getCurrentDirObj(){
		return currentDir;
	}

	@Override
	public CBItem[] getFilesAtPositions(int[] positions) {
		CBItem[] files = new CBItem[positions.length];
		for (int i = 0; i < positions.length; i++) {
			files[i] = adapter.getItem(positions[i]);
		}
		return files;
	}

	@Override
	public ExplorerFileInfo getFileInfo(int position) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		CBItem f;
		// CURRENT_DIR describes the open folder itself; size is filled in only for files.
		if (position == CURRENT_DIR) {
			f = currentDir;
		} else {
			f = adapter.getItem(position);
		}
		i.primaryInfo.put("Location", f.getParent());
		i.primaryInfo.put("Type", Utils.getExtension(f));
		i.primaryInfo
				.put("Last modified", Utils.getFormattedDate(f.lastModified()));
		if (f.isFile()) {
			i.size = f.length();
			i.primaryInfo.put("Size", Utils.getSize(f.length()));
		} else {
			i.primaryInfo.put("Size", null);
		}
		i.canRead = f.canRead();
		i.canWrite = f.canWrite();
		i.isHidden = f.isHidden();
		return i;
	}

	@Override
	public ExplorerFileInfo getFilesInfo(int[] positions) {
		ExplorerFileInfo i = new ExplorerFileInfo();
		// Reports only the first selected item's location, so positions must hold at least one
		// index.
		CBItem f = adapter.getItem(positions[0]);
		i.primaryInfo.put("Location", f.getParent());
		return i;
	}

	@Override
	public boolean instanceEquals(Explorer e) {
		// Any RARExplorer matches, whatever file it has open.
		return e instanceof RARExplorer;
	}

	@Override
	public String getFileName(int position) {
		return adapter.getItem(position).getName();
	}
	
	@Override
	public String getAbsolutePath(int position){
		return adapter.getItem(position).getAbsolutePath();
	}
}
