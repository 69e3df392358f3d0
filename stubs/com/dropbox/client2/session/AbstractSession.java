// Stand-in for the unserved Dropbox SDK: a session holding the app keys and the access token pair.
package com.dropbox.client2.session;

public abstract class AbstractSession implements Session {
	private AppKeyPair appKeyPair;
	private AccessTokenPair accessTokenPair;

	public AbstractSession(AppKeyPair appKeyPair, Session.AccessType type) {
		// The access type is dropped here, whereas the SDK session keeps it for getAccessType.
		this.appKeyPair = appKeyPair;
	}

	public AbstractSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
		this(appKeyPair, type);
		this.accessTokenPair = accessTokenPair;
	}

	public AppKeyPair getAppKeyPair() {
		return appKeyPair;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
