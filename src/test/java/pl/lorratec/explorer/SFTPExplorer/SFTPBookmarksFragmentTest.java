/*
 * Tests of the SFTP bookmark tab: adding, editing and deleting bookmarks, refusing duplicates, and
 * keeping or dropping saved passwords. They also check that a bookmark tapped from the main
 * screen's jump menu opens a session, switches back to it while it is open, and ends it on
 * disconnect. A local SftpServer supplies the root folder, port, password and session count, and
 * the dialog helpers come from SFTPExplorerTest. The fragment's static database handle and the
 * GlobalSecurity singleton outlive a test, so both are reset before each one.
 */
package pl.lorratec.explorer.SFTPExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.acceptHostKey;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.explorer;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.next;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.ok;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.password;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.popup;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.text;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.type;
import static pl.lorratec.explorer.SFTPExplorer.SFTPExplorerTest.waitForListing;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.gui.HorizontalPager;

/** The SFTP tab of the bookmark manager, alone and opened from the main screen's Jump → Network → SFTP. */
@RunWith(RobolectricTestRunner.class)
public class SFTPBookmarksFragmentTest {

	private Application app;
	private File root;

	@Before
	public void server() throws Exception {
		Screens.sdcard();
		root = SftpServer.root();
		// A successful login is recognized by this file appearing in the listing.
		Files.write(new File(root, "a.txt").toPath(), "a".getBytes());
		// The fragment keeps its database handle statically, so it is closed so that no handle
		// from an earlier test stays open.
		SFTPBookmarksFragment.closeDB();
		// Clearing the singleton drops any key state left from an earlier test, as after an app
		// restart.
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
	}

	private void insert(String user, String pass, String path) {
		SFTPBookmarksFragment.insertToDB(app, "127.0.0.1", 0, "127.0.0.1", SftpServer.port(), user, pass, path);
		SFTPBookmarksFragment.closeDB();
	}

	private static BookmarkManager manager(Intent intent) {
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, intent).setup().get();
		// The bookmark list is filled by posted work, so the main looper is drained before the
		// manager is used.
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	private BookmarkManager manager() {
		// ACTION_MANAGE_SINGLE with fragment_name shows the SFTP tab alone.
		return manager(new Intent(app, BookmarkManager.class).setAction(BookmarkManager.ACTION_MANAGE_SINGLE)
				.putExtra("fragment_name", SFTPBookmarksFragment.class.getName()));
	}

	private static ListView list(BookmarkManager m) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) m.findViewById(R.id.bookmark_list);
	}

	/** Each row as "description state". */
	private static List<String> rows(BookmarkManager m) {
		ListView list = list(m);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.bookmark_descr)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.bookmark_state)).getText());
		return rows;
	}

	/** The stored rows as "port user pass path". */
	private List<String> stored() {
		// The table is read directly; null columns concatenate as "null", so "2222 u null /docs"
		// means no saved password.
		SQLiteDatabase db = app.openOrCreateDatabase("bookmarks.db", 0, null);
		Cursor c = db.rawQuery("select port, user, pass, path from sftp_connections", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		c.close();
		db.close();
		return rows;
	}

	/** Holds a finger on the row until the long press fires, then picks the item of the context menu. */
	private static void menu(BookmarkManager m, int row, int item) {
		ListView list = list(m);
		View v = list.getChildAt(row);
		// Integer halves are used, and the centre of the row's view is where the finger goes down.
		float x = v.getWidth() / 2, y = v.getTop() + v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper runs past twice the long-press timeout so that the posted long-press fires
		// and opens the context menu before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** Jump → Network → SFTP from the main screen. */
	private static IntentForResult jump(SolidExplorer a) {
		popup(a, R.id.toolbar_button_jump).findViewById(R.id.jump_to_network).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.jump_to_sftp).performClick();
		// The main screen asks for a bookmark with startActivityForResult, and the returned
		// request carries the manager's intent.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Opens the manager from the main screen and taps the row; the main screen takes the result. */
	private static void tap(SolidExplorer a, int row) {
		IntentForResult request = jump(a);
		BookmarkManager m = manager(request.intent);
		ListView list = list(m);
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(m.isFinishing());
		// A tap finishes the manager with a result, and that result is delivered back to the main
		// screen as its activity result.
		shadowOf(a).receiveResult(request.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
	}

	@Test
	public void addStoresTheBookmarkAndRefusesADuplicate() throws Exception {
		BookmarkManager m = manager();
		// The same bookmark is added twice: the first is stored, and the second only shows the
		// already-exists message.
		for (int i = 0; i < 2; i++) {
			m.findViewById(R.id.bookmark_manager_add).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			type(d, R.id.sftp_server, "127.0.0.1");
			type(d, R.id.sftp_port, "2222");
			type(d, R.id.sftp_user, "u");
			type(d, R.id.sftp_remote_path, "/docs");
			ok(d);
			assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		}
		assertEquals(m.getString(R.string.Bookmark_already_exists), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		assertEquals(Arrays.asList("2222 u null /docs"), stored());
		// A row reads user@server:port followed by the path and the connection state.
		assertEquals(Arrays.asList("u@127.0.0.1:2222/docs Not connected"), rows(m));
	}

	@Test
	public void editShowsTheStoredPortAndAnEmptyPasswordKeepsTheSavedOne() throws Exception {
		// A bookmark with a saved password string and a null path, described as "box".
		SFTPBookmarksFragment.insertToDB(app, "box", 0, "127.0.0.1", 2222, "u", "c2F2ZWQ=", null);
		BookmarkManager m = manager();
		menu(m, 0, R.id.context_menu_edit_bookmark);
		Dialog d = ShadowDialog.getLatestDialog();
		// The edit dialog fills its fields through posted work, so the looper is drained before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2222", text(d, R.id.sftp_port));
		// The saved password is never shown, and an empty field on OK keeps the stored value, as
		// the next assertion checks.
		assertEquals("", text(d, R.id.sftp_password));
		type(d, R.id.sftp_remote_path, "/x");
		ok(d);
		assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		assertEquals(Arrays.asList("2222 u c2F2ZWQ= /x"), stored());
		assertEquals(Arrays.asList("u@127.0.0.1:2222/x Not connected"), rows(m));
	}

	@Test
	public void anEditClashingWithAnotherBookmarkIsRefusedAndAskForPasswordDropsTheSavedOne() throws Exception {
		SFTPBookmarksFragment.insertToDB(app, "a", 0, "127.0.0.1", 22, "a", "c2F2ZWQ=", null);
		SFTPBookmarksFragment.insertToDB(app, "b", 0, "127.0.0.1", 22, "b", null, null);
		BookmarkManager m = manager();
		// Row 1 is the second bookmark inserted; changing its user to "a" makes it equal to row 0,
		// so the edit is refused.
		menu(m, 1, R.id.context_menu_edit_bookmark);
		assertFalse(m.isFinishing());
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.sftp_user, "a");
		ok(d);
		assertTrue(Screens.waitFor(() -> !d.isShowing(), 5000));
		assertEquals(m.getString(R.string.Bookmark_already_exists), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		menu(m, 0, R.id.context_menu_edit_bookmark);
		Dialog e = ShadowDialog.getLatestDialog();
		((Spinner) e.findViewById(R.id.sftp_auth)).setSelection(SFTPBookmarksFragment.AUTH_ASK_FOR_PASS);
		shadowOf(Looper.getMainLooper()).idle();
		ok(e);
		assertTrue(Screens.waitFor(() -> !e.isShowing(), 5000));
		assertEquals(Arrays.asList("22 a null ", "22 b null null"), stored());
		list(m).performItemClick(list(m).getChildAt(0), 0, 0);
		// A tap on a bookmark without a saved password returns no pass extra in the result.
		assertNull(shadowOf(m).getResultIntent().getStringExtra("pass"));
	}

	@Test
	public void deleteAsksThenRemovesOneAndDeleteAllTheRest() throws Exception {
		for (String user : new String[] { "u", "v", "w" })
			SFTPBookmarksFragment.insertToDB(app, user, 0, "127.0.0.1", 22, user, null, null);
		BookmarkManager m = manager();
		menu(m, 1, R.id.context_menu_delete_bookmark);
		ok(ShadowDialog.getLatestDialog());
		// Only the middle row is removed, and the others keep their order.
		assertEquals(Arrays.asList("22 u null null", "22 w null null"), stored());
		assertEquals(2, list(m).getCount());
		m.findViewById(R.id.bookmark_manager_more).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bookmark_menu_delete_all).performClick();
		ok(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(), stored());
		assertEquals(0, list(m).getCount());
	}

	@Test
	public void aTapOpensTheSessionAskingForThePasswordThenTheOpenOneAndDisconnectEndsIt() throws Exception {
		insert("u", null, "/");
		SolidExplorer a = Screens.start();
		// The session count is taken before the tap, so the test can check that exactly one
		// session opens and that disconnect brings the count back down.
		int before = SftpServer.sessions();
		Dialog last = ShadowDialog.getLatestDialog();
		tap(a, 0);
		// The first connect asks to accept the host key, then for the password.
		last = password(acceptHostKey(last), SftpServer.PASS);
		waitForListing(a, 0, "a.txt");
		SFTPExplorer session = explorer(a, 0);
		assertEquals(before + 1, SftpServer.sessions());
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, a.currentView);
		tap(a, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, a.currentView);
		// Tapping a bookmark whose session is open switches to it, with the same explorer and no
		// new dialog.
		assertSame(session, explorer(a, 0));
		assertSame(last, ShadowDialog.getLatestDialog());
		BookmarkManager m = manager(jump(a).intent);
		assertEquals(Arrays.asList("u@127.0.0.1:" + SftpServer.port() + "/ Connected"), rows(m));
		menu(m, 0, R.id.context_menu_edit_bookmark);
		ok(ShadowDialog.getLatestDialog());
		// Editing the bookmark of an open session keeps it marked as connected.
		assertEquals(Arrays.asList("u@127.0.0.1:" + SftpServer.port() + "/ Connected"), rows(m));
		menu(m, 0, R.id.context_menu_disconnect_bookmark);
		assertEquals(Arrays.asList("u@127.0.0.1:" + SftpServer.port() + "/ Not connected"), rows(m));
		// Disconnect removes the explorer from panel 0 and closes the server's session.
		assertNull(explorer(a, 0));
		assertTrue(Screens.waitFor(() -> SftpServer.sessions() == before, 5000));
	}

	@Test
	public void disconnectAllEndsEverySession() throws Exception {
		insert("u", null, null);
		insert("v", null, null);
		SolidExplorer a = Screens.start();
		int before = SftpServer.sessions();
		for (int row = 0; row < 2; row++) {
			Dialog last = ShadowDialog.getLatestDialog();
			tap(a, row);
			password(acceptHostKey(last), SftpServer.PASS);
			final String user = row == 0 ? "u" : "v";
			// Both bookmarks open in panel 0, so the test waits until that panel's explorer
			// belongs to the user just tapped and shows a listing.
			assertTrue(Screens.waitFor(() -> explorer(a, 0) != null && explorer(a, 0).getUser().equals(user) && Screens.listing(a, 0) != null, 10000));
		}
		// Opening the second session does not close the first, so both count on the server.
		assertEquals(before + 2, SftpServer.sessions());
		BookmarkManager m = manager(jump(a).intent);
		m.findViewById(R.id.bookmark_manager_more).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bookmark_menu_disconnect_all).performClick();
		String port = String.valueOf(SftpServer.port());
		// Bookmarks with a null path show no path after the port.
		assertEquals(Arrays.asList("u@127.0.0.1:" + port + " Not connected", "v@127.0.0.1:" + port + " Not connected"), rows(m));
		assertNull(explorer(a, 0));
		assertTrue(Screens.waitFor(() -> SftpServer.sessions() == before, 5000));
	}

	@Test
	public void aSavedPasswordAsksForTheGlobalPasswordAfterARestartAndRefusesAWrongOne() throws Exception {
		// The password is saved encrypted under a global key, and then the singleton is cleared so
		// the key must be unlocked again, as after a restart.
		GlobalSecurity.getInstance().createKey("Global1");
		insert("u", GlobalSecurity.getInstance().encrypt(SftpServer.PASS, null), null);
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		SolidExplorer a = Screens.start();
		Dialog last = ShadowDialog.getLatestDialog();
		for (String global : new String[] { "Wrong1", "Global1" }) {
			tap(a, 0);
			Dialog d = next(last);
			assertEquals("Enter the global password", text(d, R.id.dialog_message));
			type(d, R.id.dialog_input, global);
			last = ok(d);
			// A wrong global password gives an error dialog and the bookmark stays closed, so the
			// loop taps again with the right one.
			if (global.equals("Wrong1")) {
				last = next(d);
				assertEquals(a.getString(R.string.Invalid_global_password), text(last, R.id.dialog_message));
				ok(last);
			}
		}
		// Only after the right global password does the connection go on to the host key and the
		// listing.
		acceptHostKey(last);
		waitForListing(a, 0, "a.txt");
	}
}
