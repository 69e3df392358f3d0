/*
 * Creates Box bookmarks in two steps: createBookmark opens the library's authentication activity,
 * and getResult(ResultReceiver), called afterwards, reads the token that activity left, looks up
 * the account and builds a CloudBookmark from the login. Results and errors reach the receiver
 * through its callbacks, while createBookmark(ResultReceiver) and getResult() throw
 * UnsupportedOperationException.
 */
package pl.lorratec.explorer.BoxExplorer;

import android.content.Context;
import android.content.Intent;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.activities.BoxAuthentication;

import java.io.IOException;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.cloud.CloudBookmark;
import pl.lorratec.explorer.cloud.CloudManager;

public class BoxManager implements CloudManager {
	public static final String API_KEY = "YOUR_BOX_API_KEY";
	private Intent intent;
	private final static int AUTH_REQUEST_CODE = 100;
	private Context c;

	public BoxManager(Context c) {
		this.c = c;
	}

	@Override
	public void createBookmark() {
		// Started with startActivity, not for a result; the token is read later through
		// BoxAuthentication.getResult.
		intent = new Intent(c, BoxAuthentication.class);
		intent.putExtra("API_KEY", API_KEY);
		c.startActivity(intent);
	}

	@Override
	public void createBookmark(ResultReceiver r) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CloudBookmark getResult() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCreatedOutside() {
		return true;
	}

	@Override
	public boolean deliversResultAsync() {
		return true;
	}

	@Override
	public void getResult(final ResultReceiver r) {
		// A null token means no login finished, and that fails at once with the generic error;
		// otherwise the lookup runs asynchronously and answers through the listener.
		final String token = BoxAuthentication.getResult();
		if (token != null) {
			Box box = Box.getInstance(API_KEY);
			box.getAccountInfo(token, new GetAccountInfoListener() {

				@Override
				public void onIOException(IOException e) {
					r.operationFailed(R.string.Connection_error);				
				}

				@Override
				public void onComplete(User user, String status) {
					// Only these three statuses are handled; any other status, or a null user on
					// success, calls neither receiver method.
					if (status.equals("get_account_info_ok")) {
						if (user == null)
							return;
						// The token is stored as the bookmark key, which
						// BoxExplorer.bookmarkEquals compares with its session token. The secret is
						// empty, not null, so the table's (key, key_secret) key refuses a duplicate.
						CloudBookmark b = new CloudBookmark(0, user.getLogin(), "Box.net", CloudBookmark.BOX, token, "");
						r.bookmarkCreated(b);	
					} else if (status.equals("not_logged_in")) {
						r.operationFailed(R.string.You_are_not_logged_in);
					} else if (status.equals("application_restricted")) {
						r.operationFailed(R.string.Error);
					}
				}
			});

		} else {
			r.operationFailed(R.string.Error);
		}

	}
}
