// Stand-in for the unserved Box library: the asynchronous account call, answered on the main thread.
package com.box.androidlib;

import android.os.Handler;
import android.os.Looper;

public class Box {
	private static Box instance;

	public static synchronized Box getInstance(String apiKey) {
		if (instance == null)
			instance = new Box();
		return instance;
	}

	/**
	 * The token is ignored; the real library checks it with the server.
	 */
	public void getAccountInfo(String token, final ResponseListeners.GetAccountInfoListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(new DAO.User(BoxSynchronous.LOGIN), "get_account_info_ok");
			}
		});
	}
}
