package com.box.androidlib.Utils;

/**
 * This class is used to store information for making API into the domain. The
 * information includes the authority, path and connection timeout for the
 * endpoints of API calls, upload and download.
 * <p>
 * BoxConfig is a singleton class, please call
 * {@link #getInstance()} to retrieve an instance.
 * </p>
 * 
 */
public final class BoxConfig {

	private static final String API_URL_SCHEME = "https";

	private static final String UPLOAD_URL_SCHEME = "https";

	private static final String DOWNLOAD_URL_SCHEME = "https";

	private static final String API_URL_AUTHORITY = "www.box.net";

	private static final String UPLOAD_URL_AUTHORITY = "upload.box.net";

	private static final String DOWNLOAD_URL_AUTHORITY = "www.box.net";

	private static final String API_URL_PATH = "/api/1.0/rest";

	/**
	 * Unlike the API path, the upload and download paths end with a slash. A replacement passed to
	 * the setters should keep that shape.
	 */
	private static final String UPLOAD_URL_PATH = "/api/1.0/";

	private static final String DOWNLOAD_URL_PATH = "/api/1.0/download/";

	private static final String USER_AGENT = "BoxAndroidLibrary";

	/**
	 * Static, unlike the other settings, so the value is held by the class rather than the
	 * instance. It starts at 0, and the setter stores any int without a range check.
	 */
	private static int mConnectionTimout = 0;

	private static BoxConfig mInstance;

	/**
	 * Each field starts from its constant default. Setters replace only the field, so the
	 * constants always keep the built-in values.
	 */
	private String mApiUrlScheme = API_URL_SCHEME;

	private String mApiUrlAuthority = API_URL_AUTHORITY;

	private String mApiUrlPath = API_URL_PATH;

	private String mUploadUrlScheme = UPLOAD_URL_SCHEME;

	private String mUploadUrlAuthority = UPLOAD_URL_AUTHORITY;

	private String mUploadUrlPath = UPLOAD_URL_PATH;

	private String mDownloadUrlScheme = DOWNLOAD_URL_SCHEME;

	private String mDownloadUrlAuthority = DOWNLOAD_URL_AUTHORITY;

	private String mDownloadUrlPath = DOWNLOAD_URL_PATH;

	private String mUserAgent = USER_AGENT;

	/**
	 * Off until setEnableHttpLogging(true) is called.
	 */
	private boolean mEnableHttpLogging = false;

	/**
	 * Private, so instances come only from getInstance().
	 */
	private BoxConfig() {
	}

	/**
	 * Get an instance
	 * 
	 * @return a BoxConfig instance
	 */
	public static BoxConfig getInstance() {
		// Created on first call. Every later call returns the same object, so a setter called
		// anywhere changes what all callers read.
		if (mInstance == null) {
			mInstance = new BoxConfig();
		}
		return mInstance;
	}

	/**
	 * Set the scheme part of endpoint of API calls
	 * 
	 * @param scheme
	 *            the scheme part of API URL, e.g. "https"
	 */
	public void setApiUrlScheme(String scheme) {
		// Stored as given. Null or empty strings are not rejected here or in the other setters.
		mApiUrlScheme = scheme;
	}

	/**
	 * Get the scheme part of endpoint of API calls
	 * 
	 * @return the scheme part of API URL
	 */
	public String getApiUrlScheme() {
		return mApiUrlScheme;
	}

	/**
	 * Set the authority part of endpoint of API calls
	 * 
	 * @param authority
	 *            the authority part of API URL, e.g. "www.box.net"
	 */
	public void setApiUrlAuthority(String authority) {
		mApiUrlAuthority = authority;
	}

	/**
	 * Get the authority part of endpoint of API calls
	 * 
	 * @return the authority part of API URL
	 */
	public String getApiUrlAuthority() {
		return mApiUrlAuthority;
	}

	/**
	 * Set the path part of endpoint of API calls
	 * 
	 * @param path
	 *            the path part of API URL, e.g. "/api/1.0/rest"
	 */
	public void setApiUrlPath(String path) {
		mApiUrlPath = path;
	}

	/**
	 * Get the path part of endpoint of API calls
	 * 
	 * @return the path part of API URL
	 */
	public String getApiUrlPath() {
		return mApiUrlPath;
	}

	/**
	 * Set the scheme part of endpoint of uploading
	 * 
	 * @param scheme
	 *            the scheme part of API URL, e.g. "https"
	 */
	public void setUploadUrlScheme(String scheme) {
		mUploadUrlScheme = scheme;
	}

	/**
	 * Get the scheme part of endpoint of uploading
	 * 
	 * @return the scheme part of API URL, e.g. "https"
	 */
	public String getUploadUrlScheme() {
		return mUploadUrlScheme;
	}

	/**
	 * Set the authority part of endpoint of uploading
	 * 
	 * @param authority
	 *            the authority part of API URL, e.g. "upload.box.net"
	 */
	public void setUploadUrlAuthority(String authority) {
		mUploadUrlAuthority = authority;
	}

	/**
	 * Get the authority part of endpoint of uploading
	 * 
	 * @return the authority part of API URL, e.g. "upload.box.net"
	 */
	public String getUploadUrlAuthority() {
		return mUploadUrlAuthority;
	}

	/**
	 * Set the path part of endpoint of uploading
	 * 
	 * @param path
	 *            the path part of API URL, e.g. "/api/1.0/"
	 */
	public void setUploadUrlPath(String path) {
		mUploadUrlPath = path;
	}

	/**
	 * Get the path part of endpoint of uploading
	 * 
	 * @return the path part of API URL, e.g. "/api/1.0/"
	 */
	public String getUploadUrlPath() {
		return mUploadUrlPath;
	}

	/**
	 * Set the scheme part of endpoint of downloading
	 * 
	 * @param scheme
	 *            the scheme part of API URL, e.g. "https"
	 */
	public void setDownloadUrlScheme(String scheme) {
		mDownloadUrlScheme = scheme;
	}

	/**
	 * Get the scheme part of endpoint of downloading
	 * 
	 * @return the scheme part of API URL, e.g. "https"
	 */
	public String getDownloadUrlScheme() {
		return mDownloadUrlScheme;
	}

	/**
	 * Set the authority part of endpoint of downloading
	 * 
	 * @param authority
	 *            the authority part of API URL, e.g. "www.box.net"
	 */
	public void setDownloadUrlAuthority(String authority) {
		mDownloadUrlAuthority = authority;
	}

	/**
	 * Get the authority part of endpoint of downloading
	 * 
	 * @return the authority part of API URL, e.g. "www.box.net"
	 */
	public String getDownloadUrlAuthority() {
		return mDownloadUrlAuthority;
	}

	/**
	 * Set the path part of endpoint of downloading
	 * 
	 * @param path
	 *            the path part of API URL, e.g. "/api/1.0/download/"
	 */
	public void setDownloadUrlPath(String path) {
		mDownloadUrlPath = path;
	}

	/**
	 * Get the path part of endpoint of downloading
	 * 
	 * @return the path part of API URL, e.g. "/api/1.0/download/"
	 */
	public String getDownloadUrlPath() {
		return mDownloadUrlPath;
	}

	/**
	 * Set the connection timeout when making API calls, uploading and
	 * downloading
	 * 
	 * @param timeOut
	 *            the connection timeout
	 */
	public void setConnectionTimeOut(int timeOut) {
		mConnectionTimout = timeOut;
	}

	/**
	 * Get the connection timeout when making API calls, uploading and
	 * downloading
	 * 
	 * @return connection timeout
	 */
	public int getConnectionTimeOut() {
		return mConnectionTimout;
	}

	/**
	 * Set the user agent
	 * 
	 * @param userAgent
	 *            the user agent.Default is "BoxAndroidLibrary"
	 */
	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * Get the user agent
	 * 
	 * @return the user agent
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * Enable the logging of HTTP
	 * 
	 * @param isEnable
	 *            enable the logging of HTTP if it is true, default is false,
	 *            which is disabled
	 */
	public void setEnableHttpLogging(boolean isEnable) {
		mEnableHttpLogging = isEnable;
	}

	/**
	 * Get if logging HTTP is enabled
	 * 
	 * @return true if HTTP logging is enabled, otherwise false
	 */
	public boolean getHttpLoggingEnabled() {
		return mEnableHttpLogging;
	}
}
