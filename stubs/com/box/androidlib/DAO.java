// Stand-in for the unserved Box library: the data objects (user, file, folder); times are in seconds.
package com.box.androidlib;

import java.util.ArrayList;

public class DAO {

	public static class User {
		private String login;

		public User(String login) {
			this.login = login;
		}

		public String getLogin() {
			return login;
		}
	}

	public static class BoxFile {
		private long id, size, updated;
		private String fileName;

		public BoxFile(long id, String fileName, long size, long updated) {
			this.id = id;
			this.fileName = fileName;
			this.size = size;
			this.updated = updated;
		}

		public long getId() {
			return id;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public long getUpdated() {
			return updated;
		}

		public void setUpdated(long updated) {
			this.updated = updated;
		}
	}

	public static class BoxFolder {
		private long id, updated;
		private String folderName;
		private ArrayList<BoxFolder> folders = new ArrayList<BoxFolder>();
		private ArrayList<BoxFile> files = new ArrayList<BoxFile>();

		public BoxFolder(long id, String folderName, long updated) {
			this.id = id;
			this.folderName = folderName;
			this.updated = updated;
		}

		public long getId() {
			return id;
		}

		public String getFolderName() {
			return folderName;
		}

		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		public long getUpdated() {
			return updated;
		}

		public void setUpdated(long updated) {
			this.updated = updated;
		}

		public ArrayList<BoxFolder> getFoldersInFolder() {
			return folders;
		}

		public ArrayList<BoxFile> getFilesInFolder() {
			return files;
		}
	}
}
