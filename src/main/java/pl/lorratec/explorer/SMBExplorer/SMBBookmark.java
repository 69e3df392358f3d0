/*
 * Holds what is needed to reconnect to an SMB server, namely the server, user, password and
 * optional share, together with a display name and a numeric id.
 */
package pl.lorratec.explorer.SMBExplorer;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;

/**
 * Bookmark for an SMB server. The state selects the icon and the state text, and the string state
 * and description setters are ignored.
 */
public class SMBBookmark implements Bookmark {
	private String name, server, user, pass, share;
	private int state;
	private int id;

	public SMBBookmark(int id, String name, String server, String user, String pass, String share) {
		this.name = name;
		this.server = server;
		this.user = user;
		this.pass = pass;
		this.share = share;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * With user "GUEST", server "nas" and a null share this gives "GUEST on nas/".
	 */
	public String getDescription() {
		return user + " on " + server + "/" + (share == null ? "" : share);
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	/**
	 * SMBExplorer.connect treats a null password as "ask the user" and a non-empty non-GUEST one
	 * as a GlobalSecurity-encrypted value.
	 */
	public String getPass() {
		return pass;
	}

	public String getShare() {
		return share;
	}

	/**
	 * Always null; status is only available through getStateCode.
	 */
	public String getState() {
		return null;
	}

	public int getStateCode() {
		return state;
	}

	/**
	 * Always 0 for this bookmark kind.
	 */
	public int getType() {
		return 0;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String descr) {
	}

	public void setState(String stateStr) {
	}

	public int getIconResId() {
		// state 1 means connected
		if (state == 1)
			return R.drawable.computer_connected;
		return R.drawable.disconnected;
	}

	public void setState(int state) {
		this.state = state;
	}
}
