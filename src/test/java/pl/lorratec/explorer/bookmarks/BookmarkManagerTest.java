/*
 * Tests the bookmark manager activity. Its tabs name five bookmark lists and switch pages by tap
 * or swipe. Add opens the new-bookmark dialog of the tab shown, including after a rotation. The
 * More popup deletes all bookmarks after a confirmation and toggles Wi-Fi or opens its settings.
 * The explorer's jump menu opens the manager on a single list. Each test builds the activity with
 * Robolectric and advances the main looper with idle, because page changes and fragment work run
 * as posted tasks.
 */
package pl.lorratec.explorer.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment;
import pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.cloud.CloudBookmarksFragment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

	@Before
	public void databases() {
		// Runs before each test, ahead of every activity and database insert the test makes.
		Screens.closeBookmarkDatabases();
	}

	private static void idle() {
		// Advances the main looper clock by one second, so delayed tasks such as page scrolls run
		// before the test checks anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ViewGroup tabs(Activity a) {
		// The tab strip's first child holds one tab view per list, in page order.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.swipe_tabs)).getChildAt(0);
	}

	private static View more(BookmarkManager a) {
		// Opens More and returns the content of the popup that is then the latest.
		a.findViewById(R.id.bookmark_manager_more).performClick();
		return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void theTabsNameTheFiveListsAndSwitchByTapOrSwipe() throws Exception {
		BookmarkManager a = Robolectric.buildActivity(BookmarkManager.class).setup().get();
		idle();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tabs(a).getChildCount(); i++)
			labels.add(((TextView) tabs(a).getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Local Bookmarks", "FTP Connections", "SFTP Connections", "SMB Connections", "Cloud storage"), labels);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		tabs(a).getChildAt(2).performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tabs(a).getChildAt(2).isSelected());
		// The swipe starts at x 300 in the middle of the pager and moves left in 50 px steps to
		// 50. Event times grow by (300 - x) / 5, that is 0, 10 and on to 50 ms, and the lift comes
		// at 60 ms. A 250 px leftward drag over 60 ms moves the pager from page 2 to page 3.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 300; x >= 50; x -= 50)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x) / 5, MotionEvent.ACTION_MOVE, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, y, 0));
		idle();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs(a).getChildAt(3).isSelected());
		assertFalse(tabs(a).getChildAt(2).isSelected());
	}

	@Test
	public void addOpensTheNewBookmarkDialogOfTheTabShownAlsoAfterARotation() throws Exception {
		// The controller is kept so that recreate can rebuild the activity, as a rotation does.
		ActivityController<BookmarkManager> c = Robolectric.buildActivity(BookmarkManager.class).setup();
		idle();
		tabs(c.get()).getChildAt(3).performClick();
		idle();
		c.get().findViewById(R.id.bookmark_manager_add).performClick();
		// Only the SMB dialog has smb_auth, which shows that add follows the selected tab 3.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.smb_auth));
		ShadowDialog.getLatestDialog().dismiss();
		// After recreation, the shown tab must still be SMB, so the new add button opens the same
		// dialog.
		c.recreate();
		idle();
		c.get().findViewById(R.id.bookmark_manager_add).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.smb_auth));
	}

	@Test
	public void deleteAllAsksThenEmptiesTheTabShown() throws Exception {
		// One FTP bookmark is stored before the activity starts, so the FTP list opens with
		// exactly one row.
		FTPBookmarksFragment.insertToDB(RuntimeEnvironment.getApplication(), "home", 0, "127.0.0.1", 21, "me", null, "/");
		BookmarkManager a = Robolectric.buildActivity(BookmarkManager.class).setup().get();
		idle();
		tabs(a).getChildAt(1).performClick();
		idle();
		// Adapter item 1 is the FTP page, and its list is checked directly.
		ListView list = (ListView) a.adapter.getItem(1).getView().findViewById(R.id.bookmark_list);
		assertEquals(1, list.getCount());
		View menu = more(a);
		menu.findViewById(R.id.bookmark_menu_delete_all).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.Are_you_sure_you_want_to_delete_all_bookmarks), ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		// The negative answer leaves the bookmark in place.
		d.findViewById(R.id.dialog_negative_button).performClick();
		assertEquals(1, list.getCount());
		more(a).findViewById(R.id.bookmark_menu_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		idle();
		assertEquals(0, list.getCount());
		// Confirming also closes the More popup. The disconnect-all item of the first popup keeps
		// its click listener.
		assertFalse(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());
		assertTrue(menu.findViewById(R.id.bookmark_menu_disconnect_all).hasOnClickListeners());
	}

	@Test
	public void theWifiItemsToggleWifiAndOpenItsSettings() throws Exception {
		BookmarkManager a = Robolectric.buildActivity(BookmarkManager.class).setup().get();
		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is forced on, so the first toggle turns it off and the second turns it back on,
		// each with its own toast.
		wifi.setWifiEnabled(true);
		more(a).findViewById(R.id.bookmark_menu_wifi_toggle).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals("WiFi disabled", ShadowToast.getTextOfLatestToast());
		more(a).findViewById(R.id.bookmark_menu_wifi_toggle).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("WiFi enabled", ShadowToast.getTextOfLatestToast());
		more(a).findViewById(R.id.bookmark_menu_wifi_settings).performClick();
		assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void jumpToNetworkOpensTheManagerOnTheChosenTabAlone() throws Exception {
		Screens.sdcard();
		final SolidExplorer s = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		// Waits until panel 0 has a listing, so the toolbar menus act on a loaded explorer.
		assertTrue(Screens.waitFor(() -> Screens.listing(s, 0) != null, 5000));
		int[] items = { R.id.jump_to_ftp, R.id.jump_to_sftp, R.id.jump_to_lan, R.id.jump_to_cloud };
		Class<?>[] fragments = { FTPBookmarksFragment.class, SFTPBookmarksFragment.class, SMBBookmarksFragment.class, CloudBookmarksFragment.class };
		Intent intent = null;
		for (int i = 0; i < items.length; i++) {
			s.findViewById(R.id.toolbar_button_jump).performClick();
			// Each pick goes through the jump popup and then the network submenu. It starts the
			// manager for a result, with the single-list action and the fragment class name as an
			// extra.
			shadowOf(s.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.jump_to_network).performClick();
			shadowOf(s.getApplication()).getLatestPopupWindow().getContentView().findViewById(items[i]).performClick();
			intent = shadowOf(s).getNextStartedActivityForResult().intent;
			assertEquals(BookmarkManager.ACTION_MANAGE_SINGLE, intent.getAction());
			assertEquals(fragments[i].getName(), intent.getStringExtra("fragment_name"));
		}
		// The intent from the last loop pass, the cloud item, builds the manager that is checked
		// below.
		BookmarkManager a = Robolectric.buildActivity(BookmarkManager.class, intent).setup().get();
		idle();
		// In single-list mode the tab strip is gone, the label names the list, and the adapter
		// holds only that one added fragment.
		assertEquals(View.GONE, a.findViewById(R.id.swipe_tabs).getVisibility());
		assertEquals("Cloud storage", ((TextView) a.findViewById(R.id.bookmark_manager_label)).getText().toString());
		assertEquals(1, a.adapter.getCount());
		assertTrue(a.adapter.getItem(0) instanceof CloudBookmarksFragment && a.adapter.getItem(0).isAdded());
	}
}
