/*
 * Starts the Dropbox SDK's Android sign-in and turns its result into a CloudBookmark holding the
 * account name and access tokens. createBookmark launches the SDK authentication from the stored
 * Context, and a later getResult call completes the session and reads the display name. Results
 * come back synchronously through getResult, as deliversResultAsync reports; the receiver-based
 * forms throw or do nothing.
 */
package pl.lorratec.explorer.DropboxExplorer;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import pl.lorratec.explorer.cloud.CloudBookmark;
import pl.lorratec.explorer.cloud.CloudManager;

public class DropboxManager implements CloudManager {
	/**
	 * DropboxExplorer.connect builds its sessions from the same key pair and access type.
	 */
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	private Context c;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	   
	
	/**
	 * The session starts without tokens; they arrive only through the authentication flow.
	 */
	public DropboxManager(Context c){
	    this.c = c;
	    AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
	    AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
	    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}
	@Override
	public void createBookmark() {
		mDBApi.getSession().startAuthentication(c);
	}
	@Override
	public void createBookmark(CloudManager.ResultReceiver r){
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isCreatedOutside() {
		return true;
	}
	@Override
	public CloudBookmark getResult(){
		// Null unless the session reports success, and also when accountInfo fails after
		// finishAuthentication. The bookmark id is 0 and the key and secret come from the finished
		// session.
		CloudBookmark bookmark = null;
		if(mDBApi.getSession().authenticationSuccessful()){
	        mDBApi.getSession().finishAuthentication();
	        AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
	        try {
	        	bookmark = new CloudBookmark(0, mDBApi.accountInfo().displayName, "Dropbox.com", CloudBookmark.DROPBOX, tokens.key, tokens.secret);
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		return bookmark;
	}
	@Override
	public void getResult(CloudManager.ResultReceiver r){
		
	}
	@Override
	public boolean deliversResultAsync() {
		return false;
	}

}
