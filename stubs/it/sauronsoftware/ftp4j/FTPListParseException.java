// Stand-in for the unserved ftp4j library: a LIST reply that cannot be parsed.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	public FTPListParseException(String message) {
		super(message);
	}
}
