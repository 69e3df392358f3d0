/*
 * Runs the Dropbox explorer end to end against a folder that serves as the account's storage. Each
 * test seeds files under root, opens the account, acts through the Screens helpers, and compares
 * both listings and disk. The upload tests feed the copy through a FIFO so they control how many
 * bytes it has. In between they pause, resume or stop it, and they find the copy thread by its
 * class name to see when it is parked.
 */
package pl.lorratec.explorer.DropboxExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dropbox.client2.DropboxAPI;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.OperationsActivity;

/** Dropbox jobs on the stand-in, whose storage is the folder DropboxAPI.ROOT (dropbox.root). */
@RunWith(RobolectricTestRunner.class)
public class DropboxExplorerTest {

	private File sd, root = DropboxAPI.ROOT;
	private SolidExplorer a;

	@Before
	public void storage() throws Exception {
		sd = Screens.sdcard();
		root.mkdirs();
		// Clears what an earlier test left, folders included.
		for (File f : root.listFiles())
			Screens.run("rm", "-rf", f.getPath());
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes()).toFile();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Starts the app and opens the account in the first panel, as a tap on its cloud bookmark does. */
	private void open(String... names) throws Exception {
		a = Screens.start();
		Screens.pick(a, new Intent().putExtra("request", SolidExplorer.PICK_DROPBOX_BOOKMARK).putExtra("tokenKey", "local").putExtra("tokenSecret", "local"));
		expect(0, names);
	}

	/** Waits until no file operation runs (the app refuses a second one) and the panel lists these names, in any order. */
	private void expect(int panel, String... names) throws Exception {
		TreeSet<String> want = new TreeSet<String>(Arrays.asList(names));
		// The wait's result is ignored; the assert below repeats the comparison so that a timeout
		// reports both sets.
		Screens.waitFor(() -> !Operation.getInstance().isWorking() && Screens.listing(a, panel) != null
				&& want.equals(new TreeSet<String>(Screens.listing(a, panel))), 5000);
		assertEquals(want, new TreeSet<String>(Screens.listing(a, panel)));
	}

	/**
	 * Texts of panel 0's crumbs in order, the first being the account.
	 */
	private List<String> crumbs() {
		List<String> names = new ArrayList<String>();
		for (View v : Screens.crumbs(a, 0))
			names.add(((TextView) v).getText().toString());
		return names;
	}

	@Test
	public void browsingUpAndTheAccountCrumbOfThePathBar() throws Exception {
		write(new File(root, "a/b/c.txt"), "c");
		write(new File(root, "a/.hidden"), "h");
		open("a");
		Screens.tap(a, "a");
		expect(0, "b");
		Screens.tap(a, "b");
		expect(0, "c.txt");
		// The first crumb names the account and the rest follow the folder path.
		assertEquals(Arrays.asList("Dropbox", "a", "b"), crumbs());
		a.onBackPressed();
		expect(0, "b");
		// Crumb 0 goes straight to the account root from two levels down.
		Screens.crumbs(a, 0).get(0).performClick();
		expect(0, "a");
	}

	/** Copies (or cuts) the named row of the current panel and pastes it into the current folder of the panel given. */
	private void paste(String name, int how, int panel) throws Exception {
		Screens.waitFor(() -> !Operation.getInstance().isWorking(), 5000);
		Screens.menu(a, name, how);
		Screens.show(a, panel);
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
	}

	@Test
	public void copyingFilesToAndFromLocalStorage() throws Exception {
		write(new File(sd, "up.txt"), "up");
		write(new File(root, "down.txt"), "down");
		open("down.txt");
		// Panel 1 shows local storage, where up.txt was written.
		expect(1, "up.txt");
		Screens.show(a, 1);
		paste("up.txt", R.id.context_menu_copy, 0);
		expect(0, "down.txt", "up.txt");
		assertEquals("up", read(new File(root, "up.txt")));
		// Copies the other way, from the account into local storage on panel 1.
		paste("down.txt", R.id.context_menu_copy, 1);
		expect(1, "up.txt", "down.txt");
		assertEquals("down", read(new File(sd, "down.txt")));
	}

	@Test
	public void copyMoveRenameAndDeleteInsideTheAccount() throws Exception {
		new File(root, "d").mkdir();
		write(new File(root, "f.txt"), "f");
		write(new File(root, "h.txt"), "h");
		open("d", "f.txt", "h.txt");
		Screens.menu(a, "f.txt", R.id.context_menu_copy);
		Screens.tap(a, "d");
		// The copied file stays on the clipboard while the tap opens d, so the paste goes inside
		// it.
		expect(0);
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
		expect(0, "f.txt");
		a.onBackPressed();
		expect(0, "d", "f.txt", "h.txt");
		Screens.menu(a, "h.txt", R.id.context_menu_cut);
		Screens.tap(a, "d");
		expect(0, "f.txt");
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
		expect(0, "f.txt", "h.txt");
		// Checked on disk too: d now holds both the copy and the moved file.
		assertEquals(new TreeSet<String>(Arrays.asList("f.txt", "h.txt")), new TreeSet<String>(Arrays.asList(new File(root, "d").list())));
		a.onBackPressed();
		expect(0, "d", "f.txt");
		Screens.menu(a, "f.txt", R.id.context_menu_rename);
		Screens.input("g.txt");
		expect(0, "d", "g.txt");
		assertEquals("f", read(new File(root, "g.txt")));
		Screens.menu(a, "d", R.id.context_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		expect(0, "g.txt");
		// Deleting d took its contents with it, leaving only g.txt in root.
		assertEquals(Arrays.asList("g.txt"), Arrays.asList(root.list()));
	}

	@Test
	public void newFolderNewFileAndOpeningAFile() throws Exception {
		write(new File(root, "a.txt"), "hello");
		open("a.txt");
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_folder_button);
		Screens.input("n");
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_file_button);
		Screens.input("e.txt");
		expect(0, "a.txt", "n", "e.txt");
		assertTrue(new File(root, "n").isDirectory());
		// A new file is created empty, with length 0.
		assertEquals(0, new File(root, "e.txt").length());
		Screens.tap(a, "a.txt");
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("hello", read(new File(i.getData().getPath())));
	}

	private static String message() {
		TextView t = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		// Gives null when the latest dialog has no message view, so callers can poll it before the
		// abort dialog shows.
		return t == null ? null : t.getText().toString();
	}

	private static Thread copying() {
		// Picks any live thread whose class name ends in $CopyThread, or null when none is
		// running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$CopyThread")).findFirst().orElse(null);
	}

	/** The source is a pipe, so the test hands the upload its bytes in steps. */
	@Test
	public void anUploadShowsItsProgressPausesAndResumesAndIsAborted() throws Exception {
		File pipe = new File(sd, "pipe.bin"), up = new File(root, "pipe.bin");
		Screens.run("mkfifo", pipe.getPath());
		open();
		Screens.show(a, 1);
		paste("pipe.bin", R.id.context_menu_copy, 0);
		ActivityController<OperationsActivity> screen = Robolectric.buildActivity(OperationsActivity.class).setup();
		OperationsActivity ops = screen.get();
		FileOutputStream source = new FileOutputStream(pipe);
		// Zeros are enough because only the length is checked; the upload's target grows to 1000
		// bytes.
		source.write(new byte[1000]);
		assertTrue(Screens.waitFor(() -> up.length() == 1000, 5000));
		TextView speed = (TextView) ops.findViewById(104); // the operations screen's Speed
		assertTrue(Screens.waitFor(() -> speed.getText().toString().startsWith("1000"), 5000));
		ops.findViewById(R.id.operation_button_pause).performClick();
		source.write(new byte[500]);
		// WAITING means the copy thread is parked on the pause, so the 500 new bytes stay in the
		// pipe and the length checked next shows that nothing more was written.
		assertTrue(Screens.waitFor(() -> copying().getState() == Thread.State.WAITING, 5000));
		assertEquals(1000, up.length());
		ops.findViewById(R.id.operation_button_pause).performClick();
		// Resuming lets the 500 bytes waiting in the pipe through, for 1500 in all.
		assertTrue(Screens.waitFor(() -> up.length() == 1500, 5000));
		ops.findViewById(R.id.operation_button_stop).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		// More bytes and the close let a copy that is blocked reading the pipe return and see the
		// stop.
		source.write(new byte[500]);
		source.close();
		assertTrue(Screens.waitFor(() -> "Operation aborted by user".equals(message()), 5000));
		// An aborted upload leaves no partial file in the account.
		assertFalse(up.exists());
		screen.destroy(); // the Operation keeps its listeners for the whole run
	}

	@Test
	public void stoppingAPausedUploadAbortsIt() throws Exception {
		File pipe = new File(sd, "p.bin");
		Screens.run("mkfifo", pipe.getPath());
		open();
		Screens.show(a, 1);
		paste("p.bin", R.id.context_menu_copy, 0);
		ActivityController<OperationsActivity> screen = Robolectric.buildActivity(OperationsActivity.class).setup();
		FileOutputStream source = new FileOutputStream(pipe);
		// Pause is pressed before any byte is written, so the copy parks on the pause after
		// reading the first 500.
		screen.get().findViewById(R.id.operation_button_pause).performClick();
		source.write(new byte[500]);
		assertTrue(Screens.waitFor(() -> copying().getState() == Thread.State.WAITING, 5000));
		screen.get().findViewById(R.id.operation_button_stop).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		source.close();
		// A stop while paused still ends the run with the abort message and leaves no file.
		assertTrue(Screens.waitFor(() -> "Operation aborted by user".equals(message()), 5000));
		assertFalse(new File(root, "p.bin").exists());
		screen.destroy();
	}
}
