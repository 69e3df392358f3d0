// Stand-in for the unserved Box library: sign-in screen that succeeds at once with a fixed local token.
package com.box.androidlib.activities;

import android.app.Activity;
import android.os.Bundle;

public class BoxAuthentication extends Activity {
	private static String token;

	/**
	 * The auth token of the last sign-in, or null if none happened.
	 */
	public static String getResult() {
		return token;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		token = "box";
		setResult(RESULT_OK);
		finish();
	}
}
