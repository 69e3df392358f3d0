/*
 * Drives the main screen's file operations end to end under Robolectric, against a real folder
 * that Screens.sdcard supplies, and checks both the listed names and the files on disk. The
 * helpers build gestures from raw MotionEvents. press finds a row, scrolling it into view when
 * needed, then touches its label or icon and holds for a given time of looper time: a short hold
 * taps, and a one-second hold opens the context menu. Operations run off the main thread, so done
 * waits until Operation reports no work and then idles the looper. The down field is shared by
 * press, hold and drag, so every event of one gesture carries the same down time.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorratec.explorer.Screens.click;
import static pl.lorratec.explorer.Screens.find;
import static pl.lorratec.explorer.Screens.text;
import static pl.lorratec.explorer.Screens.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.lorratec.explorer.gui.FileOpProgressDialog;
import pl.lorratec.explorer.gui.HorizontalPager;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.util.Utils;

/** File operations from the main screen: new, rename, delete, copy, cut, paste, conflicts, progress, drag and drop. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

	private File sdcard;
	private SolidExplorer a;
	/**
	 * Holds the down time of the gesture in progress. press and hold set it and drag reads it, so
	 * every drag sequence must begin with hold.
	 */
	private long down;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
	}

	/** Leaves no preferences or operations of this test to tests that start no app. */
	@After
	public void leave() throws Exception {
		Screens.freshSingletons();
	}

	private void start() throws Exception {
		a = Screens.main().get();
	}

	/**
	 * Creates the parent folders first, then writes the text, replacing any existing file. The
	 * file is returned so callers can adjust it further, such as its modified time.
	 */
	private File file(String path, String text) throws Exception {
		File f = new File(sdcard, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(sdcard, path).toPath()));
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AbsListView list(int panel) {
		return (AbsListView) a.listViews[panel];
	}

	/**
	 * Looks the name up in the panel's listing and fails with the whole listing if it is absent. A
	 * row past the last visible one is scrolled to with setSelection, and the looper is idled 100
	 * ms so the list lays it out. The child index is then the position minus the first visible
	 * position. Only rows below the visible range are scrolled to.
	 */
	private View row(int panel, String name) {
		int pos = Screens.listing(a, panel).indexOf(name);
		assertTrue(name + " in " + Screens.listing(a, panel), pos >= 0);
		if (pos > list(panel).getLastVisiblePosition()) {
			list(panel).setSelection(pos);
			idle(100);
		}
		return list(panel).getChildAt(pos - list(panel).getFirstVisiblePosition());
	}

	/** Presses the row's name (a tap, or a long press opening its context menu) or its icon (checking the row). */
	private void press(int panel, String name, boolean icon, long millis) {
		View r = row(panel, name), v = r.findViewById(icon ? R.id.icon : R.id.label);
		int[] at = new int[2], l = new int[2];
		v.getLocationInWindow(at);
		list(panel).getLocationInWindow(l);
		// x is 5 px inside the left edge of the label or icon, in list coordinates, and y is the
		// row's vertical middle.
		float x = at[0] - l[0] + 5, y = r.getTop() + r.getHeight() / 2;
		down = SystemClock.uptimeMillis();
		list(panel).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The time idled between down and up decides the gesture: callers use 10 ms for a tap and
		// 1000 ms for a long press.
		idle(millis);
		list(panel).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The 200 ms after the release lets the tap or menu the gesture posted appear.
		idle(200);
	}

	private void menu(int panel, String name, int item) throws Exception {
		press(panel, name, false, 1000);
		click(item);
	}

	private void panel(int panel) {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		// Two seconds lets the pager's snap finish before currentView is checked.
		idle(2000);
		assertEquals(panel, a.currentView);
	}

	private void open(int panel, String name) throws Exception {
		press(panel, name, false, 10);
		Explorer e = ((SolidExplorerApplication) a.getApplication()).explorer[panel];
		// Opening happens asynchronously, so this polls for up to 3 s until the panel's explorer
		// reports a current directory that ends in the name.
		assertTrue(name, waitFor(() -> e.getCurrentDir().endsWith("/" + name), 3000));
	}

	private void paste() throws Exception {
		click(R.id.toolbar_button_organize);
		click(R.id.paste);
	}

	private void enter(String text) throws Exception {
		((EditText) find(R.id.dialog_input)).setText(text);
		click(R.id.dialog_positive_button);
	}

	private void done() throws Exception {
		// Polls for up to 5 s until the shared Operation stops working, then idles 100 ms so that
		// dialogs and list refreshes it posted to the main thread are shown.
		assertTrue(waitFor(() -> !Operation.getInstance().isWorking(), 5000));
		idle(100);
	}

	@Test
	public void newFolderAndFileComeFromTheNewMenuAndExistingOrBlankNamesAreRefused() throws Exception {
		start();
		click(R.id.toolbar_button_new);
		click(R.id.new_folder_button);
		enter("docs");
		click(R.id.toolbar_button_new);
		click(R.id.new_file_button);
		enter("a.txt");
		assertTrue(new File(sdcard, "docs").isDirectory() && new File(sdcard, "a.txt").isFile());
		assertEquals(Arrays.asList("docs", "a.txt"), Screens.listing(a, 0));
		click(R.id.toolbar_button_new);
		click(R.id.new_folder_button);
		enter("a.txt");
		assertEquals("A file named a.txt already exists", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		// A blank name is refused with a message that names the current folder, sdcard.
		enter("");
		assertEquals("A file named sdcard already exists", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		click(R.id.dialog_negative_button);
		// The listing shows the folder before the file, while this disk check sorts the names
		// alphabetically, so the two orders differ.
		assertEquals(Arrays.asList("a.txt", "docs"), Arrays.asList(sdcard.list()).stream().sorted().toList());
	}

	@Test
	public void renameFromTheContextMenuRefusesBlankAndExistingNames() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		start();
		menu(0, "a.txt", R.id.context_menu_rename);
		// The rename dialog opens filled in with the current name.
		assertEquals("a.txt", text(R.id.dialog_input));
		enter("");
		assertEquals("Input was left blank", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		enter("b.txt");
		assertEquals("A file named b.txt already exists", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		menu(0, "a.txt", R.id.context_menu_rename);
		enter("c.txt");
		// The rename finishes asynchronously. The content check shows that a.txt's data moved to
		// the new name.
		assertTrue(waitFor(() -> Screens.listing(a, 0).equals(Arrays.asList("b.txt", "c.txt")), 3000));
		assertEquals("a", read("c.txt"));
	}

	@Test
	public void deleteAsksFirstThenRemovesAnItemOrTheSelection() throws Exception {
		// d/e.txt makes d a folder that holds one file, so the first delete removes a folder that
		// is not empty.
		for (String name : new String[] { "d/e.txt", "b.txt", "c.txt", "f.txt" })
			file(name, name);
		start();
		menu(0, "d", R.id.context_menu_delete);
		assertEquals("Are you sure you want to delete d?", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		done();
		// The progress dialog must have been shown at some point during the delete, even if it has
		// closed since.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof FileOpProgressDialog));
		// Pressing the icons checks the two rows instead of opening them, so the delete from the
		// organize menu acts on both.
		press(0, "b.txt", true, 10);
		press(0, "c.txt", true, 10);
		click(R.id.toolbar_button_organize);
		click(R.id.delete);
		assertEquals("Are you sure you want to delete 2 items?", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		done();
		assertEquals(Arrays.asList("f.txt"), Screens.listing(a, 0));
		assertArrayEquals(new String[] { "f.txt" }, sdcard.list());
	}

	@Test
	public void storageRootsAndCopiesIntoTheFolderItselfAreRefused() throws Exception {
		file("a/sub/x.txt", "x");
		// Panel 1 starts at sdcard's parent, so the storage root itself appears there as a row
		// named sdcard.
		SolidExplorerApplication.getPreferences().edit().putString("default_start_dir_2", sdcard.getParent()).commit();
		start();
		panel(1);
		press(1, "sdcard", false, 1000);
		assertEquals("sdcard", text(R.id.context_menu_title));
		// The root's context menu offers no delete. Deleting through the selection is then refused
		// only once the operation has run, and the tree stays in place.
		assertNull(find(R.id.context_menu_delete));
		ShadowDialog.getLatestDialog().onBackPressed();
		press(1, "sdcard", true, 10);
		click(R.id.toolbar_button_organize);
		click(R.id.delete);
		click(R.id.dialog_positive_button);
		done();
		assertEquals("You can't delete this item", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		assertTrue(new File(sdcard, "a/sub/x.txt").exists());
		panel(0);
		// a is copied, then pasted into its own subfolder a/sub. The paste is refused, and a/sub
		// keeps only x.txt.
		menu(0, "a", R.id.context_menu_copy);
		open(0, "a");
		open(0, "sub");
		paste();
		done();
		assertTrue(text(R.id.dialog_message).startsWith("Can't copy a directory to its own subdirectory!"));
		assertArrayEquals(new String[] { "x.txt" }, new File(sdcard, "a/sub").list());
	}

	@Test
	public void copyAndCutPasteInTheOtherPanelTakeFoldersWithTheirContents() throws Exception {
		file("a/x.txt", "x");
		file("a/sub/y.txt", "y");
		file("t.txt", "t");
		new File(sdcard, "ab").mkdir();
		start();
		menu(0, "a", R.id.context_menu_copy);
		// The cut replaces the copy on the clipboard, so the first paste moves only t.txt, and a
		// stays in panel 0.
		menu(0, "t.txt", R.id.context_menu_cut);
		panel(1);
		open(1, "ab");
		paste();
		done();
		assertEquals(Arrays.asList("t.txt"), Screens.listing(a, 1));
		panel(0);
		menu(0, "a", R.id.context_menu_copy);
		panel(1);
		paste();
		done();
		// The second paste copies a, with its subfolder, into ab, and the source keeps its files.
		assertEquals(Arrays.asList("t.txt", "a"), Screens.listing(a, 1));
		assertEquals("y", read("ab/a/sub/y.txt"));
		assertEquals("x", read("a/x.txt"));
		assertEquals(Arrays.asList("a", "ab"), Screens.listing(a, 0));
	}

	@Test
	public void movingALinkTheAppCannotReadGoesThroughTheRootShell() throws Exception {
		new File(sdcard, "ab").mkdir();
		// The link points at a path that does not exist, so reading through it fails. Moving it
		// must still leave a symbolic link in ab and remove it from the source.
		Files.createSymbolicLink(new File(sdcard, "link").toPath(), new File("/nonexistent/x").toPath());
		start();
		menu(0, "link", R.id.context_menu_cut);
		panel(1);
		open(1, "ab");
		paste();
		done();
		assertEquals(Arrays.asList("link"), Screens.listing(a, 1));
		assertTrue(Files.isSymbolicLink(new File(sdcard, "ab/link").toPath()));
		assertEquals(Arrays.asList("ab"), Screens.listing(a, 0));
	}

	@Test
	public void conflictsAskToOverwriteKeepBothOrSkipAndRememberTheChoice() throws Exception {
		for (String name : new String[] { "A.JPG.JPG", "b.txt", "c.txt", "d.txt" }) {
			file("src/" + name, "new");
			// All four names exist in both src and dst, and every dst copy gets the same fixed
			// modified time, so a replaced file can be told apart by its date.
			file("dst/" + name, "old").setLastModified(1000000000000L);
		}
		SolidExplorerApplication.getPreferences().edit().putString("default_start_dir_1", sdcard + "/src")
				.putString("default_start_dir_2", sdcard + "/dst").commit();
		start();
		click(R.id.toolbar_button_organize);
		click(R.id.select_all);
		click(R.id.toolbar_button_organize);
		click(R.id.copy);
		panel(1);
		paste();
		// The conflicts are answered in turn: keep both for the first, skip for the second, and
		// overwrite with remember checked for the third. The remembered choice then applies to
		// d.txt without a question.
		Screens.asked("A.JPG.JPG");
		click(R.id.dialog_file_exists_keep_both);
		Screens.asked("b.txt");
		click(R.id.dialog_file_exists_skip);
		Screens.asked("c.txt");
		click(R.id.dialog_file_exists_remember_checkbox);
		click(R.id.dialog_file_exists_overwrite);
		done();
		// Keep both inserts _copy_1 before the last extension only, so A.JPG.JPG becomes
		// A.JPG_copy_1.JPG.
		assertEquals("new", read("dst/A.JPG_copy_1.JPG"));
		// old old new new: the kept and skipped originals are untouched, while c.txt and d.txt
		// were overwritten.
		assertEquals("old old new new", read("dst/A.JPG.JPG") + " " + read("dst/b.txt") + " " + read("dst/c.txt") + " "
				+ read("dst/d.txt"));
		assertEquals(Arrays.asList("A.JPG.JPG", "b.txt", "c.txt", "d.txt", "A.JPG_copy_1.JPG"), Screens.listing(a, 1));
		// the last row replaced shows the new file's date once the list is drawn again
		press(1, "d.txt", true, 10);
		// The row's date must match the file's new modified time, formatted as the list formats
		// it.
		assertEquals(Utils.getFormattedDate(new File(sdcard, "dst/d.txt").lastModified()),
				((TextView) row(1, "d.txt").findViewById(R.id.date_list_item)).getText().toString());
	}

	/** Lets the copy waiting on the pipe read its data. */
	private void feed(String pipe) throws Exception {
		// Opening a pipe for writing blocks until a reader has it open. Here the copy is already
		// waiting on it, so the write goes through, and closing the stream ends the copy's input.
		try (FileOutputStream out = new FileOutputStream(new File(sdcard, pipe))) {
			out.write("data".getBytes());
		}
	}

	/** Copies the checked rows and the pipe named into panel 1, where the copy waits for data with the view shown. */
	private void copyPipe(String pipe, int shown) throws Exception {
		// Adds the pipe to whatever rows are already checked in panel 0, copies them, and pastes
		// into panel 1's current folder. It returns once the given view appears, and fails after 5
		// s if it never does.
		panel(0);
		press(0, pipe, true, 10);
		click(R.id.toolbar_button_organize);
		click(R.id.copy);
		panel(1);
		paste();
		assertTrue(waitFor(() -> find(shown) != null, 5000));
	}

	@Test
	public void theProgressDialogCancelsAfterConfirmAndMinimizesToANotification() throws Exception {
		new File(sdcard, "dst").mkdir();
		file("a.txt", "abc");
		// Screens.run makes two named pipes. Reading either one waits until feed writes it, which
		// keeps the copy running mid-operation.
		Screens.run("mkfifo", sdcard + "/p1", sdcard + "/p2");
		SolidExplorerApplication.getPreferences().edit().putString("default_start_dir_2", sdcard + "/dst").commit();
		start();
		// a.txt is copied, then the copy waits for the pipe's data
		press(0, "a.txt", true, 10);
		copyPipe("p1", R.id.transfer_progress);
		// Two files are counted, a.txt and p1. The pipe adds no bytes to the total, so the
		// progress reads 3 B of 3 B while the copy waits on p1.
		assertEquals("Copying 2 files: 3 B / 3 B", text(R.id.dialog_title) + ": " + text(R.id.transfer_progress));
		click(R.id.dialog_negative_button);
		assertEquals("Are you sure you want to abort the current operation?", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		// The abort stays pending while the copy is blocked on p1. The cancel button stays
		// disabled until the fed data lets the operation stop.
		assertEquals("Pending cancel request...", text(R.id.file_op_start_prepare_text));
		assertFalse(find(R.id.dialog_negative_button).isEnabled());
		feed("p1");
		done();
		assertEquals("Operation aborted by user", text(R.id.dialog_message));
		click(R.id.dialog_positive_button);
		// This time the operation is caught while it is still preparing. The positive button there
		// closes the dialog, and the copy goes on under a notification.
		copyPipe("p2", R.id.file_op_start_prepare);
		click(R.id.dialog_positive_button);
		assertNull(find(R.id.file_op_start_prepare));
		ShadowNotificationManager n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		// The ticker text must change from Copying files to Copying files completed once p2 is
		// fed, and dst/p2 must then hold the fed data.
		assertTrue(waitFor(() -> n.size() == 1 && "Copying files".equals(n.getAllNotifications().get(0).tickerText), 5000));
		feed("p2");
		assertTrue(waitFor(() -> "Copying files completed".equals(n.getAllNotifications().get(0).tickerText), 5000));
		assertEquals("data", read("dst/p2"));
	}

	/** A touch on panel 0's list at window point (x, y), as the window hands it down and then recycles it. */
	private void drag(int action, float[] p) {
		int[] l = new int[2];
		list(0).getLocationInWindow(l);
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		// p is in window coordinates. Offsetting it by the list's window position turns it into
		// list coordinates, as a window dispatch would.
		e.offsetLocation(-l[0], -l[1]);
		list(0).dispatchTouchEvent(e);
		e.recycle();
	}

	/** The middle of the row's icon in the window. */
	private float[] icon(String name) {
		View icon = row(0, name).findViewById(R.id.icon);
		int[] l = new int[2];
		icon.getLocationInWindow(l);
		// Adds integer halves of the icon's size to the icon's window position.
		return new float[] { l[0] + icon.getWidth() / 2, l[1] + icon.getHeight() / 2 };
	}

	/** Holds the icon, trembling a pixel, until the drag starts: the dragged icon starts under the first touch. */
	private void hold(float[] p) {
		down = SystemClock.uptimeMillis();
		drag(MotionEvent.ACTION_DOWN, p);
		// A one-pixel move keeps the gesture alive without leaving the spot. The 700 ms of looper
		// time that follows lets the hold start the drag.
		drag(MotionEvent.ACTION_MOVE, new float[] { p[0] + 1, p[1] });
		idle(700);
		// The drag view is centred horizontally on the first touch: its left margin is the touch x
		// minus half its width. For example, x 100 with a 60 px view gives a margin of 70.
		assertEquals((int) p[0] - a.dragView.getWidth() / 2, ((RelativeLayout.LayoutParams) a.dragView.getLayoutParams()).leftMargin);
	}

	@Test
	public void holdingAGridIconStartsTheDrag() throws Exception {
		new File(sdcard, "a").mkdir();
		SolidExplorerApplication.getPreferences().edit().putInt("view_mode_1", 2).commit();
		start();
		// The same hold must start a drag on a grid cell as it does on a list row.
		hold(icon("a"));
	}

	@Test
	public void draggingARowIconCopiesOrMovesAsTheDropPreferencesSay() throws Exception {
		file("a/x.txt", "x");
		file("t.txt", "t");
		new File(sdcard, "ab").mkdir();
		start();
		panel(1);
		open(1, "ab");
		panel(0);
		// to the other panel: moved (drop_to_second_panel_action "move")
		float[] p = icon("a");
		hold(p);
		// Moves right in 20 px steps until the touch is past the list's width. Reaching the edge
		// makes the pager flip to panel 1 within the two-second idle.
		for (; p[0] < list(0).getWidth(); p[0] += 20)
			drag(MotionEvent.ACTION_MOVE, p);
		idle(2000);
		assertEquals(1, a.currentView);
		// The drop lands on panel 1, which is open at ab, so a is moved: it appears in ab with its
		// file and leaves panel 0.
		drag(MotionEvent.ACTION_UP, p);
		assertTrue(waitFor(() -> new File(sdcard, "ab/a/x.txt").exists(), 5000));
		done();
		assertEquals(Arrays.asList("a"), Screens.listing(a, 1));
		assertEquals(Arrays.asList("ab", "t.txt"), Screens.listing(a, 0));
		// onto a folder in the same panel, held there until it opens: copied (drop_in_panel_action "copy")
		SolidExplorerApplication.getPreferences().edit().putString("drop_in_panel_action", "copy").commit();
		panel(0);
		float[] folder = icon("ab");
		// While a drag hovers over ab, its row icon changes to folder_open, and that change shows
		// the drop target is armed.
		ImageView icon = (ImageView) row(0, "ab").findViewById(R.id.icon);
		hold(icon("t.txt"));
		// Each poll sends another move over ab until its icon shows folder_open, and fails after 3
		// s if it never does.
		assertTrue(waitFor(() -> {
			drag(MotionEvent.ACTION_MOVE, folder);
			return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.folder_open;
		}, 3000));
		drag(MotionEvent.ACTION_UP, folder);
		assertTrue(waitFor(() -> new File(sdcard, "ab/t.txt").exists(), 5000));
		done();
		// The copy keeps t.txt in panel 0 and adds it to ab, which panel 1 shows.
		assertEquals(Arrays.asList("ab", "t.txt"), Screens.listing(a, 0));
		assertEquals(Arrays.asList("a", "t.txt"), Screens.listing(a, 1));
	}
}
