/*
 * Drives the ClearSettings preference screen under Robolectric, one stored data set per test:
 * operation history, the thumbnail folder, file-type associations and the search index. Each test
 * seeds its store, taps the matching preference through clear() and answers the confirm dialog. It
 * then checks that the store is empty and which toast appeared. start() builds a fresh screen
 * after Screens prepares storage and process state. rows() reads table sizes back through the
 * app's own open helpers, so the counts show what the screen deleted.
 */
package pl.lorratec.explorer.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.OpenManager;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

@RunWith(RobolectricTestRunner.class)
public class ClearSettingsTest {

	/**
	 * Rebuilt before each test by start(); clear() taps its preferences and the toast checks read
	 * their strings from it.
	 */
	private ClearSettings screen;

	@Before
	public void start() throws Exception {
		Screens.sdcard();
		Screens.newProcess();
		// setup() runs create, start and resume, so the preference list exists before any test
		// looks a key up.
		screen = Robolectric.buildActivity(ClearSettings.class).setup().get();
	}

	/** Taps the preference and answers its confirm dialog. */
	private void clear(String key, int button) {
		Screens.clickPreference(screen, key);
		// The latest dialog is the confirm dialog the tap just opened; button picks the positive
		// or negative answer.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/**
	 * Counts the rows of table through the helper's database; table is concatenated into the SQL,
	 * so it must be a plain table name.
	 */
	private static int rows(SQLiteOpenHelper helper, String table) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		// count(*) always yields exactly one row, so moveToFirst needs no check before getInt.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void clearingTheHistoryAsksFirst() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The row goes straight into the history table; newProcess() follows before
		// Operation.getInstance() is asked, and the next assert expects that one row in its
		// history.
		SQLiteDatabase db = new Operation.HistoryOpenHelper(app).getWritableDatabase();
		db.execSQL("insert into history values ('Copy', '1', '1 B', 1, '/a', '/b', '')");
		db.close();
		Screens.newProcess();
		assertEquals(1, Operation.getInstance().getHistory().size());
		// The negative answer must leave the history as it was; only the positive answer empties
		// both the in-memory list and the table on disk.
		clear("clear_history", R.id.dialog_negative_button);
		assertEquals(1, Operation.getInstance().getHistory().size());
		clear("clear_history", R.id.dialog_positive_button);
		assertEquals(0, Operation.getInstance().getHistory().size());
		assertEquals(0, rows(new Operation.HistoryOpenHelper(app), "history"));
		assertEquals(screen.getString(R.string.Operation_history_has_been_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theThumbnailCacheIsEmptiedWithProgressAgainAfterACancelledClear() throws Exception {
		File thumbs = new File(ThumbnailManager.THUMB_DIR);
		// One file in THUMB_DIR gives the cleaner something to delete, so it has work to show
		// progress for.
		thumbs.mkdirs();
		new File(thumbs, "1").createNewFile();
		clear("clear_thumbnail_cache", R.id.dialog_positive_button);
		// The cleaner posts its progress dialog, then its end: run one task at a time to press Cancel while it shows.
		for (long end = System.currentTimeMillis() + 5000; !(ShadowDialog.getLatestDialog().isShowing() && screen.getString(R.string.Deleting_data)
				.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString()));)
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			else if (System.currentTimeMillis() < end)
				Thread.sleep(10);
			else
				throw new AssertionError("no progress dialog");
		// After the loop the latest dialog is the showing progress dialog titled Deleting_data;
		// its positive button is the one used to cancel.
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.findViewById(R.id.dialog_positive_button).performClick();
		// A cancelled clear still closes the dialog within 5 s and ends with the Done toast.
		assertTrue(Screens.waitFor(() -> !progress.isShowing(), 5000));
		assertEquals(screen.getString(R.string.Done), ShadowToast.getTextOfLatestToast());
		// Reset so the wait below sees only the toast of the second clear, not the one just
		// checked.
		ShadowToast.reset();
		// A new file after the cancel shows that a later clear still runs to the end and leaves
		// the folder with no entries.
		new File(thumbs, "2").createNewFile();
		clear("clear_thumbnail_cache", R.id.dialog_positive_button);
		assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals(0, thumbs.list().length);
	}

	@Test
	public void fileTypeAssociationsAreForgotten() throws Exception {
		// The association row is written through OpenManager's own helper, so the table exists
		// with the schema the screen deletes from.
		OpenManager.AssociationOpenHelper helper = new OpenManager.AssociationOpenHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("insert into associations values ('txt', 'org.editor', 'org.editor.Edit')");
		db.close();
		clear("clear_associations", R.id.dialog_positive_button);
		assertEquals(0, rows(helper, OpenManager.ASSOCIATION_TABLE));
		assertEquals(screen.getString(R.string.Done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSearchIndexIsClearedWithItsVersionRows() throws Exception {
		Provider.OpenHelper helper = new Provider.OpenHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Both the index table and its version table get a row; clear_index must empty both.
		db.execSQL("insert into indexes values ('a.txt', '/sdcard/', 1)");
		db.execSQL("insert into indexes_version values ('/sdcard', 1, 0)");
		db.close();
		clear("clear_index", R.id.dialog_positive_button);
		assertEquals(0, rows(helper, Provider.INDEX_TABLE));
		assertEquals(0, rows(helper, Provider.VER_TABLE));
	}
}
