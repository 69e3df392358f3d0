/*
 * Holds a fixed table of numeric owner ids and their names, built at construction by pairing the
 * ids and names arrays index by index. Callers can get display strings such as "0: root", or look
 * owners up by name or by list index.
 */
package pl.lorratec.explorer.FileExplorer;

import java.util.ArrayList;

public class Chown {

	private ArrayList<Owner> owners;

	public Chown() {
		init();
	}

	private void init() {
		owners = new ArrayList<Owner>();
		// ids and names must stay the same length and in the same order, because entry i of one is
		// paired with entry i of the other.
		for (int i = 0; i < ids.length; i++) {
			owners.add(new Owner(ids[i], names[i]));
		}
	}

	private static final int ids[] = new int[] { 
		0, 1000, 1001,
			1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012,
			1013, 1014, 1015, 1016, 1017, 2000, 2001, 2002, 3001, 3002, 3003,
			3004, 3005, 9998, 9999, };

	private static final String names[] = new String[] { "root", "system",
			"radio", "bluetooth", "graphics", "input", "audio", "camera", "log",
			"compass", "mount", "wifi", "adb", "install", "media", "dhcp",
			"sdcard_rw", "vpn", "keystore", "shell", "cache", "diag",
			"net_bt_admin", "net_bt", "inet", "net_raw", "net_admin", "misc",
			"nobody" };

	private String[] own;

	public String[] getOwners() {
		// The display array is cached and rebuilt only when its length no longer matches the owner
		// list.
		if (own == null || own.length != owners.size()) {
			own = new String[owners.size()];
			for (int i = 0; i < own.length; i++) {
				Owner o = owners.get(i);
				own[i] = o.id + ": " + o.name;
			}
		}
		return own;
	}

	/**
	 * Linear search by exact, case-sensitive name; returns null when no owner matches.
	 */
	public Owner getOwner(String name) {
		for (int i = 0; i < owners.size(); i++) {
			Owner o = owners.get(i);
			if (o.name.equals(name))
				return o;
		}
		return null;
	}
	
	/**
	 * The index matches the position in getOwners, so a list selection maps straight back to an
	 * Owner; an out-of-range index throws.
	 */
	public Owner getOwner(int index) {
		return owners.get(index);
	}
	
	/**
	 * Returns -1 for an unknown name, otherwise the same position used by getOwners and
	 * getOwner(int).
	 */
	public int getIndex(String name) {
		for (int i = 0; i < owners.size(); i++) {
			Owner o = owners.get(i);
			if (o.name.equals(name))
				return i;
		}
		return -1;
	}

	public class Owner {
		public int id;
		public String name;

		public Owner(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
