// Stand-in for the unserved ftp4j library: a server reply that cannot be parsed.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
