// Stand-in for the unserved Box library: the results of the synchronous Box calls.
package com.box.androidlib;

public class ResponseParsers {

	public static class AccountTreeResponseParser extends FolderResponseParser {

		/**
		 * Holds a folder built locally; the real parsers read it from the server's reply.
		 */
		AccountTreeResponseParser(DAO.BoxFolder folder) {
			super(folder);
		}
	}

	public static class FolderResponseParser {
		private DAO.BoxFolder folder;

		FolderResponseParser(DAO.BoxFolder folder) {
			this.folder = folder;
		}

		public DAO.BoxFolder getFolder() {
			return folder;
		}
	}

	public static class FileResponseParser {
		private DAO.BoxFile file;

		FileResponseParser(DAO.BoxFile file) {
			this.file = file;
		}

		public DAO.BoxFile getFile() {
			return file;
		}
	}

	public static class UserResponseParser {
		private DAO.User user;

		UserResponseParser(DAO.User user) {
			this.user = user;
		}

		public DAO.User getUser() {
			return user;
		}
	}
}
