/*
 * Robolectric tests that drive IndexingService through the intents, screen broadcasts, scheduled
 * alarms and IndexActivity dialog that reach it, and check the outcome by querying the index
 * tables through Screens.index. Every test begins from start(), which leaves a.txt in the sdcard
 * folder, and builds the service with service(), which also registers its binder so later
 * bindService calls for that component reach the same instance. Indexing runs on IndexerThread
 * threads, so end states are polled with Screens.waitFor for up to 5000 ms instead of asserted at
 * once. The main looper is idled by hand so broadcasts and posted work run before each check.
 */
package pl.lorratec.explorer.search.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

@RunWith(RobolectricTestRunner.class)
public class IndexingServiceTest {

	private File sdcard;
	private Application app;

	@Before
	public void start() throws Exception {
		sdcard = Screens.sdcard();
		Screens.newProcess();
		// a.txt is the file that indexed() looks for, so every test has at least one file to
		// index.
		new File(sdcard, "a.txt").createNewFile();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the service and delivers one start command with flags 0 and startId 1. It then hands
	 * the service's binder to the shadow application, so that a later bindService for this
	 * component connects to this instance instead of building another.
	 */
	private IndexingService service(Intent intent) {
		IndexingService service = Robolectric.buildService(IndexingService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndexingService.class), service.onBind(null));
		return service;
	}

	private void screen(boolean on) {
		// The PowerManager state is set before the broadcast, so a receiver that asks whether the
		// screen is on gets the same answer the broadcast implies.
		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		// Runs the queued broadcast delivery now, so the service has reacted before the caller's
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40);
	}

	/**
	 * True once a row named a.txt exists in the indexes table.
	 */
	private static boolean indexed() {
		return Screens.index("select name from indexes").contains("a.txt");
	}

	private static List<Thread> indexers() {
		List<Thread> indexers = new ArrayList<>();
		// A snapshot of every live IndexerThread in the JVM, used to compare the threads before
		// and after an event.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof IndexerThread && t.isAlive())
				indexers.add(t);
		return indexers;
	}

	@Test
	public void theMainScreenStartsTheListeningServiceWhichIndexesAMountedDeviceOnceTheScreenIsOff() throws Exception {
		ActivityController<SolidExplorer> main = Robolectric.buildActivity(SolidExplorer.class).setup();
		// Read before the activity is destroyed: it is the listening start that the main screen
		// issued.
		Intent listen = shadowOf(app).getNextStartedService();
		main.pause().stop().destroy();
		assertEquals(IndexingService.ACTION_LISTEN_TO_MOUNT, listen.getAction());
		IndexingService service = service(listen);
		screen(true);
		List<Thread> running = indexers();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdcard)));
		shadowOf(Looper.getMainLooper()).idle();
		// The device was known: its indexer stays, none is added.
		assertTrue(running.containsAll(indexers()));
		assertTrue(Screens.index("select name from indexes").isEmpty());
		// Turning the screen off is what lets indexing run; the wait passes only once a.txt is
		// stored and the service is no longer active.
		screen(false);
		assertTrue(Screens.waitFor(() -> indexed() && !service.isActive(), 5000));
	}

	@Test
	public void aScheduledRunAsksWhileTheScreenIsOnAndItsNotificationStartsIt() throws Exception {
		screen(true);
		// The alarm set in the indexing settings goes off: its receiver keeps the device awake and starts the service.
		new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// getAllStartedServices keeps every start made so far, so the last entry is the one the
		// receiver just made.
		Intent index = started.get(started.size() - 1);
		assertEquals(IndexingService.ACTION_INDEX_ALL, index.getAction());
		IndexingService service = service(index);
		// tickerText is a CharSequence, so it is turned into a String before comparing; a missing
		// ticker would compare as "null".
		assertEquals("Sheduled indexing", String.valueOf(notification().tickerText));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		IndexActivity dialog = Robolectric.buildActivity(IndexActivity.class,
				shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
		assertEquals(dialog.getString(R.string.Start), ((TextView) dialog.findViewById(R.id.dialog_positive_button)).getText());
		dialog.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(dialog.isFinishing());
		// The run must also release the wake lock that the receiver took.
		assertTrue(Screens.waitFor(() -> indexed() && !service.isActive() && !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
	}

	/**
	 * Fires the schedule receiver and returns the start intent it issued, taken as the last
	 * started service.
	 */
	private Intent scheduled() {
		new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
		List<Intent> started = shadowOf(app).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	@Test
	public void aScheduledRunWithNoStorageDeviceLetsTheDeviceSleep() throws Exception {
		// External storage that is no mount point: no storage device is found.
		File plain = new File(sdcard, "plain");
		plain.mkdir();
		ShadowEnvironment.setExternalStorageDirectory(plain.toPath());
		// With no device found, the service must release the wake lock the receiver took instead
		// of keeping the device awake.
		service(scheduled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The storage device query fails.
		ReflectionHelpers.setStaticField(StorageInfoManager.class, "instance", new StorageInfoManager() {
			@Override
			public List<DeviceInfo> getStorageDevices() throws IOException {
				throw new IOException("no mount table");
			}
		});
		service(scheduled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aSecondReindexAfterTheFirstEndedIndexesAgain() throws Exception {
		Intent force = new Intent(app, IndexingService.class).setAction(IndexingService.ACTION_INDEX_ALL_FORCE);
		IndexingService service = service(force);
		assertTrue(Screens.waitFor(() -> indexed() && !service.isActive(), 5000));
		new File(sdcard, "b.txt").createNewFile();
		// Delivered straight to the same instance with startId 2, because service() would build a
		// new one; b.txt appears only if this second pass runs after the first has ended.
		service.onStartCommand(force, 0, 2);
		assertTrue(Screens.waitFor(() -> Screens.index("select name from indexes").contains("b.txt"), 5000));
	}

	@Test
	public void theIndexDialogPausesResumesAndCancelsAfterConfirming() throws Exception {
		// Started only to listen; the dialog below reaches this instance through the binder that
		// service() registered.
		IndexingService service = service(new Intent(app, IndexingService.class).setAction(IndexingService.ACTION_LISTEN_TO_MOUNT));
		Intent started = new Intent(app, IndexActivity.class).setAction(IndexActivity.ACTION_INDEX_STARTED);
		IndexActivity dialog = Robolectric.buildActivity(IndexActivity.class, started).setup().get();
		dialog.findViewById(R.id.dialog_negative_button).performClick();
		// The negative button opens a confirmation dialog; declining it there must leave the index
		// dialog open.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick();
		assertFalse(dialog.isFinishing());
		TextView pause = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		assertEquals(dialog.getString(R.string.Pause), pause.getText());
		pause.performClick();
		// One button switches between Pause and Resume, and its label follows the service's paused
		// state.
		assertTrue(service.isPaused());
		assertEquals(dialog.getString(R.string.Resume), pause.getText());
		pause.performClick();
		assertFalse(service.isPaused());
		// Resuming indexes the device; the dialog closes when it is done.
		assertTrue(Screens.waitFor(() -> indexed() && !service.isActive() && dialog.isFinishing(), 5000));

		IndexActivity again = Robolectric.buildActivity(IndexActivity.class, started).setup().get();
		again.findViewById(R.id.dialog_negative_button).performClick();
		// This time the cancel is confirmed, which closes the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(again.isFinishing());
		// Advances the paused main looper by 500 ms, running what is posted for that span, before
		// the notification is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Indexing aborted", String.valueOf(notification().tickerText));
	}

	@Test
	public void anInterruptedPassStoresWhatItWalkedButNoVersionRow() throws Exception {
		new File(sdcard, "b.txt").createNewFile();
		// A one-element array, because the listener is built inside the constructor call and
		// cannot yet read a variable that holds the thread.
		final IndexerThread[] indexer = new IndexerThread[1];
		indexer[0] = new IndexerThread(sdcard, Thread.NORM_PRIORITY, new IndexerThread.IndexingListener() {
			public void indexingStarted(IndexerThread it) {
			}

			public void currentFile(File file) {
				// Interrupts the thread on the first file it reports.
				indexer[0].interrupt();
			}

			public void indexingFinished(IndexerThread it) {
			}
		});
		indexer[0].start();
		// After the interrupt the thread is expected to wait; forceResume then lets it go on to
		// the end.
		assertTrue(Screens.waitFor(() -> indexer[0].getState() == Thread.State.WAITING, 5000));
		indexer[0].forceResume();
		indexer[0].join(5000);
		// Two rows, a.txt from start() and b.txt, show the walk went on after the interrupt; the
		// empty indexes_version shows the pass was still not recorded as complete.
		assertEquals(2, Screens.index("select name from indexes").size());
		assertTrue(Screens.index("select id from indexes_version").isEmpty());
	}
}
