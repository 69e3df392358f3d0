// Stand-in for the unserved Box library: callbacks of the asynchronous Box calls.
package com.box.androidlib;

import java.io.IOException;

public class ResponseListeners {

	public interface GetAccountInfoListener {
		public void onComplete(DAO.User user, String status);

		public void onIOException(IOException e);
	}
}
