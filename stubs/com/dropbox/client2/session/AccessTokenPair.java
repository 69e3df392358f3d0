// Stand-in for the unserved Dropbox SDK: a user's access token and secret.
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccessTokenPair && key.equals(((AccessTokenPair) o).key) && secret.equals(((AccessTokenPair) o).secret);
	}

	@Override
	public int hashCode() {
		return key.hashCode() ^ secret.hashCode();
	}
}
