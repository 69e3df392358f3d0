/*
 * Drives the explorer activity under Robolectric against TAR archives that each test writes into
 * the storage folder. The tests check that plain, gzip and bzip2 TARs browse like folders, that an
 * entry opens from a copy in the temp folder, and that extraction raises the file-exists dialog
 * and then overwrites or skips. They also check that an empty archive opens and that writing,
 * deleting and renaming inside an archive are refused. Each test builds its archives with the tar
 * helper or directly with Commons Compress, starts the activity through Screens and works in panel
 * 0. Archives are read in the background, so listings are polled with Screens.waitFor and a
 * timeout.
 */
package pl.lorratec.explorer.TARExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;

@RunWith(RobolectricTestRunner.class)
public class TARExplorerTest {

	/**
	 * Storage root set before each test. Archives and conflicting files are written here so that
	 * panel 0 lists them.
	 */
	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
	}

	/** Writes t/u/v.txt ("vvv") and w.txt ("ww"), without folder entries. */
	private static void tar(OutputStream out) throws Exception {
		// Closing this stream also closes out. That matters for the GZIP and BZip2 wrappers, which
		// write their trailers on close; without it the compressed archives would be cut short.
		TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
		for (String[] entry : new String[][] { { "t/u/v.txt", "vvv" }, { "w.txt", "ww" } }) {
			TarArchiveEntry e = new TarArchiveEntry(entry[0]);
			// The size must be known before putArchiveEntry writes the header. The contents are
			// ASCII, so length() equals the byte count: 3 for "vvv" and 2 for "ww".
			e.setSize(entry[1].length());
			tar.putArchiveEntry(e);
			tar.write(entry[1].getBytes());
			tar.closeArchiveEntry();
		}
		tar.close();
	}

	@Test
	public void plainGzipAndBzip2TarsBrowseAfterTheReadingDialog() throws Exception {
		// The same two entries go into each of the three containers, so the loop below can expect
		// identical listings from all of them.
		tar(new FileOutputStream(new File(sdcard, "p.tar")));
		tar(new GZIPOutputStream(new FileOutputStream(new File(sdcard, "q.tgz"))));
		tar(new BZip2CompressorOutputStream(new FileOutputStream(new File(sdcard, "r.tar.bz2"))));
		SolidExplorer a = Screens.start();
		// Each archive is entered from the storage listing and left with two back presses, one out
		// of t and one out of the archive, so the next name can be tapped.
		for (String name : new String[] { "p.tar", "q.tgz", "r.tar.bz2" }) {
			Screens.tap(a, 0, name);
			// Only t and w.txt show at the root. No folder entries exist, so the folders t and t/u
			// are implied only by the path of v.txt.
			assertTrue(Screens.waitFor(() -> Arrays.asList("t", "w.txt").equals(Screens.listing(a, 0)), 5000));
			// The latest dialog is the one that read the entries. It must carry the reading label
			// and already be dismissed once the listing appears.
			Dialog reading = ShadowDialog.getLatestDialog();
			assertEquals("Reading TAR entries", ((TextView) reading.findViewById(R.id.transfer_type)).getText().toString());
			assertFalse(reading.isShowing());
			Screens.tap(a, 0, "t");
			assertEquals(Arrays.asList("u"), Screens.listing(a, 0));
			// The archive name is the first path segment, for example "q.tgz/t".
			assertEquals(name + "/t", Screens.pathBar(a, 0));
			a.onBackPressed();
			a.onBackPressed();
			// Leaving the archive root lists storage asynchronously, so the test polls until the
			// archive's own name shows again.
			assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).contains(name), 3000));
		}
	}

	@Test
	public void anEntryOpensFromItsCopyInTheTempFolder() throws Exception {
		tar(new GZIPOutputStream(new FileOutputStream(new File(sdcard, "q.tgz"))));
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "q.tgz");
		assertTrue(Screens.waitFor(() -> Arrays.asList("t", "w.txt").equals(Screens.listing(a, 0)), 5000));
		Screens.tap(a, 0, "w.txt");
		// The entry is first copied out in the background, so the test waits for a started
		// activity rather than checking at once.
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		// The copy is named like the entry and sits in the app's temp folder on storage. Its file
		// URI must be the intent data, and its bytes must be the entry's "ww".
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/w.txt");
		assertEquals(Uri.fromFile(temp), shadowOf(a).getNextStartedActivity().getData());
		assertEquals("ww", new String(Files.readAllBytes(temp.toPath())));
	}

	@Test
	public void extractingOverAnExistingFileAsksWithTheEntryAndOverwrites() throws Exception {
		tar(new FileOutputStream(new File(sdcard, "p.tar")));
		// A w.txt holding "old" already sits where the archive's w.txt extracts, which forces the
		// conflict.
		Files.write(new File(sdcard, "w.txt").toPath(), "old".getBytes());
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "p.tar", R.id.context_menu_extract);
		// The dialog is a DialogFragment found by tag. It appears only when extraction reaches the
		// conflicting entry, hence the wait.
		assertTrue(Screens.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog") != null, 5000));
		Dialog exists = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog")).getDialog();
		assertEquals("w.txt", ((TextView) exists.findViewById(R.id.dialog_file_exists_name_1)).getText().toString());
		exists.findViewById(R.id.dialog_file_exists_overwrite).performClick();
		assertTrue(Screens.operationEnds());
		// Overwriting replaces "old" with "ww". The nested t/u/v.txt is still made, although the
		// archive holds no entries for its folders.
		assertEquals("ww", new String(Files.readAllBytes(new File(sdcard, "w.txt").toPath())));
		assertEquals("vvv", new String(Files.readAllBytes(new File(sdcard, "t/u/v.txt").toPath())));
	}

	/** A folder entry that meets a file of its name is asked about by the folder's name. */
	@Test
	public void extractingAFolderOverAFileAsksWithTheFolderName() throws Exception {
		// A single folder entry with no data, so its size stays 0.
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(sdcard, "f.tar")));
		tar.putArchiveEntry(new TarArchiveEntry("f/"));
		tar.closeArchiveEntry();
		tar.close();
		// A regular file named f takes the place where the folder would be created.
		Files.write(new File(sdcard, "f").toPath(), "file".getBytes());
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "f.tar", R.id.context_menu_extract);
		Screens.asked("f");
		// Skipping must still let the operation run to its end.
		Screens.click(R.id.dialog_file_exists_skip);
		assertTrue(Screens.operationEnds());
	}

	/** An empty TAR lists nothing, and its root, the current folder, shows its properties. */
	@Test
	public void anEmptyTarOpensAndItsRootShowsItsProperties() throws Exception {
		// Closing a fresh stream writes only the end-of-archive blocks, which gives a valid TAR
		// with no entries.
		new TarArchiveOutputStream(new FileOutputStream(new File(sdcard, "e.tar"))).close();
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "e.tar");
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).isEmpty(), 5000));
		// Nothing is listed, so properties apply to the current folder, which is the archive root.
		// A started activity shows that they opened.
		Screens.organize(a, R.id.properties);
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void writingDeletingAndRenamingInsideAreRefused() throws Exception {
		tar(new FileOutputStream(new File(sdcard, "p.tar")));
		SolidExplorer a = Screens.start();
		// Copying the archive itself fills the clipboard, so a paste inside the archive has
		// something to write.
		Screens.menu(a, 0, "p.tar", R.id.context_menu_copy);
		Screens.tap(a, 0, "p.tar");
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).contains("w.txt"), 5000));
		// Pasting inside the archive is refused with a toast rather than attempted.
		Screens.organize(a, R.id.paste);
		assertEquals("Writing to TAR archives is not supported", ShadowToast.getTextOfLatestToast());
		Screens.organize(a, R.id.select_all);
		// Delete is refused only after its confirmation is accepted, and the refusal comes as a
		// toast.
		Screens.organize(a, R.id.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals("Deleting from TAR archives is not supported", ShadowToast.getTextOfLatestToast());
		Dialog menu = Screens.contextMenu(a, 0, "w.txt");
		// The entry's context menu hides the whole rename/delete row instead of disabling it.
		assertEquals(View.GONE, menu.findViewById(R.id.context_menu_rename_delete_row).getVisibility());
	}
}
