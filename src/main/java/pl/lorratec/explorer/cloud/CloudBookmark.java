/*
 * Holds one stored cloud-storage connection: a name, a description, a service type, a token key
 * and secret pair, a database row id and a state code. Only the integer state is kept; the string
 * state getter returns null and its setter does nothing. The type also serves as the index into
 * the icon table.
 */
package pl.lorratec.explorer.cloud;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;

public class CloudBookmark implements Bookmark{
	public final static int DROPBOX = 0;
	public final static int BOX = 1;
	
	/**
	 * Entries are ordered to match DROPBOX (0) and BOX (1); a type outside 0..1 makes getIconResId
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public final static int[] icons = new int[] {R.drawable.dropbox, R.drawable.box};
	
	private String name;
	private String key, secretKey;
	private int type;
	private String descr;
	private int id;
	private int state;
	
	
	public CloudBookmark(int id, String name, String descr, int type, String key, String secretKey) {
		this.name = name;
		this.key = key;
		this.secretKey = secretKey;
		this.type = type;
		this.descr = descr;
		this.id = id;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getSecretKey() {
		return secretKey;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return descr;
	}

	@Override
	public String getState() {
		return null;
	}
	
	@Override
	public int getStateCode() {
		return state;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setName(String newName) {
		this.name = newName;
	}

	@Override
	public void setDescription(String newDescription) {
		this.descr = newDescription;
	}

	@Override
	public void setState(String newState) {
	}
	
	@Override
	public void setState(int newState) {
		state = newState;
	}
	
	@Override
	public int getIconResId() {
		return icons[type];
	}
}
