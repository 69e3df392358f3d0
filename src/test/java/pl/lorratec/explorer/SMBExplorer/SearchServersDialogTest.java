/*
 * One test of the SMB server search dialog, opened from the new-connection dialog. responder()
 * fakes a NetBIOS name server on the loopback address, and the search-subnet preference makes the
 * scan cover 127.0.0. addresses. The test checks that Back during a scan closes the dialog and
 * stops the SubnetScanner thread, that a second search lists the responder's name and address, and
 * that picking it closes the search and puts the name into the server field. Closing the socket at
 * the end of try-with-resources ends the responder's loop.
 */
package pl.lorratec.explorer.SMBExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;

@RunWith(RobolectricTestRunner.class)
public class SearchServersDialogTest {

	/** Answers each NetBIOS node-status query on UDP 127.0.0.1:137 with a name table of one file server name. */
	private static DatagramSocket responder(String name) throws Exception {
		// Binds UDP port 137 on loopback only, the port the scanner's node-status queries go to.
		DatagramSocket s = new DatagramSocket(137, InetAddress.getByName("127.0.0.1"));
		// The thread answers queries until the socket is closed; the receive that the close
		// interrupts throws, the exception is swallowed, and the loop test then ends the thread.
		Thread t = new Thread(() -> {
			// One receive buffer is reused for every query.
			byte[] q = new byte[576];
			while (!s.isClosed())
				try {
					DatagramPacket p = new DatagramPacket(q, q.length);
					s.receive(p);
					// Header (same id, a response, one answer), the queried name, type NBSTAT, class IN, TTL, data length.
					ByteBuffer r = ByteBuffer.allocate(12 + 34 + 10 + 1 + 18 + 46);
					// The first two bytes of the query, its id, are copied so the answer matches
					// the query it replies to.
					r.putShort(ByteBuffer.wrap(q).getShort(0)).putShort((short) 0x8400).putShort((short) 0).putShort((short) 1).putInt(0);
					// The question name is copied from offset 12 of the query; the data length 65
					// is 1 + 18 + 46.
					r.put(q, 12, 34).putShort((short) 0x21).putShort((short) 1).putInt(0).putShort((short) (1 + 18 + 46));
					// One name: 15 characters, type 0x20 (file server), flags active; then the statistics (zeros).
					r.put((byte) 1).put(String.format("%-15s", name).getBytes()).put((byte) 0x20).putShort((short) 0x0400);
					// The answer goes back to the address and port the query came from.
					s.send(new DatagramPacket(r.array(), r.capacity(), p.getSocketAddress()));
				} catch (IOException e) {
				}
		});
		// A daemon thread, so one still blocked in receive does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return s;
	}

	@Test
	public void searchListsTheServersOfTheSubnetSetBackEndsItAndAPickFillsTheServerField() throws Exception {
		// Called for its resets, among them the preferences object, before the preference below is
		// written.
		Screens.sdcard();
		// Limits the scan to addresses starting with 127.0.0., where the responder listens.
		SolidExplorerApplication.getPreferences().edit().putString("smb_search_subnet", "127.0.0.").commit();
		try (DatagramSocket s = responder("FILESERVER")) {
			SolidExplorer a = Screens.start();
			a.findViewById(R.id.toolbar_button_new).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.new_smb_button).performClick();
			Dialog connection = ShadowDialog.getLatestDialog();
			// Back during the scan closes the search and ends the scan.
			connection.findViewById(R.id.smb_search).performClick();
			Dialog first = ShadowDialog.getLatestDialog();
			// Waits for at least one result so Back comes while the scanner is running.
			assertTrue(Screens.waitFor(() -> ((ListView) first.findViewById(R.id.search_results_list)).getCount() > 0, 10000));
			first.onBackPressed();
			assertFalse(first.isShowing());
			// The scanner is its own thread; the test waits until no live thread is a
			// SubnetScanner, which shows Back ended it.
			assertTrue(Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SubnetScanner), 10000));
			connection.findViewById(R.id.smb_search).performClick();
			Dialog search = ShadowDialog.getLatestDialog();
			ListView results = (ListView) search.findViewById(R.id.search_results_list);
			assertTrue(Screens.waitFor(() -> results.getCount() > 0, 10000));
			// The list's items are SubnetScanner.Computer objects with the NetBIOS name and the
			// address it answered from.
			SubnetScanner.Computer c = (SubnetScanner.Computer) results.getItemAtPosition(0);
			assertEquals("FILESERVER", c.name);
			assertEquals("127.0.0.1", c.addr);
			// Picking a result closes the search and puts the computer's name, not its address,
			// into the server field.
			results.performItemClick(results.getChildAt(0), 0, 0);
			assertFalse(search.isShowing());
			assertEquals("FILESERVER", ((EditText) connection.findViewById(R.id.smb_server)).getText().toString());
		}
	}
}
