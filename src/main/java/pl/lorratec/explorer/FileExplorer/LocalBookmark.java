/*
 * Holds a bookmark's id, name, path and free-form state for the bookmarks list; the path doubles
 * as the description.
 */
package pl.lorratec.explorer.FileExplorer;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;

/**
 * This class is used to represent bookmark for bookmarks list.
 * 
 *
 */
public class LocalBookmark implements Bookmark {
	private int id;
	private String name;
	private String path;
	private String state;
	
	public LocalBookmark(int id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return path;
	}

	@Override
	public String getState() {
		return state;
	}
	
	public String getPath() {
		return path;
	}

	@Override
	public int getStateCode() {
		// The state code and type are fixed at -1; only the string state set through
		// setState(String) is stored.
		return -1;
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public void setState(int newState) {
		
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getIconResId() {
		return R.drawable.folder;
	}

	@Override
	public void setDescription(String descr) {
		// Replacing the description replaces the path that getPath returns.
		this.path = descr;
	}

	@Override
	public void setState(String state) {
		this.state = state;
	}
}
