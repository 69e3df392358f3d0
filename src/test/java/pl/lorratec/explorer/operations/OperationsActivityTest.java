/*
 * Checks the operations screen and the notifications of a copy running in the background. start
 * writes files into src and dst on the card, points panel 0 at src and panel 1 at dst through
 * preferences, and starts the main screen. copyAll copies all of src into dst; since dst holds
 * files of the same names, the copy stops on a file-exists question that the tests answer with
 * asked and click. operations opens the screen from the menu with the main screen paused, and back
 * tears it down and resumes the main screen. Both tests watch the one Operation instance, and the
 * app singletons are renewed after each test.
 */
package pl.lorratec.explorer.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorratec.explorer.Screens.asked;
import static pl.lorratec.explorer.Screens.click;
import static pl.lorratec.explorer.Screens.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.HorizontalPager;

/** The operations screen: the running operation, its history, and the notifications of one in the background. */
@RunWith(RobolectricTestRunner.class)
public class OperationsActivityTest {

	private File sdcard;
	/**
	 * Shared by the helpers; operations pauses it and back resumes it.
	 */
	private ActivityController<SolidExplorer> main;

	/** Leaves no preferences or operations of this test to tests that start no app. */
	@After
	public void leave() throws Exception {
		Screens.freshSingletons();
	}

	/** The main screen with src in panel 0 and dst in panel 1, each holding the files named. */
	private void start(String[] src, String[] dst) throws Exception {
		sdcard = Screens.sdcard();
		for (String name : src)
			write("src/" + name, "new");
		for (String name : dst)
			write("dst/" + name, "old");
		// The start directories must be stored before the main screen starts; commit writes them
		// synchronously.
		SolidExplorerApplication.getPreferences().edit().putString("default_start_dir_1", sdcard + "/src")
				.putString("default_start_dir_2", sdcard + "/dst").commit();
		main = Screens.main();
	}

	private void write(String path, String text) throws Exception {
		File f = new File(sdcard, path);
		// Creates src or dst on first use.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(sdcard, path).toPath()));
	}

	private void panel(int panel) {
		((HorizontalPager) main.get().findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		// Two seconds of looper time let the pager settle on the panel before the toolbar clicks
		// that follow act on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Copies everything in panel 0 to panel 1. */
	private void copyAll() throws Exception {
		panel(0);
		// Select all, then copy, in panel 0; paste in panel 1 starts the operation.
		click(R.id.toolbar_button_organize);
		click(R.id.select_all);
		click(R.id.toolbar_button_organize);
		click(R.id.copy);
		panel(1);
		click(R.id.toolbar_button_organize);
		click(R.id.paste);
	}

	/** Opens the operations screen from the more menu; the main screen goes to the background. */
	private ActivityController<OperationsActivity> operations() throws Exception {
		click(R.id.toolbar_button_menu);
		click(R.id.operations);
		// The screen is built from the intent the menu started, after pausing the main screen.
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		return Robolectric.buildActivity(OperationsActivity.class, i).setup();
	}

	private static String text(OperationsActivity o, int id) {
		return ((TextView) o.findViewById(id)).getText().toString();
	}

	/** The history entries listed, label and error or "ok", top down. */
	private static List<String> history(ExpandableListView list) {
		// The idle lets the list take history changes just made; each row reads e.g. "Copying
		// files: ok".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			HistoryEntry e = (HistoryEntry) list.getExpandableListAdapter().getGroup(i);
			rows.add(e.getLabel() + ": " + (e.get("Error") == null ? "ok" : e.get("Error")));
		}
		return rows;
	}

	/** Back from the operations screen to the main one. */
	private void back(ActivityController<OperationsActivity> c) {
		// Full teardown, then the main screen is resumed.
		c.pause().stop().destroy();
		main.resume();
	}

	@Test
	public void theScreenShowsTheRunningOperationPausesResumesStopsAndKeepsTheHistory() throws Exception {
		start(new String[] { "1.txt", "2.txt" }, new String[] { "1.txt" });
		copyAll();
		// 1.txt is in both folders, so the copy stops with a question about it.
		asked("1.txt");
		ActivityController<OperationsActivity> c = operations();
		OperationsActivity o = c.get();
		assertEquals(View.VISIBLE, o.findViewById(R.id.operation_info_container).getVisibility());
		assertEquals(View.VISIBLE, o.findViewById(R.id.operation_progress_bar).getVisibility());
		// The three texts read are the label, source and destination of the running copy.
		assertEquals(Arrays.asList("Copying 2 files", sdcard + "/src", sdcard + "/dst"),
				Arrays.asList(text(o, 100), text(o, 101), text(o, 102)));
		click(R.id.operation_button_pause);
		assertEquals("Resume", text(o, R.id.operation_button_pause));
		// back on the main screen the conflict is answered, and the paused copy waits before the next file
		back(c);
		click(R.id.dialog_file_exists_overwrite);
		Operation op = Operation.getInstance();
		// After the answer, the paused work thread waits before the next file, so dst/2.txt is not
		// written yet.
		assertTrue(waitFor(() -> op.currentWork.getState() == Thread.State.WAITING, 5000));
		assertFalse(new File(sdcard, "dst/2.txt").exists());
		c = operations();
		click(R.id.operation_button_pause);
		// Pressing the button again resumes, and the copy runs to its end.
		assertTrue(waitFor(() -> !op.isWorking(), 5000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.operation_empty_info_current).getVisibility());
		// Both files hold "new": 1.txt overwritten, 2.txt copied.
		assertEquals("new new", read("dst/1.txt") + " " + read("dst/2.txt"));
		back(c);
		copyAll();
		// The second copy meets 1.txt again and stops there, to be aborted.
		asked("1.txt");
		o = operations().get();
		click(R.id.operation_button_stop);
		assertEquals("Are you sure you want to abort the current operation?", Screens.text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		assertTrue(waitFor(() -> !op.isWorking(), 5000));
		ExpandableListView list = (ExpandableListView) o.findViewById(R.id.operation_history_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The history lists the newest entry first.
		assertEquals(Arrays.asList("Copying files: Operation aborted by user", "Copying files: ok"), history(list));
		// the details of the newest, then the delete icon of the one below them
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup details = (ViewGroup) list.getChildAt(1);
		assertEquals("Count 2", row(details, 0));
		assertEquals("Source " + sdcard + "/src", row(details, 3));
		assertEquals("Error Operation aborted by user", row(details, 5));
		// Child 2 is the group row below the details, the older entry; its stop view deletes that
		// entry.
		list.getChildAt(2).findViewById(R.id.stop).performClick();
		assertEquals(Arrays.asList("Copying files: Operation aborted by user"), history(list));
	}

	private static String row(ViewGroup details, int i) {
		View row = details.getChildAt(i);
		return ((TextView) row.findViewById(R.id.operation_label)).getText() + " "
				+ ((TextView) row.findViewById(R.id.operation_text)).getText();
	}

	private static Intent intent(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String newFile(Notification n) {
		return ((FileProperties) intent(n).getParcelableExtra("src")).name;
	}

	@Test
	public void inTheBackgroundTheOperationNotifiesAndItsNotificationsOpenTheScreen() throws Exception {
		start(new String[] { "1.txt", "2.txt", "3.txt" }, new String[] { "1.txt", "2.txt", "3.txt" });
		copyAll();
		asked("1.txt");
		// Stopping the main screen puts the running copy in the background, where it posts one
		// notification.
		main.pause().stop();
		ShadowNotificationManager n = shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(waitFor(() -> n.size() == 1, 5000));
		assertEquals("Copying files", n.getAllNotifications().get(0).tickerText);
		assertEquals(OperationsActivity.class.getName(), intent(n.getAllNotifications().get(0)).getComponent().getClassName());
		// back in the app the user keeps both; the next conflict is also notified
		main.restart().resume();
		// Keeping both writes the new 1.txt as 1_copy_1.txt; the copy then stops on 2.txt, and
		// that question is also notified.
		click(R.id.dialog_file_exists_keep_both);
		assertTrue(waitFor(() -> "File exists".equals(n.getAllNotifications().get(0).tickerText), 5000));
		main.pause().stop();
		Notification exists = n.getAllNotifications().get(0);
		assertEquals("2.txt", newFile(exists));
		// The notification's intent opens the screen, which shows the question for 2.txt there.
		ActivityController<OperationsActivity> c = Robolectric.buildActivity(OperationsActivity.class, intent(exists)).setup();
		asked("2.txt");
		assertEquals("A file with this name already exists", Screens.text(R.id.dialog_file_exists_message));
		click(R.id.dialog_file_exists_overwrite);
		// After the overwrite the notification moves on to 3.txt; newIntent delivers it to the
		// screen already open.
		assertTrue(waitFor(() -> newFile(n.getAllNotifications().get(0)).equals("3.txt"), 5000));
		c.pause().newIntent(intent(n.getAllNotifications().get(0))).resume();
		asked("3.txt");
		// held at the third file, the screen shows the bytes of the two copied
		assertEquals("6 B / 9 B", text(c.get(), 103));
		assertEquals(66, ((ProgressBar) c.get().findViewById(R.id.operation_progress_bar)).getProgress());
		// Skipping leaves dst/3.txt as it was.
		click(R.id.dialog_file_exists_skip);
		assertTrue(waitFor(() -> "Copying files completed".equals(n.getAllNotifications().get(0).tickerText), 5000));
		assertEquals(OperationsActivity.class.getName(), intent(n.getAllNotifications().get(0)).getComponent().getClassName());
		// 1_copy_1.txt and 2.txt hold "new", while the skipped 3.txt keeps "old".
		assertEquals("new new old", read("dst/1_copy_1.txt") + " " + read("dst/2.txt") + " " + read("dst/3.txt"));
		// the answered question is not asked again when the screen comes back
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// No file-exists dialog fragment is restored once its question was answered.
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("file_exists_dialog"));
		// after a restart of the app its old notification still asks, and the answer reaches no operation
		Screens.freshSingletons();
		// the screens above cleared the action of the notification's own intent, where a device hands each a copy
		Robolectric.buildActivity(OperationsActivity.class, intent(exists).setAction(OperationsActivity.ACTION_FILE_EXISTS)).setup();
		asked(newFile(exists));
		click(R.id.dialog_file_exists_overwrite);
		// The overwrite answered here reaches no operation, so dst/3.txt keeps "old".
		assertEquals("old", read("dst/3.txt"));
	}
}
