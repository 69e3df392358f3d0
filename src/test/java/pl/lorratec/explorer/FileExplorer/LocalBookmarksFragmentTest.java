/*
 * Exercises the bookmark manager's Local tab under Robolectric. Setup seeds three bookmarks
 * through LocalBookmarksFragment.insertToDB before the BookmarkManager activity is built, so its
 * list opens with A, B and C. The helpers replay raw touch sequences on the TouchListView: drag
 * pulls a row by its grabber, and menu long-presses a row to open its context menu. stored reads
 * local_bookmarks straight from bookmarks.db in position order. Each test checks both the list
 * adapter and the stored rows, so the order on screen and the persisted position column must
 * agree.
 */
package pl.lorratec.explorer.FileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.gui.TouchListView;

@RunWith(RobolectricTestRunner.class)
public class LocalBookmarksFragmentTest {

	private Context app;
	private BookmarkManager manager;
	private TouchListView list;

	/** The manager on its Local tab, listing the bookmarks A, B and C. */
	@Before
	public void manager() {
		Screens.closeBookmarkDatabases();
		app = RuntimeEnvironment.getApplication();
		// The rows are inserted before the activity is built, so its first load already finds all
		// three.
		for (String name : new String[] { "A", "B", "C" })
			LocalBookmarksFragment.insertToDB(app, name, "/" + name);
		manager = Robolectric.buildActivity(BookmarkManager.class).setup().get();
		// Drains the main looper so that anything posted during setup has run before the list's
		// children are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		list = (TouchListView) manager.findViewById(R.id.bookmark_list);
	}

	/**
	 * Builds one event with the given down time and the current time as its event time. Callers
	 * pass the same down time for every event of a gesture, so the list treats them as one
	 * gesture.
	 */
	private static void touch(View v, int action, float x, float y, long down) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Opens bookmarks.db on its own handle and reads one column of local_bookmarks ordered by
	 * position. The column name is concatenated into the query text, so callers pass only fixed
	 * column names. An empty table gives an empty list.
	 */
	private static List<String> stored(Context c, String column) {
		SQLiteDatabase db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("select " + column + " from local_bookmarks order by position asc", null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext())
			names.add(cursor.getString(0));
		cursor.close();
		db.close();
		return names;
	}

	/** Drags the row by its grabber onto the row `to`. */
	private void drag(int from, int to) {
		View grabber = list.getChildAt(from).findViewById(R.id.grabber);
		int[] g = new int[2], l = new int[2];
		grabber.getLocationOnScreen(g);
		list.getLocationOnScreen(l);
		// This is the grabber's centre in the list's own coordinates: the list's screen position
		// is subtracted from the grabber's, then half the grabber's size is added. The halves use
		// integer division, so an odd width drops half a pixel.
		float x = g[0] - l[0] + grabber.getWidth() / 2, y = g[1] - l[1] + grabber.getHeight() / 2;
		// The drop point is 10 px below the target row's top, which keeps it inside that row.
		float target = list.getChildAt(to).getTop() + 10;
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, x, y, t);
		// The moves step down 10 px at a time and run only while step < target. A drag to a row
		// above the start therefore sends no moves at all.
		for (float step = y; step < target; step += 10)
			touch(list, MotionEvent.ACTION_MOVE, x, step, t);
		touch(list, MotionEvent.ACTION_UP, x, target, t);
		// The list must still hold a drag view right after the release. The two-second idle then
		// runs whatever the drop posted before callers read the list or the database.
		assertNotNull(list.getDragView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Long-presses the row, which leaves the manager open, and picks the item of its menu; returns the dialog shown then. */
	private Dialog menu(int row, int item) {
		View v = list.getChildAt(row);
		long t = SystemClock.uptimeMillis();
		// The touch lands at x 20, in the row's vertical middle. Holding it for one second of
		// looper time makes the list treat it as a long press.
		float y = v.getTop() + v.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, 20, y, t);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(list, MotionEvent.ACTION_UP, 20, y, t);
		// The manager must still be open, which shows the press did not act as a tap that picks
		// the bookmark.
		assertFalse(manager.isFinishing());
		// Clicks the item in the context-menu dialog. The dialog fetched again afterwards is the
		// one that item opened.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private String name(int position) {
		// Reads the list's adapter, so the result shows what the list displays, not what the table
		// holds.
		return ((LocalBookmark) list.getItemAtPosition(position)).getName();
	}

	@Test
	public void draggingARowByItsGrabberReordersTheBookmarksAndKeepsTheOrder() throws Exception {
		// Dragging row 0 onto row 2 puts A last: the stored order becomes B, C, A, and the list
		// shows A at position 2.
		drag(0, 2);
		assertEquals(Arrays.asList("B", "C", "A"), stored(app, "name"));
		assertEquals("A", name(2));
	}

	@Test
	public void editChangesNameAndPathAndRefusesAPathAlreadyThere() throws Exception {
		Dialog d = menu(1, R.id.context_menu_edit_bookmark);
		((EditText) d.findViewById(R.id.dialog_input)).setText("Bee");
		((EditText) d.findViewById(R.id.dialog_input_2)).setText("/bee");
		d.findViewById(R.id.dialog_positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bee", name(1));
		// Only the middle row's path changes, and every row keeps its position.
		assertEquals(Arrays.asList("/A", "/bee", "/C"), stored(app, "path"));
		d = menu(2, R.id.context_menu_edit_bookmark);
		((EditText) d.findViewById(R.id.dialog_input_2)).setText("/A");
		d.findViewById(R.id.dialog_positive_button).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Couldnt_update_the_database), ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals(Arrays.asList("/A", "/bee", "/C"), stored(app, "path"));
	}

	@Test
	public void deleteAsksFirstAndAReorderAfterwardsIsStillKept() throws Exception {
		Dialog d = menu(0, R.id.context_menu_delete_bookmark);
		assertEquals("Are you sure you want to delete the bookmark A?", ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		// The negative button cancels the delete, so the list still counts three rows.
		d.findViewById(R.id.dialog_negative_button).performClick();
		assertEquals(3, list.getCount());
		menu(0, R.id.context_menu_delete_bookmark).findViewById(R.id.dialog_positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("B", "C"), stored(app, "name"));
		// Once A is deleted, B and C remain. Dragging row 0 onto row 1 must then store C, B, which
		// shows the positions stay consistent after a delete.
		drag(0, 1);
		assertEquals("B", name(1));
		assertEquals(Arrays.asList("C", "B"), stored(app, "name"));
	}
}
