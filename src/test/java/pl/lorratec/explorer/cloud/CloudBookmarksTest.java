/*
 * Drives the cloud-connection flows under Robolectric: the New → Cloud toolbar path on the main
 * screen, and the Cloud tab of the bookmark manager. Both the rows shown and the rows written to
 * the cloud_connections table of the bookmarks database are checked. Each test opens the creator
 * dialog and calls signIn, which picks a service, optionally runs the activity the dialog started,
 * and cycles the calling activity so it reacts to the outcome. The helpers panel, message, stored
 * and rows then read state back for the assertions, and the set-up before every test gives each
 * one its own storage.
 */
package pl.lorratec.explorer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.BoxExplorer.BoxExplorer;
import pl.lorratec.explorer.DropboxExplorer.DropboxExplorer;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.BookmarkManager;

/** New → Cloud and the Cloud tab of the bookmark manager; the services' sign-in are stand-ins that succeed at once. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarksTest {

	/**
	 * Runs before every test, so each starts from the storage and bookmark-database state these
	 * two helpers set up rather than what an earlier test left.
	 */
	@Before
	public void storage() throws Exception {
		Screens.sdcard();
		Screens.closeBookmarkDatabases();
	}

	/** Picks the service in the creator dialog shown, signs in if asked to, and comes back to the activity. */
	private static void signIn(ActivityController<? extends FragmentActivity> c, String service, boolean signIn) throws Exception {
		// Idling first lets the dialog posted by the preceding click be shown, so the lookup by
		// tag below finds it.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment creator = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag(CloudBookmarkCreator.TAG);
		ListView list = (ListView) creator.getDialog().findViewById(R.id.cloud_serv_list);
		// Positions follow the list order the tests expect, "Dropbox" at 0 and "Box.net" at 1; the
		// assertion below checks that the dialog really shows that service there.
		int pos = Arrays.asList("Dropbox", "Box.net").indexOf(service);
		assertEquals(service, list.getItemAtPosition(pos));
		// Clicking the row makes the dialog start another activity, and its intent is read back as
		// the next started one.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		Intent auth = shadowOf(c.get()).getNextStartedActivity();
		// With signIn false the started activity never runs, which is how the first test gets its
		// "Cannot connect" alert; with true it is built from the very same intent, its class
		// resolved by name from the intent's component.
		if (signIn)
			Robolectric.buildActivity(Class.forName(auth.getComponent().getClassName()).asSubclass(Activity.class), auth).setup();
		// Cycling the caller through pause and resume is the point after which the tests expect
		// the sign-in outcome to be taken; the idle then runs whatever that posted.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Slot 0 of the application's explorer array is the first panel, whose explorer type the tests
	 * watch change once a cloud session opens.
	 */
	private static Explorer panel(Activity a) {
		return ((SolidExplorerApplication) a.getApplication()).explorer[0];
	}

	/**
	 * Reads the latest dialog only, so call it right after the alert in question is shown.
	 */
	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** The stored rows' name, description and type. */
	private static List<String> stored() {
		// Opens the database by its file name directly, outside the app's classes, and closes it
		// after reading; each row reads like "Box Box.net 1", with the type as its integer.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("bookmarks", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("select name, descr, type from cloud_connections", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void newCloudSignsInToTheChosenServiceBookmarksTheAccountAndOpensIt() throws Exception {
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		SolidExplorer a = c.get();
		// The toolbar is used only once panel 0 has its listing, so the first click does not race
		// the initial load.
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null, 5000));
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_cloud_button);
		// The first attempt skips sign-in, so it must store nothing, as the final row check
		// confirms.
		signIn(c, "Dropbox", false);
		assertEquals("Cannot connect to Dropbox", message());
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_cloud_button);
		signIn(c, "Dropbox", true);
		// A successful sign-in opens the new account in panel 0, at the path "Dropbox/".
		assertTrue(Screens.waitFor(() -> panel(a) instanceof DropboxExplorer && "Dropbox/".equals(panel(a).getAbsolutePath()), 5000));
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_cloud_button);
		signIn(c, "Box.net", true);
		assertTrue(Screens.waitFor(() -> panel(a) instanceof BoxExplorer && Screens.listing(a, 0) != null, 5000));
		// Only the two successful attempts stored rows, in order, with types 0 and 1.
		assertEquals(Arrays.asList("Dropbox Dropbox.com 0", "Box Box.net 1"), stored());
	}

	/**
	 * Idling after set-up fills the list before rows or menu look at it.
	 */
	private ActivityController<BookmarkManager> manager(Intent intent) {
		ActivityController<BookmarkManager> c = Robolectric.buildActivity(BookmarkManager.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** Long-presses the row, which leaves the manager open, and clicks the item of its menu. */
	private static void menu(BookmarkManager m, int row, int item) {
		ListView list = (ListView) m.findViewById(R.id.bookmark_list);
		View v = list.getChildAt(row);
		long t = SystemClock.uptimeMillis();
		// The middle of the row, so both events land on it; x is a fixed 20 pixels in.
		float y = v.getTop() + v.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		// Holding the press for a second of looper time outlasts the long-press timeout, so the
		// list fires a long click rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on a row finishes the manager, as the third test shows, so this catches the press
		// being taken as a tap.
		assertFalse(m.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** The rows' names and states as shown. */
	private static List<String> rows(BookmarkManager m) {
		ListView list = (ListView) m.findViewById(R.id.bookmark_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Views come from the adapter, not from the list's children, so every row counts even
			// if not laid out; each gives "name state", e.g. "Dropbox Not connected".
			View v = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.bookmark_name)).getText() + " " + ((TextView) v.findViewById(R.id.bookmark_state)).getText());
		}
		return rows;
	}

	@Test
	public void theCloudTabAddsAndDeletesBookmarksAlsoRightAfterAddingAndAfterDeleteAll() throws Exception {
		// ACTION_MANAGE_SINGLE with a fragment name opens the manager on the cloud fragment only.
		ActivityController<BookmarkManager> c = manager(new Intent(BookmarkManager.ACTION_MANAGE_SINGLE).putExtra("fragment_name", CloudBookmarksFragment.class.getName()));
		BookmarkManager m = c.get();
		m.findViewById(R.id.bookmark_manager_add).performClick();
		signIn(c, "Dropbox", true);
		// Adding a bookmark does not open its session, so the new row shows as not connected.
		assertEquals(Arrays.asList("Dropbox Not connected"), rows(m));
		menu(m, 0, R.id.context_menu_delete_bookmark);
		assertEquals("Are you sure you want to delete the bookmark Dropbox?", message());
		// The negative button cancels, and the row stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick();
		assertEquals(1, rows(m).size());
		menu(m, 0, R.id.context_menu_delete_bookmark);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(0, rows(m).size());
		// Deleting from the list also removes the stored row.
		assertEquals(0, stored().size());
		m.findViewById(R.id.bookmark_manager_add).performClick();
		signIn(c, "Box.net", true);
		assertEquals(Arrays.asList("Box Not connected"), rows(m));
		m.findViewById(R.id.bookmark_manager_more).performClick();
		shadowOf(m.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookmark_menu_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(0, rows(m).size());
		// Clearing the record of shown dialogs lets the alert check below see only dialogs from
		// the next add.
		ShadowDialog.reset();
		m.findViewById(R.id.bookmark_manager_add).performClick();
		signIn(c, "Dropbox", true);
		assertEquals(Arrays.asList("Dropbox Not connected"), rows(m));
		// An add right after delete all must show no alert with a message.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.dialog_message) != null)); // no alert
		m.findViewById(R.id.bookmark_manager_add).performClick();
		signIn(c, "Dropbox", true);
		// The same account added twice is refused and the table keeps one row.
		assertEquals("Bookmark already exists", message());
		assertEquals(Arrays.asList("Dropbox Dropbox.com 0"), stored());
	}

	/** Jump → Network → Cloud: the manager on its Cloud tab, started for a result. */
	private static Intent jumpToCloud(SolidExplorer a) {
		Screens.toolbar(a, R.id.toolbar_button_jump, R.id.jump_to_network);
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.jump_to_cloud).performClick();
		// The manager is started for a result, so the caller must hand that result back itself, as
		// the third test does with receiveResult.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void aTapOpensTheSessionOfTheBookmarksTypeAndDisconnectClosesIt() throws Exception {
		// Both bookmarks are stored before the app starts, one of each type; the Box one has no
		// second value.
		CloudBookmarksFragment.insert(new CloudBookmark(0, "Dropbox", "Dropbox.com", CloudBookmark.DROPBOX, "dk", "ds"));
		CloudBookmarksFragment.insert(new CloudBookmark(0, "Box", "Box.net", CloudBookmark.BOX, "bk", null));
		SolidExplorer a = Screens.start();
		Explorer local = panel(a);
		// Two rounds: tap row 0, then row 1; in the second round the Dropbox row already shows
		// connected because the first round opened it.
		for (int row : new int[] { 0, 1 }) {
			Intent started = jumpToCloud(a);
			BookmarkManager m = manager(started).get();
			assertEquals(row == 0 ? "Dropbox Not connected" : "Dropbox Connected", rows(m).get(0));
			shadowOf((ListView) m.findViewById(R.id.bookmark_list)).performItemClick(row);
			assertTrue(m.isFinishing());
			// The result of the finished manager is handed to the main activity by hand, which
			// then opens that bookmark's type in panel 0.
			shadowOf(a).receiveResult(started, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
			Class<?> type = row == 0 ? DropboxExplorer.class : BoxExplorer.class;
			assertTrue(Screens.waitFor(() -> type.isInstance(panel(a)) && Screens.listing(a, 0) != null, 5000));
		}
		BookmarkManager m = manager(jumpToCloud(a)).get();
		assertEquals(Arrays.asList("Dropbox Connected", "Box Connected"), rows(m));
		// Disconnecting one row marks only that row not connected and drops its explorer from the
		// application's explorerStack.
		menu(m, 0, R.id.context_menu_disconnect_bookmark);
		assertEquals(Arrays.asList("Dropbox Not connected", "Box Connected"), rows(m));
		assertFalse(((SolidExplorerApplication) a.getApplication()).explorerStack.stream().anyMatch(e -> e instanceof DropboxExplorer));
		m.findViewById(R.id.bookmark_manager_more).performClick();
		shadowOf(m.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookmark_menu_disconnect_all).performClick();
		// Disconnect all works through the looper, hence the idle, and leaves panel 0 on the very
		// explorer object it started with.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Dropbox Not connected", "Box Not connected"), rows(m));
		assertTrue(panel(a) == local);
	}

	@Test
	public void theSameBoxAccountAddedAgainIsRefused() throws Exception {
		ActivityController<BookmarkManager> c = manager(new Intent(BookmarkManager.ACTION_MANAGE_SINGLE).putExtra("fragment_name", CloudBookmarksFragment.class.getName()));
		for (int i = 0; i < 2; i++) {
			c.get().findViewById(R.id.bookmark_manager_add).performClick();
			signIn(c, "Box.net", true);
		}
		assertEquals("Bookmark already exists", message());
		assertEquals(Arrays.asList("Box Box.net 1"), stored());
	}

	@Test
	public void anOpenBoxSessionLeavesTheDropboxRowNotConnected() throws Exception {
		ActivityController<BookmarkManager> m = manager(new Intent(BookmarkManager.ACTION_MANAGE_SINGLE).putExtra("fragment_name", CloudBookmarksFragment.class.getName()));
		m.get().findViewById(R.id.bookmark_manager_add).performClick();
		signIn(m, "Dropbox", true);
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		SolidExplorer a = c.get();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null, 5000));
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_cloud_button);
		signIn(c, "Box.net", true);
		assertTrue(Screens.waitFor(() -> panel(a) instanceof BoxExplorer && Screens.listing(a, 0) != null, 5000));
		assertEquals(Arrays.asList("Dropbox Not connected", "Box Connected"), rows(manager(jumpToCloud(a)).get()));
	}
}
