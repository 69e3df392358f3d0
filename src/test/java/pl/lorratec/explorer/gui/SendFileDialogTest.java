/*
 * Checks the send dialog opened from a file's context menu on the main screen. Set-up puts two
 * empty files and a folder on the card; installMail registers an activity of another package for
 * both send actions. The dialog then lists matching apps or shows a message, and picking one
 * starts the app with the file or files as streams.
 */
package pl.lorratec.explorer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;

@RunWith(RobolectricTestRunner.class)
public class SendFileDialogTest {

	/**
	 * The activity installMail registers; the started intent's component is compared with it.
	 */
	private static final ComponentName MAIL = new ComponentName("org.example.mail", "org.example.mail.Compose");

	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		new File(sdcard, "a.txt").createNewFile();
		new File(sdcard, "b.png").createNewFile();
		new File(sdcard, "dir").mkdir();
	}

	/** An app of another package that takes files of any type, one or several. */
	private static void installMail() throws Exception {
		for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE }) {
			IntentFilter f = new IntentFilter(action);
			f.addCategory(Intent.CATEGORY_DEFAULT);
			f.addDataType("*/*");
			// The same activity gets one filter per action; adding it only if not present keeps
			// the second pass from registering it twice.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MAIL);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MAIL, f);
		}
	}

	/** Long-presses the row and picks Send in the context menu; returns the send dialog. */
	private static SendFileDialog send(SolidExplorer a, String name) {
		Screens.longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_send).performClick();
		SendFileDialog d = (SendFileDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static String message(Dialog d) {
		TextView msg = (TextView) d.findViewById(R.id.dialog_send_file_msg);
		// Null means the message view is hidden, i.e. the dialog showed no message.
		return msg.getVisibility() == View.VISIBLE ? msg.getText().toString() : null;
	}

	private static Intent pickFirst(SolidExplorer a, Dialog d) {
		ListView list = (ListView) d.findViewById(R.id.dialog_send_file_list);
		// Exactly one app, the one installed, is expected in the list.
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void sendingAFileStartsThePickedAppWithTheFile() throws Exception {
		SolidExplorer a = Screens.start();
		// Before installMail nothing takes the file, so the dialog shows its message.
		assertEquals("No application can send this file", message(send(a, "a.txt")));
		installMail();
		SendFileDialog d = send(a, "a.txt");
		assertEquals(null, message(d));
		Intent i = pickFirst(a, d);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(MAIL, i.getComponent());
		// One file goes out with ACTION_SEND, typed from its .txt extension, with its file URI as
		// the stream.
		assertEquals("text/plain", i.getType());
		assertEquals(Uri.fromFile(new File(sdcard, "a.txt")), i.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendingASelectionSendsItsFilesAndRefusesAFolder() throws Exception {
		installMail();
		SolidExplorer a = Screens.start();
		Screens.check(a, "a.txt");
		Screens.check(a, "b.png");
		Intent i = pickFirst(a, send(a, "a.txt"));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
		assertEquals("*/*", i.getType());
		assertEquals(Arrays.asList(Uri.fromFile(new File(sdcard, "a.txt")), Uri.fromFile(new File(sdcard, "b.png"))),
				i.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// Once a folder joins the selection the dialog refuses with a message and lists no apps.
		Screens.check(a, "dir");
		SendFileDialog d = send(a, "a.txt");
		assertEquals("You can't send a folder", message(d));
		assertEquals(0, ((ListView) d.findViewById(R.id.dialog_send_file_list)).getCount());
	}
}
