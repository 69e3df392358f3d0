/*
 * Drives the FTP tab of BookmarkManager, opened both on its own and from the main screen, against
 * a local FTP server whose home is seeded per test. Bookmarks live in the ftp_connections table of
 * bookmarks.db, which row reads directly to check what was stored. Reaching the tab from
 * SolidExplorer records the request intent, and tap feeds the manager's result back with it, so a
 * tap on a row connects the main screen's first panel. The GlobalSecurity singleton and the
 * table's static connection are reset before each test.
 */
package pl.lorratec.explorer.FTPExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorratec.explorer.FTPExplorer.FTPExplorerTest.next;
import static pl.lorratec.explorer.FTPExplorer.FTPExplorerTest.popup;
import static pl.lorratec.explorer.FTPExplorer.FTPExplorerTest.text;
import static pl.lorratec.explorer.FTPExplorer.FTPExplorerTest.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.gui.HorizontalPager;

@RunWith(RobolectricTestRunner.class)
public class FTPBookmarksFragmentTest {

	private File home;
	private SolidExplorer a;
	/**
	 * Intent of the last request the main screen started for the bookmark manager; tap needs it to
	 * return the result to that request.
	 */
	private Intent request;

	@Before
	public void server() throws Exception {
		Screens.sdcard();
		home = Screens.Ftp.home();
		// Drops the global-security instance so that no key made by an earlier test is loaded.
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		// The table's connection is static: one left open by an earlier test is to that test's database.
		FTPBookmarksFragment.closeDB();
	}

	/** The FTP tab, opened from the main screen: Jump → Network → FTP. */
	private BookmarkManager manager() {
		popup(a, R.id.toolbar_button_jump, R.id.jump_to_network);
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.jump_to_ftp).performClick();
		request = shadowOf(a).getNextStartedActivityForResult().intent;
		// The recorded intent is fed to a new BookmarkManager, because Robolectric only records a
		// started activity and does not launch it.
		return Robolectric.buildActivity(BookmarkManager.class, request).setup().get();
	}

	private static ListView list(Activity m) {
		// Runs posted main-thread work for 100 ms so the list shows its latest rows before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (ListView) m.findViewById(R.id.bookmark_list);
	}

	/** Holds a finger on the row until its menu shows, then lifts it. */
	private static void longPress(Activity m, int row) {
		ListView list = list(m);
		// Five pixels below the row's top and ten from the left, so the press falls inside that
		// row.
		float y = list.getChildAt(row).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Waits twice the long-press timeout, so the long-press callback has fired before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static String state(Activity m, int row) {
		return ((TextView) list(m).getChildAt(row).findViewById(R.id.bookmark_state)).getText().toString();
	}

	/** Taps the row; the manager hands its result back to the main screen. */
	private void tap(BookmarkManager m, int row) {
		ListView list = list(m);
		list.performItemClick(list.getChildAt(row), row, row);
		ShadowActivity s = shadowOf(m);
		// A tap sets a result and finishes the manager; the result is then handed to the main
		// screen as if the manager had closed.
		assertTrue(m.isFinishing());
		shadowOf(a).receiveResult(request, s.getResultCode(), s.getResultIntent());
	}

	private Explorer panel0() {
		return ((SolidExplorerApplication) a.getApplication()).explorer[0];
	}

	private static String[] row(Context c) {
		SQLiteDatabase db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("select type, port, pass, path from ftp_connections", null);
		// Null when the table has no row; only the first row is read.
		String[] row = cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) } : null;
		cursor.close();
		db.close();
		return row;
	}

	@Test
	public void theTabAddsRefusesADuplicateEditsKeepingThePortAndDeletes() throws Exception {
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, new Intent(BookmarkManager.ACTION_MANAGE_SINGLE)
				.putExtra("fragment_name", FTPBookmarksFragment.class.getName())).setup().get();
		// Adds the same bookmark twice, so the second save is refused as a duplicate.
		for (int i = 0; i < 2; i++) {
			m.findViewById(R.id.bookmark_manager_add).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			((Spinner) d.findViewById(R.id.ftp_type)).setSelection(2);
			((Spinner) d.findViewById(R.id.ftp_auth)).setSelection(2);
			// Lets the new spinner selections take effect before the fields are typed, so anything
			// they preset is already in place.
			Screens.settle(m, 50);
			type(d, R.id.ftp_server, "127.0.0.1");
			type(d, R.id.ftp_port, "2121");
			type(d, R.id.ftp_user, "user");
			type(d, R.id.ftp_remote_path, "/pub");
			d.findViewById(R.id.dialog_positive_button).performClick();
			assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		}
		assertEquals(m.getString(R.string.Bookmark_already_exists), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		assertEquals(1, list(m).getCount());
		// Columns are type, port, pass and path; the password is stored as empty text.
		assertEquals(Arrays.asList("2", "2121", "", "/pub"), Arrays.asList(row(m)));
		longPress(m, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_edit_bookmark).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		Screens.settle(m, 50);
		// The stored port stays, whatever the type presets.
		assertEquals("2121", text(d, R.id.ftp_port));
		assertEquals(2, ((Spinner) d.findViewById(R.id.ftp_type)).getSelectedItemPosition());
		type(d, R.id.ftp_remote_path, "/other");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		assertEquals(Arrays.asList("2", "2121", "", "/other"), Arrays.asList(row(m)));
		// The row shows user@server:port followed by the path.
		assertEquals("user@127.0.0.1:2121/other", ((TextView) list(m).getChildAt(0).findViewById(R.id.bookmark_descr)).getText().toString());
		longPress(m, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_delete_bookmark).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The message is the string resource with the server put in place of "%".
		assertEquals(m.getString(R.string.Are_you_sure_you_want_to_delete_bookmark).replace("%", "127.0.0.1"), text(confirm, R.id.dialog_message));
		confirm.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(0, list(m).getCount());
		assertEquals(null, row(m));
	}

	@Test
	public void anEditClashingWithAnotherBookmarkIsRefusedAndAskForPasswordDropsTheSavedOne() throws Exception {
		// Two bookmarks on the same server and port, told apart only by user; a has a saved
		// password and b has none.
		FTPBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "a", 0, "127.0.0.1", 21, "a", "c2F2ZWQ=", null);
		FTPBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "b", 0, "127.0.0.1", 21, "b", null, null);
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, new Intent(BookmarkManager.ACTION_MANAGE_SINGLE)
				.putExtra("fragment_name", FTPBookmarksFragment.class.getName())).setup().get();
		// Row 1 holds b and row 0 holds a: b's user is changed to a, which clashes with a, and a
		// is switched to asking for its password.
		for (int row = 1; row >= 0; row--) {
			longPress(m, row);
			// A long press opens the menu without counting as a tap, so the manager stays open.
			assertFalse(m.isFinishing());
			ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_edit_bookmark).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			Screens.settle(m, 50);
			if (row == 1)
				type(d, R.id.ftp_user, "a");
			else
				((Spinner) d.findViewById(R.id.ftp_auth)).setSelection(FTPBookmarksFragment.AUTH_ASK_FOR_PASS);
			Screens.settle(m, 50);
			d.findViewById(R.id.dialog_positive_button).performClick();
			assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
			if (row == 1)
				assertEquals(m.getString(R.string.Bookmark_already_exists), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		}
		// The refused edit left b unchanged.
		assertEquals("b@127.0.0.1:21", ((TextView) list(m).getChildAt(1).findViewById(R.id.bookmark_descr)).getText().toString());
		list(m).performItemClick(list(m).getChildAt(0), 0, 0);
		// With asking for a password chosen, the saved one is dropped and the connect result
		// carries no password.
		assertNull(shadowOf(m).getResultIntent().getStringExtra("pass"));
	}

	@Test
	public void aTapConnectsAsTheBookmarkSaysAskingForTheGlobalPasswordAndThenBringsTheSessionBack() throws Exception {
		new File(home, "pub").mkdir();
		Files.write(new File(home, "pub/a.txt").toPath(), "hello".getBytes());
		// A saved password, encrypted with the global password, which is not given yet.
		GlobalSecurity.getInstance().createKey("Global1");
		String pass = GlobalSecurity.getInstance().encrypt("Secret1", null);
		// Dropping the instance makes the main screen start without the global password, so the
		// tap has to ask for it.
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		FTPBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "127.0.0.1", FTPExplorer.FTPES, "127.0.0.1", Screens.Ftp.port, "user", pass, "/pub");
		FTPBookmarksFragment.closeDB();
		a = Screens.start();
		// Cleared so the log checked below holds only this connection's commands.
		ShadowLog.clear();
		// Remembered so the dialog opened by the tap can be told apart from earlier ones.
		Dialog before = ShadowDialog.getLatestDialog();
		tap(manager(), 0);
		Dialog g = next(before);
		assertEquals("Enter the global password", text(g, R.id.dialog_message));
		type(g, R.id.dialog_input, "Global1");
		g.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> Arrays.asList("a.txt").equals(Screens.listing(a, 0)), 10000));
		FTPExplorer session = (FTPExplorer) panel0();
		assertEquals("/pub", session.getCurrentDir());
		// AUTH TLS in the client log shows that the FTPES bookmark connected with explicit TLS.
		assertTrue(ShadowLog.getLogsForTag("Explorer").stream().anyMatch(l -> l.msg.equals("Client: AUTH TLS")));
		// On the other panel, a tap on the open session's bookmark goes back to it.
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		BookmarkManager m = manager();
		assertEquals(m.getString(R.string.Connected), state(m, 0));
		longPress(m, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_edit_bookmark).performClick();
		// Saving the edit dialog unchanged keeps the row marked Connected.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(m.getString(R.string.Connected), state(m, 0));
		tap(m, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The tap switched the view back to screen 0 and kept the same session object rather than
		// connecting again.
		assertTrue(((RadioButton) a.findViewById(R.id.screen_0)).isChecked());
		assertSame(session, panel0());
	}

	@Test
	public void disconnectDisconnectAllAndDeleteAll() throws Exception {
		FTPBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "127.0.0.1", FTPExplorer.FTP, "127.0.0.1", Screens.Ftp.port, "anonymous",
				FTPBookmarksFragment.ANONYMOUS_PASS, null);
		FTPBookmarksFragment.closeDB();
		Files.write(new File(home, "a.txt").toPath(), "hello".getBytes());
		a = Screens.start();
		// Ends the session once through the row's context menu and once with disconnect all from
		// the more menu, connecting again first each time.
		for (int item : new int[] { R.id.context_menu_disconnect_bookmark, R.id.bookmark_menu_disconnect_all }) {
			tap(manager(), 0);
			assertTrue(Screens.waitFor(() -> Arrays.asList("a.txt").equals(Screens.listing(a, 0)), 10000));
			FTPExplorer session = (FTPExplorer) panel0();
			BookmarkManager m = manager();
			assertEquals(m.getString(R.string.Connected), state(m, 0));
			if (item == R.id.context_menu_disconnect_bookmark) {
				longPress(m, 0);
				ShadowDialog.getLatestDialog().findViewById(item).performClick();
			} else
				popup(m, R.id.bookmark_manager_more, item);
			assertEquals(m.getString(R.string.Not_connected), state(m, 0));
			assertFalse(session.isConnected());
			// Disconnecting puts a local FileExplorer back into panel 0.
			assertTrue(panel0() instanceof FileExplorer);
		}
		BookmarkManager m = manager();
		// Delete all, once confirmed, empties both the list and the table.
		popup(m, R.id.bookmark_manager_more, R.id.bookmark_menu_delete_all);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(0, list(m).getCount());
		assertEquals(null, row(m));
	}
}
