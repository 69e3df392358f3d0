/*
 * Runs the Box explorer end to end against a folder that serves as the account's storage. Each
 * test seeds files under root, opens the account with open, drives the screens through the Screens
 * helpers, and checks both the listed names and the files on disk. expect and paste wait for the
 * single file operation to finish, so each step starts only after the previous one ends. Setup
 * empties root and the static tree map, so a test sees neither the files nor the cached folders of
 * an earlier one.
 */
package pl.lorratec.explorer.BoxExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.box.androidlib.BoxSynchronous;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.OperationsActivity;

/**
 * Box jobs on the stand-in, whose storage is the folder BoxSynchronous.ROOT (box.root). The app keeps the Box tree of
 * every session in one static map by path, which each test empties first.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxExplorerTest {

	private File sd, root = BoxSynchronous.ROOT;
	private SolidExplorer a;

	@Before
	public void storage() throws Exception {
		sd = Screens.sdcard();
		root.mkdirs();
		// rm -rf also removes nested folders, which File.delete would not do for a non-empty
		// folder.
		for (File f : root.listFiles())
			Screens.run("rm", "-rf", f.getPath());
		// The map is private and static, so it is reached by reflection; left filled, it would
		// keep listings from an earlier test.
		Field map = BoxExplorer.class.getDeclaredField("fileMap");
		map.setAccessible(true);
		((Map<?, ?>) map.get(null)).clear();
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
		Screens.pick(a, new Intent().putExtra("request", SolidExplorer.PICK_BOX_BOOKMARK).putExtra("tokenKey", "local"));
		expect(0, names);
	}

	/** Waits until no file operation runs (the app refuses a second one) and the panel lists these names, in any order. */
	private void expect(int panel, String... names) throws Exception {
		TreeSet<String> want = new TreeSet<String>(Arrays.asList(names));
		// The wait's result is ignored; the assert below repeats the comparison so that a timeout
		// fails with both sets in its message.
		Screens.waitFor(() -> !Operation.getInstance().isWorking() && Screens.listing(a, panel) != null
				&& want.equals(new TreeSet<String>(Screens.listing(a, panel))), 5000);
		assertEquals(want, new TreeSet<String>(Screens.listing(a, panel)));
	}

	/** Copies (or cuts) the named row of the current panel and pastes it into the current folder of the panel given. */
	private void paste(String name, int how, int panel) throws Exception {
		// Waits first because a paste made while an operation is still working would be refused.
		Screens.waitFor(() -> !Operation.getInstance().isWorking(), 5000);
		Screens.menu(a, name, how);
		Screens.show(a, panel);
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
	}

	@Test
	public void theTreeIsLoadedAtConnectAndBrowsedWithUp() throws Exception {
		write(new File(root, "t1/t2/deep.txt"), "deep");
		write(new File(root, "t1/.hidden"), "h");
		open("t1");
		// Written after connecting, so its absence from the listing below shows the tree was read
		// at connect; .hidden is not listed either.
		write(new File(root, "t1/late.txt"), "late");
		Screens.tap(a, "t1");
		expect(0, "t2");
		Screens.tap(a, "t2");
		expect(0, "deep.txt");
		a.onBackPressed();
		expect(0, "t2");
		a.onBackPressed();
		expect(0, "t1");
	}

	/** The local source is a pipe, so the test hands the upload its bytes. */
	@Test
	public void uploadingOverAnExistingNameAsksAndShowsProgressAndDownloadingCopiesBack() throws Exception {
		// Opening a FileOutputStream on a FIFO blocks until a reader opens it, so the write below
		// happens only once the upload has opened the pipe, and the upload keeps waiting for bytes
		// until the stream is closed.
		File pipe = new File(sd, "u2.bin");
		Screens.run("mkfifo", pipe.getPath());
		write(new File(root, "u2.bin"), "old");
		write(new File(root, "d2.txt"), "down");
		open("u2.bin", "d2.txt");
		Screens.show(a, 1);
		paste("u2.bin", R.id.context_menu_copy, 0);
		assertTrue(Screens.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog") != null, 5000));
		DialogFragment exists = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog");
		assertEquals("u2.bin", ((TextView) exists.getDialog().findViewById(R.id.dialog_file_exists_name_1)).getText().toString());
		// Built before the overwrite, so the operations screen is showing while the upload runs
		// and can report its speed.
		ActivityController<OperationsActivity> screen = Robolectric.buildActivity(OperationsActivity.class).setup();
		exists.getDialog().findViewById(R.id.dialog_file_exists_overwrite).performClick();
		FileOutputStream source = new FileOutputStream(pipe);
		source.write("new".getBytes());
		TextView speed = (TextView) screen.get().findViewById(104); // the operations screen's Speed
		// Three bytes have been written so far, so the speed shown is 3 B/s while the pipe stays
		// open.
		assertTrue(Screens.waitFor(() -> speed.getText().toString().equals("3 B/s"), 5000));
		source.close();
		// Closing the pipe ends the upload: the local FIFO still exists and the account now holds
		// the new text.
		assertTrue(Screens.waitFor(() -> new File(sd, "u2.bin").exists() && "new".equals(read(new File(root, "u2.bin"))), 5000));
		screen.destroy(); // the Operation keeps its listeners for the whole run
		// Panel 1 shows local storage, so this copy downloads d2.txt there.
		paste("d2.txt", R.id.context_menu_copy, 1);
		expect(1, "u2.bin", "d2.txt");
		assertEquals("down", read(new File(sd, "d2.txt")));
	}

	@Test
	public void aCopyInsideBoxIsAnItemOfItsOwnToRenameMoveAndDelete() throws Exception {
		write(new File(root, "c3.txt"), "c");
		new File(root, "k3").mkdir();
		open("c3.txt", "k3");
		Screens.menu(a, "c3.txt", R.id.context_menu_copy);
		Screens.tap(a, "k3");
		// The tap opens k3 while c3.txt stays on the clipboard, so the paste lands inside k3.
		expect(0);
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
		expect(0, "c3.txt");
		Screens.menu(a, "c3.txt", R.id.context_menu_rename);
		Screens.input("c4.txt");
		assertTrue(Screens.waitFor(() -> new File(root, "k3/c4.txt").exists(), 5000));
		// Renaming the copy left the original in root, so the copy is an item of its own.
		assertTrue(new File(root, "c3.txt").exists());
		Screens.menu(a, "c4.txt", R.id.context_menu_cut);
		// Goes up with c4.txt cut, so the paste below moves it from k3 into root.
		a.onBackPressed();
		expect(0, "c3.txt", "k3");
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
		expect(0, "c3.txt", "c4.txt", "k3");
		Screens.menu(a, "c3.txt", R.id.context_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		expect(0, "c4.txt", "k3");
		assertEquals(new TreeSet<String>(Arrays.asList("c4.txt", "k3")), new TreeSet<String>(Arrays.asList(root.list())));
		// k3 is empty on disk after the move, and the tap below shows that its listing followed.
		assertEquals(0, new File(root, "k3").list().length);
		Screens.tap(a, "k3");
		expect(0);
	}

	@Test
	public void aMovedFolderKeepsItsContents() throws Exception {
		write(new File(root, "m8/in8.txt"), "in");
		new File(root, "d8").mkdir();
		open("m8", "d8");
		Screens.menu(a, "m8", R.id.context_menu_cut);
		Screens.tap(a, "d8");
		expect(0);
		Screens.toolbar(a, R.id.toolbar_button_organize, R.id.paste);
		expect(0, "m8");
		Screens.tap(a, "m8");
		expect(0, "in8.txt");
	}

	@Test
	public void newFolderTakesCopiesAndAFileOpensFromItsDownload() throws Exception {
		write(new File(root, "o5.txt"), "hello");
		new File(sd, "l5").mkdir();
		write(new File(sd, "l5/in5.txt"), "in");
		open("o5.txt");
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_folder_button);
		Screens.input("n5");
		expect(0, "o5.txt", "n5");
		assertTrue(new File(root, "n5").isDirectory());
		Screens.tap(a, "n5");
		expect(0);
		Screens.show(a, 1);
		// l5 is a local folder on panel 1, and pasting it into n5 on panel 0 uploads its file with
		// it.
		paste("l5", R.id.context_menu_copy, 0);
		expect(0, "l5");
		assertEquals("in", read(new File(root, "n5/l5/in5.txt")));
		a.onBackPressed();
		expect(0, "o5.txt", "n5");
		Screens.tap(a, "o5.txt");
		// Tapping a remote file downloads it and starts a viewer whose data path is the downloaded
		// copy, which is checked by its text.
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		assertEquals("hello", read(new File(shadowOf(a).getNextStartedActivity().getData().getPath())));
	}

	@Test
	public void theCrumbsOfThePathBarBrowseToTheirFoldersAlsoAfterARename() throws Exception {
		write(new File(root, "kw/sub/x.txt"), "x");
		open("kw");
		Screens.menu(a, "kw", R.id.context_menu_rename);
		Screens.input("kv");
		expect(0, "kv");
		Screens.tap(a, "kv");
		expect(0, "sub");
		Screens.tap(a, "sub");
		expect(0, "x.txt");
		// At kv/sub, crumb 1 is kv, whose listing is sub, and crumb 0 is the account root; both
		// still work after kw was renamed to kv.
		Screens.crumbs(a, 0).get(1).performClick();
		expect(0, "sub");
		Screens.crumbs(a, 0).get(0).performClick();
		expect(0, "kv");
	}

	@Test
	public void aNewFileIsMadeInItsFolderStaysListedThereAndItsNameIsTaken() throws Exception {
		new File(root, "f6").mkdir();
		open("f6");
		Screens.tap(a, "f6");
		expect(0);
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_file_button);
		Screens.input("e6.txt");
		assertTrue(Screens.waitFor(() -> new File(root, "f6/e6.txt").isFile(), 5000));
		// Leaving f6 and coming back checks that the new file stays in its folder's tree.
		a.onBackPressed();
		expect(0, "f6");
		Screens.tap(a, "f6");
		expect(0, "e6.txt");
		Screens.toolbar(a, R.id.toolbar_button_new, R.id.new_file_button);
		Screens.input("e6.txt");
		// Creating the same name again is refused with a message dialog instead of making a second
		// file.
		assertEquals("A file named e6.txt already exists", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
	}
}
