package pl.lorratec.explorer.FileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.gui.TouchListView;

@RunWith(RobolectricTestRunner.class)
public class LocalBookmarksFragmentTest {

	private static void touch(View v, int action, float x, float y, long down) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static List<String> storedOrder(Context c) {
		SQLiteDatabase db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("select name from local_bookmarks order by position asc", null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext())
			names.add(cursor.getString(0));
		cursor.close();
		db.close();
		return names;
	}

	@Test
	public void draggingARowByItsGrabberReordersTheBookmarksAndKeepsTheOrder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "A", "B", "C" })
			LocalBookmarksFragment.insertToDB(app, name, "/" + name);
		BookmarkManager a = Robolectric.buildActivity(BookmarkManager.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TouchListView list = (TouchListView) a.findViewById(R.id.bookmark_list);
		View grabber = list.getChildAt(0).findViewById(R.id.grabber);
		int[] g = new int[2], l = new int[2];
		grabber.getLocationOnScreen(g);
		list.getLocationOnScreen(l);
		float x = g[0] - l[0] + grabber.getWidth() / 2, y = g[1] - l[1] + grabber.getHeight() / 2;
		float target = list.getChildAt(2).getTop() + 10;
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, x, y, t);
		for (float step = y; step < target; step += 10)
			touch(list, MotionEvent.ACTION_MOVE, x, step, t);
		touch(list, MotionEvent.ACTION_UP, x, target, t);
		assertNotNull(list.getDragView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("B", "C", "A"), storedOrder(app));
		assertEquals("A", ((LocalBookmark) list.getItemAtPosition(2)).getName());
	}
}
