package pl.lorratec.explorer.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.search.indexing.IndexingService;
import pl.lorratec.explorer.search.indexing.ScheduleReceiver;

@RunWith(RobolectricTestRunner.class)
public class IndexingSettingsTest {

	private File sdcard;
	private Application app;
	private IndexingService service;

	@Before
	public void start() throws Exception {
		sdcard = Screens.sdcard();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(IndexingService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndexingService.class), service.onBind(null));
	}

	/** Taps the preference in the screen's list. */
	private static void click(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
	}

	private static void confirm(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private Provider provider() {
		return (Provider) app.getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
	}

	private static long stamp() {
		return Long.parseLong(Screens.index("select version from indexes_version").get(0));
	}

	@Test
	public void reindexNowIndexesTheDeviceWithItsNotificationsRestampingAndDroppingOldRows() throws Exception {
		new File(sdcard, "a.txt").createNewFile();
		IndexingSettings s = Robolectric.buildActivity(IndexingSettings.class).setup().get();
		click(s, "reindex");
		confirm(R.id.dialog_positive_button);
		assertTrue(Screens.waitFor(() -> shadowOf(service).isForegroundStopped() && !service.isActive(), 5000));
		assertEquals(40, shadowOf(service).getLastForegroundNotificationId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40);
		assertEquals("Indexing complete", String.valueOf(done.tickerText));
		assertEquals("finished", shadowOf(done.contentIntent).getSavedIntent().getAction());
		assertTrue(Screens.index("select name from indexes").contains("a.txt"));

		// A second pass stamps its rows anew, and rows older than index_age (1 day) go.
		long first = stamp();
		provider().bulkIndexInsert(new ArrayList<>(Arrays.asList(sdcard + "/gone.txt")), first - 2 * 24 * 3600 * 1000L);
		click(s, "reindex");
		confirm(R.id.dialog_positive_button);
		assertTrue(Screens.waitFor(() -> !service.isActive() && stamp() > first, 5000));
		assertFalse(Screens.index("select name from indexes").contains("gone.txt"));
		assertTrue(Screens.index("select name from indexes").contains("a.txt"));
	}

	@Test
	public void schedulingSetsARepeatingAlarmFromTheHourAndThePeriod() throws Exception {
		IndexingSettings s = Robolectric.buildActivity(IndexingSettings.class).setup().get();
		AlarmManager am = app.getSystemService(AlarmManager.class);
		click(s, "schedule_indexing");
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The alarm goes off: its broadcast reaches the receiver, which keeps the device awake and starts indexing.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ScheduleReceiver.class.getName(), fired.getComponent().getClassName());
		new ScheduleReceiver().onReceive(app, fired);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(IndexingService.ACTION_INDEX_ALL, started.get(started.size() - 1).getAction());
		IndexingService.releaseLock(app);

		click(s, "scheduled_index_period");
		// The list's pick closes the dialog through its window's queue, which Robolectric leaves idle.
		AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(periods).clickOnItem(Arrays.asList(app.getResources().getStringArray(R.array.schedule_periods_values)).indexOf("7"));
		periods.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7 * AlarmManager.INTERVAL_DAY, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		click(s, "schedule_indexing");
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void clearIndexEmptiesTheIndexOnConfirmInBothSettingsScreens() throws Exception {
		List<PreferenceActivity> screens = Arrays.asList(Robolectric.buildActivity(IndexingSettings.class).setup().get(),
				Robolectric.buildActivity(ClearSettings.class).setup().get());
		for (PreferenceActivity s : screens) {
			provider().bulkIndexInsert(new ArrayList<>(Arrays.asList(sdcard + "/a.txt")), 1);
			ContentValues v = new ContentValues();
			v.put("id", sdcard.getPath());
			v.put("version", 1);
			v.put("space", 0);
			provider().insert("indexes_version", v);
			click(s, "clear_index");
			confirm(R.id.dialog_negative_button);
			assertEquals(1, Screens.index("select id from indexes_version").size());
			click(s, "clear_index");
			confirm(R.id.dialog_positive_button);
			assertEquals(0, Screens.index("select name from indexes").size());
			assertEquals(0, Screens.index("select id from indexes_version").size());
		}
	}
}
