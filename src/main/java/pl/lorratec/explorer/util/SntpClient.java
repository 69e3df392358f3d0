/*
 * Asks an NTP server once over UDP, using its own client per call and always closing it.
 */
package pl.lorratec.explorer.util;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;

public class SntpClient {

	/**
	 * Server time in ms since the epoch, from the transmit timestamp of one NTP reply.
	 */
	public static long getServerTime(String host) throws IOException {
		NTPUDPClient client = new NTPUDPClient();
		// A silent host then ends in an IOException after three seconds.
		client.setDefaultTimeout(3000);
		try {
			client.open();
			return client.getTime(InetAddress.getByName(host)).getMessage().getTransmitTimeStamp().getTime();
		} finally {
			client.close();
		}
	}
}
