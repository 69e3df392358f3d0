// Stand-in for the unserved Dropbox SDK: session whose sign-in is the local AuthActivity.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends AbstractSession {

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	public void startAuthentication(Context c) {
		AuthActivity.result = null;
		c.startActivity(new Intent(c, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	/**
	 * Installs the token pair of the sign-in and returns its key.
	 */
	public String finishAuthentication() throws IllegalStateException {
		if (AuthActivity.result == null)
			throw new IllegalStateException();
		setAccessTokenPair(AuthActivity.result);
		AuthActivity.result = null;
		// The SDK returns the signed-in user's uid here; this stub returns the access token key
		// instead.
		return getAccessTokenPair().key;
	}
}
