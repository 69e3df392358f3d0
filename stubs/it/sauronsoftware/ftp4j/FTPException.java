// Stand-in for the unserved ftp4j library: a negative server reply, with its code.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
	private int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
