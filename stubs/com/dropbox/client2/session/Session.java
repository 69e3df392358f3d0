// Stand-in for the unserved Dropbox SDK: the session type of DropboxAPI.
package com.dropbox.client2.session;

public interface Session {

	public enum AccessType {
		/**
		 * APP_FOLDER, which the SDK also offers, is absent.
		 */
		DROPBOX
	}
}
