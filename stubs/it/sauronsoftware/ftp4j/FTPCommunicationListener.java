// Stand-in for the unserved ftp4j library: receives each command line sent and reply line received.
package it.sauronsoftware.ftp4j;

public interface FTPCommunicationListener {

	public void sent(String statement);

	public void received(String statement);
}
