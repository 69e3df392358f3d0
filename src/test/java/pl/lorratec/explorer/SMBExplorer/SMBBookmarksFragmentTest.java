/*
 * Robolectric tests of the SMB bookmark manager. They cover adding, editing and deleting bookmarks
 * in the list and the database, opening a session by tapping a row, and the Connected state with
 * disconnect one or all. Setup prepares storage, takes the share server's name from Screens.smb
 * and closes the fragment's database. Helpers reuse popupItem, text, bookmarks, answer and snap
 * from SMBExplorerTest. The manager is built as its own activity from the intent the main activity
 * started for result, and its result is handed back with receiveResult.
 */
package pl.lorratec.explorer.SMBExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.gui.SolidSpinner;

@RunWith(RobolectricTestRunner.class)
public class SMBBookmarksFragmentTest {

	/**
	 * The name Screens.smb returns; used as the bookmark's server and, in one test, as its name
	 * too.
	 */
	private String server;
	private Context app;

	@Before
	public void servers() throws Exception {
		Screens.sdcard();
		server = Screens.smb();
		app = RuntimeEnvironment.getApplication();
		SMBBookmarksFragment.closeDB();
	}

	private static ListView list(BookmarkManager m) {
		// Idling lets the adapter lay out its rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) m.findViewById(R.id.bookmark_list);
	}

	private static String state(ListView l, int row) {
		return ((TextView) l.getChildAt(row).findViewById(R.id.bookmark_state)).getText().toString();
	}

	/** Holds a finger on the row until its menu shows, lifts it (the manager stays) and picks the item of the menu. */
	private static void menu(ListView l, int row, int item) {
		// The press lands 5 px below the row's top. Holding for twice the long-press timeout makes
		// the menu fire. The up event keeps the same down time, so together they form one gesture.
		float y = l.getChildAt(row).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		// Lifting the finger must not count as a tap that picks the row and finishes the manager.
		assertFalse(((Activity) l.getContext()).isFinishing());
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** Fills the bookmark dialog (the share and the authentication) and presses OK. */
	private static Dialog fill(Dialog d, String server, String share, int auth) {
		((SolidSpinner) d.findViewById(R.id.smb_auth)).setSelection(auth);
		// The authentication mode is set and settled first, so fields are shown or hidden for it
		// before server and share are typed. Other fields keep what they held.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.smb_server)).setText(server);
		((EditText) d.findViewById(R.id.smb_share)).setText(share);
		d.findViewById(R.id.dialog_positive_button).performClick();
		return d;
	}

	/** Opens the SMB bookmarks through Jump → Network → LAN and taps the row; the panel gets the result. */
	private static BookmarkManager tap(SolidExplorer a, int row) {
		a.findViewById(R.id.toolbar_button_jump).performClick();
		SMBExplorerTest.popupItem(R.id.jump_to_network);
		SMBExplorerTest.popupItem(R.id.jump_to_lan);
		// The request the main activity made; its intent builds the manager and later carries the
		// result back.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, request.intent).setup().get();
		// A negative row only opens the manager, so its rows can be inspected.
		if (row >= 0) {
			ListView l = list(m);
			l.performItemClick(l.getChildAt(row), row, row);
			assertTrue(m.isFinishing());
			// Picking a row finishes the manager, and its result code and intent go to the main
			// activity.
			shadowOf(a).receiveResult(request.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		}
		return m;
	}

	@Test
	public void bookmarksAreAddedEditedAndDeletedAndADuplicateIsRefused() throws Exception {
		// Two rows are seeded directly. The test expects the list to keep insertion order.
		SMBBookmarksFragment.insertToDB(app, "one", "10.0.0.1", 0, "u", "c2F2ZWQ=", "a");
		SMBBookmarksFragment.insertToDB(app, "two", "10.0.0.2", 0, "u", null, "b");
		Intent i = new Intent(app, BookmarkManager.class).setAction("single").putExtra("fragment_name", SMBBookmarksFragment.class.getName());
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, i).setup().get();
		ListView l = list(m);
		assertEquals(2, l.getCount());
		// The same guest bookmark is added twice. Each time the form closes, but the second time
		// leaves the duplicate error, and the count stays 3.
		for (int n = 0; n < 2; n++) {
			m.findViewById(R.id.bookmark_manager_add).performClick();
			Dialog d = fill(ShadowDialog.getLatestDialog(), server, "public", SMBBookmarksFragment.AUTH_GUEST);
			assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		}
		assertEquals(m.getString(R.string.Bookmark_already_exists), SMBExplorerTest.text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		assertEquals(3, l.getCount());
		// The columns come back as server, user, pass, share; guest stores user GUEST and an empty
		// password.
		assertEquals(Arrays.asList(server, "GUEST", "", "public"), SMBExplorerTest.bookmarks().get(2));

		menu(l, 2, R.id.context_menu_edit_bookmark);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(server, ((EditText) d.findViewById(R.id.smb_server)).getText().toString());
		assertEquals(SMBBookmarksFragment.AUTH_GUEST, ((SolidSpinner) d.findViewById(R.id.smb_auth)).getSelectedItemPosition());
		// Guest mode hides the user field.
		assertEquals(View.GONE, d.findViewById(R.id.smb_user).getVisibility());
		fill(d, server, "other", SMBBookmarksFragment.AUTH_GUEST);
		// Polled, because the edited row shows up in the list only after a delay.
		assertTrue(Screens.waitFor(() -> "other".equals(((SMBBookmark) l.getItemAtPosition(2)).getShare()), 5000));
		assertEquals(Arrays.asList(server, "GUEST", "", "other"), SMBExplorerTest.bookmarks().get(2));
		// Editing "two" into "one" is refused; "one" switched to ask for its password keeps none.
		for (int row = 1; row >= 0; row--) {
			// Row 1 ("two") is given the server and share of "one" and is refused as a duplicate.
			// Row 0 gets the same values it already has, so it is saved, and its stored password
			// is dropped.
			menu(l, row, R.id.context_menu_edit_bookmark);
			Dialog e = fill(ShadowDialog.getLatestDialog(), "10.0.0.1", "a", SMBBookmarksFragment.AUTH_ASK_FOR_PASS);
			assertTrue(Screens.waitFor(() -> !e.isShowing(), 5000));
			if (row == 1)
				assertEquals(m.getString(R.string.Bookmark_already_exists), SMBExplorerTest.text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		}
		assertEquals("10.0.0.2", ((SMBBookmark) l.getItemAtPosition(1)).getServer());
		// The saved password is gone after the switch to asking.
		assertEquals(null, ((SMBBookmark) l.getItemAtPosition(0)).getPass());

		menu(l, 0, R.id.context_menu_delete_bookmark);
		// Deleting "one" moves "two" up to row 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(2, l.getCount());
		assertEquals("two", ((SMBBookmark) l.getItemAtPosition(0)).getName());
		assertEquals(2, SMBExplorerTest.bookmarks().size());

		m.findViewById(R.id.bookmark_manager_more).performClick();
		SMBExplorerTest.popupItem(R.id.bookmark_menu_delete_all);
		// Delete all also needs confirmation, then empties both the list and the table.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(0, l.getCount());
		assertTrue(SMBExplorerTest.bookmarks().isEmpty());
	}

	@Test
	public void aTapOpensTheSessionAskingForThePasswordOrGoesToTheOneOpen() throws Exception {
		// This is the file the private share should list once connected.
		Files.write(new File("target/smb/private/a.txt").toPath(), "a".getBytes());
		// A null password makes the tap ask for it.
		SMBBookmarksFragment.insertToDB(app, server, server, 0, "smbtest", null, "private");
		SolidExplorer a = Screens.start();
		tap(a, 0);
		SMBExplorerTest.answer("Enter the password", "Secret1");
		assertTrue(Screens.waitFor(() -> Arrays.asList("a.txt").equals(Screens.listing(a, 0)), 10000));
		Explorer session = ((SolidExplorerApplication) a.getApplication()).explorer[0];
		SMBExplorerTest.snap(a, 1);
		// A second tap on a bookmark whose session is open switches to panel 0 and keeps the same
		// explorer object, with no new prompt.
		tap(a, 0);
		assertTrue(Screens.waitFor(() -> a.currentView == 0, 5000));
		assertSame(session, ((SolidExplorerApplication) a.getApplication()).explorer[0]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The panel tapped from is not left hidden behind its progress view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, Screens.list(a, 1).getVisibility());
	}

	@Test
	public void openSessionsReadConnectedUntilDisconnectedOneByOneOrAll() throws Exception {
		// The public bookmark (GUEST, empty password) connects without a prompt; the private one
		// (null password) asks.
		SMBBookmarksFragment.insertToDB(app, "public", server, 0, "GUEST", "", "public");
		SMBBookmarksFragment.insertToDB(app, "private", server, 0, "smbtest", null, "private");
		SolidExplorer a = Screens.start();
		SolidExplorerApplication explorers = (SolidExplorerApplication) a.getApplication();
		tap(a, 0);
		assertTrue(Screens.waitFor(() -> explorers.explorer[0] instanceof SMBExplorer, 10000));
		tap(a, 1);
		SMBExplorerTest.answer("Enter the password", "Secret1");
		// Both sessions open on panel 0. The second replaces the first there, so the wait is for
		// its user.
		assertTrue(Screens.waitFor(() -> "smbtest".equals(((SMBExplorer) explorers.explorer[0]).getUser()), 10000));
		// Opens the manager without picking, only to read the states.
		ListView l = list(tap(a, -1));
		assertEquals(a.getString(R.string.Connected), state(l, 0));
		assertEquals(a.getString(R.string.Connected), state(l, 1));
		menu(l, 1, R.id.context_menu_edit_bookmark);
		Dialog d = ShadowDialog.getLatestDialog();
		// Saving an unchanged connected bookmark keeps it Connected.
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		assertEquals(a.getString(R.string.Connected), state(l, 1));
		// Disconnecting only the public session leaves panel 0's private session in place.
		menu(l, 0, R.id.context_menu_disconnect_bookmark);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.Not_connected), state(l, 0));
		assertEquals(a.getString(R.string.Connected), state(l, 1));
		assertTrue(explorers.explorer[0] instanceof SMBExplorer);
		l.getRootView().findViewById(R.id.bookmark_manager_more).performClick();
		// Disconnect all closes the private session too. Panel 0 goes back to the local
		// FileExplorer, and no SMB session remains in the stack.
		SMBExplorerTest.popupItem(R.id.bookmark_menu_disconnect_all);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.Not_connected), state(l, 1));
		assertTrue(explorers.explorer[0] instanceof FileExplorer);
		assertTrue(explorers.explorerStack.stream().noneMatch(e -> e instanceof SMBExplorer));
	}
}
