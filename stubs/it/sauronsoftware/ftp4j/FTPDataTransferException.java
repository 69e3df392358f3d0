// Stand-in for the unserved ftp4j library: a failure on the data connection.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message) {
		super(message);
	}
}
