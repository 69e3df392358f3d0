/*
 * Tests the IndexingSettings screen against one live IndexingService, the alarm manager, the
 * notification manager and the Provider's indexes.db. start() creates the service and registers
 * its binder, so the screen's bind reaches that same instance. open() builds the screen and lets
 * it settle before preferences are clicked. Scheduling tests check the single alarm through
 * assertScheduled, and mount listening is checked by whether the service stops itself. Reindex and
 * clear tests read results from indexes.db through indexed() and Screens.index().
 */
package pl.lorratec.explorer.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.search.indexing.IndexActivity;
import pl.lorratec.explorer.search.indexing.IndexingService;
import pl.lorratec.explorer.search.indexing.ScheduleReceiver;

@RunWith(RobolectricTestRunner.class)
public class IndexingSettingsTest {

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms; the L keeps products such as 10 * DAY or days * DAY in
	 * long arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private Application app;
	/**
	 * Created in start(); its shadow reports whether it stopped itself, whether it left the
	 * foreground and which notification id it used last.
	 */
	private IndexingService service;

	/** The screen binds the indexing service: the system creates it and hands over its binder. */
	@Before
	public void start() throws Exception {
		Screens.sdcard();
		Screens.newProcess();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(IndexingService.class).create().get();
		// Any bindService to IndexingService now receives this service's binder, so the screen and
		// the test observe one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndexingService.class), service.onBind(null));
	}

	private static ActivityController<IndexingSettings> open() throws Exception {
		ActivityController<IndexingSettings> c = Robolectric.buildActivity(IndexingSettings.class).setup();
		// Screens.settle runs after setup so a test starts from a screen whose pending work has
		// been given its turn.
		Screens.settle(c.get(), 0);
		return c;
	}

	/**
	 * Depth-first search for the first TimePicker in a view tree, returning null when there is
	 * none; a matching child is searched twice, once to test and once to return.
	 */
	private static TimePicker picker(View v) {
		if (v instanceof TimePicker)
			return (TimePicker) v;
		// The instanceof check in the condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (picker(((ViewGroup) v).getChildAt(i)) != null)
				return picker(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The alarm is set at the next hour:min, every period days, for the schedule receiver. */
	private void assertScheduled(int hour, int min, int days) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm may be pending, so a reschedule must replace the earlier alarm rather
		// than add one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Arrays.asList(hour, min), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		// The trigger must fall between a minute ago and a day ahead, the next occurrence of
		// hour:min, with a minute of slack for time passing before this check.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() - 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + DAY);
		// One day gives 86,400,000 ms, seven days gives 604,800,000 ms.
		assertEquals(days * DAY, alarm.interval);
		assertEquals(ScheduleReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Minutes are zero-padded and one day takes the singular: hour 23, minute 5, 7 days reads
		// "Indexing scheduled at 23:05, every 7 days".
		assertEquals("Indexing scheduled at " + hour + String.format(":%02d", min) + ", every " + days + (days == 1 ? " day" : " days"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void schedulingSetsTheAlarmAtTheChosenHourAndPeriodAndCancelsIt() throws Exception {
		IndexingSettings s = open().get();
		Screens.clickPreference(s, "schedule_indexing");
		// Turning the schedule on without any other choice yields 01:00 every day.
		assertScheduled(1, 0, 1);
		Screens.clickPreference(s, "scheduled_index_hour");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The time dialog's picker is found by walking its window's view tree, and must open on
		// the current 01:00.
		TimePicker p = picker(d.getWindow().getDecorView());
		assertEquals(Arrays.asList(1, 0), Arrays.asList(p.getHour(), p.getMinute()));
		p.setHour(23);
		p.setMinute(5);
		// OK commits the picker; the preference is stored as the text 23:05, and the alarm moves
		// to that time.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle(s, 0);
		assertScheduled(23, 5, 1);
		assertEquals("23:05", s.getPreferenceManager().getSharedPreferences().getString("scheduled_index_hour", null));
		// Entry 3 of the period list is the seven-day period, as the check that follows shows.
		Screens.choosePreference(s, "scheduled_index_period", 3);
		assertScheduled(23, 5, 7);
		// A second click turns scheduling off, which removes the alarm and shows the unscheduled
		// toast.
		Screens.clickPreference(s, "schedule_indexing");
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertEquals("Indexing has been unscheduled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notListeningToMountsStopsTheIdleServiceOnLeavingAndTheMainScreenStartsNone() throws Exception {
		// Opening and leaving the screen with default settings leaves the service running.
		open().destroy();
		assertFalse(shadowOf(service).isStoppedBySelf());
		ActivityController<IndexingSettings> c = open();
		// A click turns mount listening off; leaving the screen afterwards makes the idle service
		// stop itself.
		Screens.clickPreference(c.get(), "index_listen_to_mount");
		c.destroy();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Cleared so the next check sees only what the main screen starts; null means it started
		// no service.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(SolidExplorer.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}

	private boolean indexed(String name) {
		// Opens indexes.db read-only and looks for a row whose name equals name exactly, passed as
		// a bind argument.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("indexes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select 1 from indexes where name = ?", new String[] { name });
		boolean found = c.moveToFirst();
		c.close();
		db.close();
		return found;
	}

	@Test
	public void anIndexPassForgetsFilesNotSeenForTheChosenAge() throws Exception {
		// Takes the provider object itself, so rows can be inserted with chosen time stamps.
		Provider p = (Provider) app.getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		long now = System.currentTimeMillis();
		// Two rows stamped 3 and 10 days back.
		p.bulkIndexInsert(new java.util.ArrayList<String>(Arrays.asList("/gone/seen3daysAgo")), now - 3 * DAY);
		p.bulkIndexInsert(new java.util.ArrayList<String>(Arrays.asList("/gone/seen10daysAgo")), now - 10 * DAY);
		IndexingSettings s = open().get();
		// Entry 2 of index_age lies between those ages: the pass drops the 10-day row and keeps
		// the 3-day one.
		Screens.choosePreference(s, "index_age", 2);
		Screens.clickPreference(s, "reindex");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		// The pass runs off the main thread, so the wait allows up to 10 s.
		assertTrue(Screens.waitFor(() -> !indexed("seen10daysAgo"), 10000));
		assertTrue(indexed("seen3daysAgo"));
	}

	private static long stamp() {
		// Reads the first version value of indexes_version as a long; an empty table makes get(0)
		// throw.
		return Long.parseLong(Screens.index("select version from indexes_version").get(0));
	}

	@Test
	public void reindexNowShowsItsProgressAndCompletionAndEachPassStampsItsRows() throws Exception {
		// A real file on external storage gives the pass something to index.
		new java.io.File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
		IndexingSettings s = open().get();
		Screens.clickPreference(s, "reindex");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		// The pass has finished once the service has left the foreground and no longer reports
		// itself active.
		assertTrue(Screens.waitFor(() -> shadowOf(service).isForegroundStopped() && !service.isActive(), 5000));
		assertEquals(40, shadowOf(service).getLastForegroundNotificationId());
		// Half a second of main-looper time lets the completion notification under id 40 be posted
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40);
		assertEquals("Indexing complete", String.valueOf(done.tickerText));
		assertEquals(IndexActivity.ACTION_INDEX_FINISHED, shadowOf(done.contentIntent).getSavedIntent().getAction());
		assertTrue(indexed("a.txt"));

		// A second pass must raise the version stamp, and afterwards every index row carries only
		// that new value.
		long first = stamp();
		Screens.clickPreference(s, "reindex");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> !service.isActive() && stamp() > first, 5000));
		assertEquals(Arrays.asList(String.valueOf(stamp())), Screens.index("select distinct version from indexes"));
	}

	@Test
	public void clearIndexEmptiesTheIndexOnlyOnConfirm() throws Exception {
		Provider p = (Provider) app.getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		// One index row and one version row keyed /sdcard are seeded directly through the
		// provider.
		p.bulkIndexInsert(new java.util.ArrayList<String>(Arrays.asList("/sdcard/a.txt")), 1);
		ContentValues v = new ContentValues();
		v.put("id", "/sdcard");
		p.insert("indexes_version", v);
		IndexingSettings s = open().get();
		Screens.clickPreference(s, "clear_index");
		// Cancel keeps the row; only the positive answer removes it along with every version row.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick();
		assertTrue(indexed("a.txt"));
		Screens.clickPreference(s, "clear_index");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertFalse(indexed("a.txt"));
		assertTrue(Screens.index("select id from indexes_version").isEmpty());
	}
}
