// Stand-in for the unserved ftp4j library: a data transfer aborted by the client.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	public FTPAbortedException(String message) {
		super(message);
	}
}
