/*
 * Builds one file entry from a single line of `ls -l` output, such as the lines that getDirListing
 * returns. The constructor splits the line on whitespace and reads the columns left to right:
 * permissions, an optional link count, user, group, a size, then date and time columns it skips,
 * the name and, for links, the target. The getters then answer from the permission string and the
 * stored columns.
 */
package pl.lorratec.explorer.FileExplorer;

/**
 * This class is used to create an instance of file from
 * special ls output which contains additional information
 * about file (e.g. permissions or owner)
 * 
 *
 */
public class LSEntry {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	
	private String permissions;
	private String user;
	private String group;
	private long size;
	private String name;
	private String path;
	private String linkedPath;
	private String linkedName;
	
	public LSEntry(String dir, String entry) {
		// Splitting on runs of whitespace means several spaces inside a name come back as one
		// space when the name is rejoined below.
		String[] s = entry.split("\\s+");
		permissions = s[0];
		int i = 1;
		boolean longer = false;
		try {
			// a numeric second column means the output includes a link count
			Integer.parseInt(s[1]);
			longer = true;
			i++;
		} catch (NumberFormatException e) {
		}
		user = s[i++];
		group = s[i++];
		// The size column is read for regular files, and always when a link count was found. A
		// non-numeric size leaves size at 0, but the column is still skipped.
		if (permissions.charAt(0) == '-' || longer) {
			try {
				size = Long.parseLong(s[i++]);
			} catch (NumberFormatException e) {
			}
		}
		// This skips the date and time columns, which are three wide in the longer format.
		if (longer) {
			i +=3;
		} else {
			i +=2;
		}
		StringBuilder sb = new StringBuilder();
		for (; i < s.length; i++) {
			sb.append(s[i]);
			if (i < s.length - 1) {
				// For a link, "name -> target" ends the name at the arrow, and i moves past the
				// arrow to the target's first word.
				if (s[i + 1].equals("->")) {
					i +=2;
					break;
				} else {
					sb.append(' ');
				}
			}
		}
		name = sb.toString();
		name = name.substring(name.lastIndexOf('/') + 1);
		path = dir + "/" + name;
		sb = new StringBuilder();
		if (permissions.charAt(0) == 'l') {
			for (; i < s.length; i++) {
				sb.append(s[i]);
				if (i < s.length - 1) {
					sb.append(' ');
				}
			}
			linkedPath = sb.toString();
			linkedName = linkedPath.substring(linkedPath.lastIndexOf('/') + 1);
		}
	}
	
	public String getPermissions() {
		return permissions;
	}
	
	public void setOwners(String owner, String group) {
		this.user = owner;
		this.group = group;
	}
	
	public boolean canRead() {
		// In an ls permission string, index 7 is the read bit for others and index 8 is the write
		// bit for others.
		return permissions.charAt(7) == 'r';
	}
	
	public boolean canWrite() {
		return permissions.charAt(8) == 'w';
	}
	
	public boolean isFile() {
		return permissions.charAt(0) == '-';
	}
	
	public boolean isDirectory() {
		return permissions.charAt(0) == 'd';
	}
	
	public String getUser() {
		return user;
	}
	
	public String getGroup() {
		return group;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
	
	public boolean isLink() {
		return permissions.charAt(0) == 'l';
	}
	
	public String getLinkedPath() {
		return linkedPath;
	}
	
	public String getLinkedName() {
		return linkedName;
	}

	public String getOwner() {
		return user;
	}
}
