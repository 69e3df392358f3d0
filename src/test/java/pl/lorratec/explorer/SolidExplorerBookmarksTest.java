/*
 * Drives the bookmark features end to end through the real activity. Each test starts
 * SolidExplorer with both panels listed, creates bookmarks by long-pressing rows in the first
 * panel, and reads them back through the jump popup or the BookmarkManager activity. The folders
 * docs and music are made before each test, and listings put folders first in name order, so row 0
 * is docs and row 1 is music. Results from BookmarkManager are handed back to the explorer by the
 * test itself through receiveResult.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkManager;

/** SolidExplorer's bookmark jobs: the context menu's bookmark, Jump → Bookmarks, More → Manage bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class SolidExplorerBookmarksTest {

	/**
	 * The storage root from Screens; the tests' folders sit directly under it.
	 */
	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		Screens.closeBookmarkDatabases();
		new File(sdcard, "docs").mkdir();
		new File(sdcard, "music").mkdir();
	}

	/**
	 * Builds and sets up the activity, then polls for up to 5000 ms until both panels have a
	 * listing, because the listings are not ready right after setup.
	 */
	private SolidExplorer start() throws Exception {
		final SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null && Screens.listing(a, 1) != null, 5000));
		return a;
	}

	/** Long-presses the row of the first panel and picks "Bookmark" in the context menu. */
	private static void bookmark(SolidExplorer a, int row) {
		AbsListView list = (AbsListView) a.listViews[0];
		View v = list.getChildAt(row);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() - 5, y = v.getTop() + v.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper by a second while the finger is still down turns the press
		// into a long press before ACTION_UP arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The context menu is the latest dialog shown, so its bookmark item is clicked directly.
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_bookmark).performClick();
	}

	/** Opens the toolbar's popup and clicks its item; returns the popup shown then. */
	private static View popup(Activity a, int button, int item) {
		a.findViewById(button).performClick();
		// Clicking an item can open another popup, as the jump item's bookmark list does, so the
		// content view is read again after the click instead of being reused.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String path(Activity a) {
		// The first panel's current folder, read from the application's explorer array; tests
		// compare it with the folder a bookmark names.
		return ((SolidExplorerApplication) a.getApplication()).explorer[0].getAbsolutePath();
	}

	@Test
	public void bookmarkingAFolderToastsAndRefusesTheSamePathAgain() throws Exception {
		SolidExplorer a = start();
		bookmark(a, 0);
		assertEquals("docs added to bookmarks", ShadowToast.getTextOfLatestToast());
		// Clearing the dialog record makes getLatestDialog below return only a dialog opened by
		// the second attempt.
		ShadowDialog.reset();
		bookmark(a, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		// A second bookmark for the same path is refused with a message dialog instead of a toast.
		assertEquals(a.getString(R.string.Bookmark_already_exists), ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
	}

	@Test
	public void jumpToBookmarksListsTheStoredOnesWithTheNewOneAndATapBrowsesThere() throws Exception {
		// Stores a bookmark straight in the database before the activity starts, so the popup must
		// show it ahead of the docs bookmark added through the UI.
		LocalBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "music", sdcard + "/music");
		SolidExplorer a = start();
		bookmark(a, 0);
		ListView list = (ListView) popup(a, R.id.toolbar_button_jump, R.id.jump_to_bookmark).findViewById(R.id.popup_bookmark_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Bookmark) list.getAdapter().getItem(i)).getName());
		// Bookmarks appear in the order they were stored, music first.
		assertEquals(Arrays.asList("music", "docs"), names);
		// Tapping the first entry makes the first panel browse to music; the wait polls because
		// browsing does not finish at once.
		shadowOf(list).performItemClick(0);
		assertTrue(Screens.waitFor(() -> (sdcard + "/music").equals(path(a)), 5000));
	}

	@Test
	public void jumpToBookmarksFirstSaysThereAreNoneAndTheSamePathIsStillRefused() throws Exception {
		SolidExplorer a = start();
		View v = popup(a, R.id.toolbar_button_jump, R.id.jump_to_bookmark);
		// With no bookmarks the popup shows its empty notice and hides the list.
		assertEquals(View.VISIBLE, v.findViewById(R.id.popup_bookmark_empty).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.popup_bookmark_list).getVisibility());
		// Opening the empty popup first must not stop duplicate detection from working afterwards.
		bookmark(a, 0);
		ShadowDialog.reset();
		bookmark(a, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.Bookmark_already_exists), ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
	}

	@Test
	public void manageBookmarksOpensTheManagerWhoseLocalTapBrowsesThere() throws Exception {
		SolidExplorer a = start();
		// Row 1 is music, so the manager's only entry points there.
		bookmark(a, 1);
		popup(a, R.id.toolbar_button_menu, R.id.manage_bookmarks);
		// The menu item starts BookmarkManager for a result; its intent is reused to build the
		// manager activity.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BookmarkManager.class.getName(), started.intent.getComponent().getClassName());
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the local bookmark sets a result and finishes the manager.
		shadowOf((ListView) m.findViewById(R.id.bookmark_list)).performItemClick(0);
		assertTrue(m.isFinishing());
		// Forwards the manager's result to the explorer by hand, after which the explorer browses
		// to the bookmarked folder.
		shadowOf(a).receiveResult(started.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertTrue(Screens.waitFor(() -> (sdcard + "/music").equals(path(a)), 5000));
	}

	@Test
	public void aBookmarkDeletedInTheManagerLeavesJumpToBookmarks() throws Exception {
		SolidExplorer a = start();
		bookmark(a, 0);
		// Confirms the bookmark is listed before it is deleted, so the final empty notice comes
		// from the deletion.
		assertEquals(View.VISIBLE, popup(a, R.id.toolbar_button_jump, R.id.jump_to_bookmark).findViewById(R.id.popup_bookmark_list).getVisibility());
		popup(a, R.id.toolbar_button_menu, R.id.manage_bookmarks);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		BookmarkManager m = Robolectric.buildActivity(BookmarkManager.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) m.findViewById(R.id.bookmark_list);
		long t = SystemClock.uptimeMillis();
		// A one-second press near the top left of the manager's list long-presses its first row
		// and opens the bookmark context menu.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 10, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_delete_bookmark).performClick();
		// The delete is confirmed in a second dialog before it takes effect.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		// Leaving with back gives the result that is then forwarded to the explorer.
		m.onBackPressed();
		shadowOf(a).receiveResult(started.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals(View.VISIBLE, popup(a, R.id.toolbar_button_jump, R.id.jump_to_bookmark).findViewById(R.id.popup_bookmark_empty).getVisibility());
	}
}
