/*
 * Signs a Dropbox account in over plain HTTP connections and keeps the resulting OAuth values on
 * top of the SDK's AbstractSession. startAuthentication(login, password) sends the credentials as
 * request headers to the login page. On a 200 or 302 reply it calls the no-argument form, which
 * reads the token, secret and uid from the connect reply's location header. finishAuthentication
 * must follow that step: it installs the pair as the session's access tokens or throws.
 */
package pl.lorratec.explorer.DropboxExplorer;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DropboxAuthSession extends AbstractSession{
	private HttpURLConnection conn;
	/**
	 * Filled only by the no-argument startAuthentication and null before it.
	 */
	private String oauth_token;
	private String oauth_token_secret;
	private String uid;
	public DropboxAuthSession(AppKeyPair appKeyPair, Session.AccessType type,
			AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}
	
	public DropboxAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
		super(appKeyPair, type);
	}
	
	/**
	 * Any reply other than 200 or 302 returns quietly with the token fields unchanged; the request
	 * is sent when getResponseCode runs.
	 */
	public void startAuthentication(String login, String password) throws IOException{
		AppKeyPair appKeyPair = getAppKeyPair();
	    URL loginUrl = new URL("https://www.dropbox.com/m/login");
	    HttpURLConnection conn = (HttpURLConnection) loginUrl.openConnection();
	    conn.setDoOutput(true);
	    String reqUrl = "https://www.dropbox.com/1/connect"+"?k="+appKeyPair.key+"&s=476011AC";
	    conn.addRequestProperty("cont", reqUrl);
	    conn.addRequestProperty("special_login", "dauth");
	    conn.addRequestProperty("login_email", login);
	    conn.addRequestProperty("login_password", password);
	    conn.addRequestProperty("remember_me", "on");
	    
	    int code = conn.getResponseCode();
	    if(code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_OK)
	    	startAuthentication();
	}
	
	public void startAuthentication() throws IOException{
		AppKeyPair appKeyPair = getAppKeyPair();
	    URL loginUrl = new URL("https://www.dropbox.com/1/connect");
	    HttpURLConnection conn = (HttpURLConnection) loginUrl.openConnection();
	    conn.setDoOutput(true);
	    conn.addRequestProperty("k", appKeyPair.key);
	    conn.addRequestProperty("s", "476011AC");
	    conn.addRequestProperty("confirm", "yes");
	    
	    int code = conn.getResponseCode();
	    if(code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_OK){
	    	// A reply without a location header leaves location null, so the split below throws.
	    	String location = conn.getHeaderField("location");
	    	conn.getHeaderFields();
	        conn.getContent();
	        
	    	BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    	String line;
			StringBuffer sb = new StringBuffer();
			while(true){
				line = r.readLine();
				if(line == null)break;
				else sb.append(line);
			}
	        sb.toString();
	        // The location header carries the token, token secret and uid as "?&"-separated parts
	        String[] parts = location.split("\\?&");
	        // Each part drops its prefix by length: for
	        // "x?&oauth_token=T?&oauth_token_secret=S?&uid=U", parts[1] "oauth_token=T" becomes
	        // "T".
	        oauth_token = parts[1].substring("oauth_token=".length());
	        oauth_token_secret = parts[2].substring("oauth_token_secret=".length());
	        uid = parts[3].substring("uid=".length());
	    }
	    
	}
	
	/**
	 * True only when all three values are non-null and non-empty, the same test
	 * finishAuthentication applies.
	 */
	public boolean authenticationSuccessful(){
		return (oauth_token!=null && !oauth_token.equals("") && oauth_token_secret!=null && !oauth_token_secret.equals("") && uid!=null && !uid.equals(""));
	}
	
	/**
	 * Returns the uid after setting the token and secret as the session's access pair.
	 */
	public String finishAuthentication() throws IllegalStateException{
		if(oauth_token!=null && !oauth_token.equals("") && oauth_token_secret!=null && !oauth_token_secret.equals("") && uid!=null && !uid.equals("")){
			AccessTokenPair tokens = new AccessTokenPair(oauth_token, oauth_token_secret);
			setAccessTokenPair(tokens);
			return uid;
		}else throw new IllegalStateException();
	}
}
