/*
 * Holds one saved SFTP server as values fixed by the constructor, plus a connection state code set
 * through setState(int). getDescription joins user, server, port and an optional path into one
 * summary line, and getIconResId chooses the icon from the state code.
 */
package pl.lorratec.explorer.SFTPExplorer;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;

/**
 * Bookmark for an SFTP server. type is always 0; pass is null to ask, or the encrypted
 * password.
 */
public class SFTPBookmark implements Bookmark {
	private String name, server, user, pass, path;
	/**
	 * state is not passed to the constructor, so it is 0, the disconnected icon, until
	 * setState(int) changes it.
	 */
	private int id, type, port, state;

	public SFTPBookmark(int id, String name, int type, String server, int port, String user, String pass, String path) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.server = server;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.path = path;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public String getUsr() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	public String getRemotePath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		// Example: user "root", server "host", port 22 and path "/home" give "root@host:22/home";
		// a null path leaves off the suffix.
		return user + "@" + server + ":" + port + (path == null ? "" : path);
	}

	public String getState() {
		return null;
	}

	public int getStateCode() {
		return state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String descr) {
	}

	public void setState(String stateStr) {
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIconResId() {
		// State 1 alone selects the connected icon; any other code selects the disconnected one.
		return state == 1 ? R.drawable.computer_connected : R.drawable.disconnected;
	}
}
