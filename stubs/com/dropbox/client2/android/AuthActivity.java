// Stand-in for the unserved Dropbox SDK: sign-in screen that succeeds at once with a fixed local token pair.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

public class AuthActivity extends Activity {
	static AccessTokenPair result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No user input and no network call take place before the result is set.
		result = new AccessTokenPair("dropbox", "dropbox");
		setResult(RESULT_OK);
		finish();
	}
}
