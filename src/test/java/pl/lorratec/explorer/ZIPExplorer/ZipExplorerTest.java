/*
 * Exercises ZIP archives in the explorer activity using x.zip, which java.util.zip writes before
 * each test. The tests browse nested folders, including one with no entry of its own, and open an
 * entry from a temp copy. They copy in both directions between a zip folder in panel 0 and storage
 * in panel 1, merge a local folder into the zip, and check that moving a folder in fails. They
 * also read an entry's size and time from the explorer's item data. What the app writes into the
 * zip is checked afterwards through zip4j's file headers.
 */
package pl.lorratec.explorer.ZIPExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;

@RunWith(RobolectricTestRunner.class)
public class ZipExplorerTest {

	/**
	 * Given to big.txt and compared exactly once listed. It is built with zero seconds, so it
	 * survives the two-second resolution of ZIP time stamps.
	 */
	private static final long TIME = new GregorianCalendar(2012, 5, 15, 12, 30, 0).getTimeInMillis();

	private File sdcard;

	/** x.zip: a/b/c.txt (a folder entry for a/, none for a/b/) and big.txt, 1000 bytes that deflate to a few. */
	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "x.zip")));
		zip.putNextEntry(new ZipEntry("a/"));
		// Each putNextEntry closes the previous entry, so "a/" stays empty and no closeEntry calls
		// are needed.
		zip.putNextEntry(new ZipEntry("a/b/c.txt"));
		zip.write("hello".getBytes());
		ZipEntry big = new ZipEntry("big.txt");
		big.setTime(TIME);
		zip.putNextEntry(big);
		// Zeros deflate to a few bytes, so a listed size of 1000 can only come from the unpacked
		// size.
		zip.write(new byte[1000]);
		zip.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void tappingAZipBrowsesItsFoldersAndUpLeavesThem() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "x.zip");
		assertEquals(Arrays.asList("a", "big.txt"), Screens.listing(a, 0));
		Screens.tap(a, 0, "a");
		// Folder b has no entry of its own and appears only because of the path a/b/c.txt.
		Screens.tap(a, 0, "b");
		assertEquals(Arrays.asList("c.txt"), Screens.listing(a, 0));
		assertEquals("x.zip/a/b", Screens.pathBar(a, 0));
		// Back inside the zip goes up one folder. Two more presses go from a to the zip root and
		// then out to storage.
		a.onBackPressed();
		assertEquals(Arrays.asList("b"), Screens.listing(a, 0));
		a.onBackPressed();
		a.onBackPressed();
		assertTrue(Screens.waitFor(() -> Arrays.asList("x.zip").equals(Screens.listing(a, 0)), 3000));
	}

	@Test
	public void anEntryOpensFromItsCopyInTheTempFolder() throws Exception {
		SolidExplorer a = Screens.start();
		for (String name : new String[] { "x.zip", "a", "b", "c.txt" })
			Screens.tap(a, 0, name);
		// Tapping c.txt copies it out first, so the test waits for the VIEW intent.
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		Intent open = shadowOf(a).getNextStartedActivity();
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/c.txt");
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(temp), open.getData());
		assertEquals("hello", read(temp));
	}

	@Test
	public void entriesCopyOutAndLocalFilesCopyIn() throws Exception {
		Files.write(new File(sdcard, "local.txt").toPath(), "local".getBytes());
		SolidExplorer a = Screens.start();
		for (String name : new String[] { "x.zip", "a", "b" })
			Screens.tap(a, 0, name);
		Screens.menu(a, 0, "c.txt", R.id.context_menu_copy);
		// Panel 1 shows storage, so pasting there copies the zip entry out next to x.zip.
		Screens.panel(a, 1);
		Screens.organize(a, R.id.paste);
		assertTrue(Screens.operationEnds());
		assertEquals("hello", read(new File(sdcard, "c.txt")));

		Screens.menu(a, 1, "local.txt", R.id.context_menu_copy);
		Screens.panel(a, 0);
		Screens.organize(a, R.id.paste);
		assertTrue(Screens.operationEnds());
		assertEquals(Arrays.asList("c.txt", "local.txt"), Screens.listing(a, 0));
		// The pasted file is stored under the zip folder shown in panel 0, which gives the header
		// path a/b/local.txt.
		assertNotNull(new ZipFile(new File(sdcard, "x.zip")).getFileHeader("a/b/local.txt"));
	}

	/** A local folder pasted onto a folder of the zip (one with an entry of its own, one implied) merges into it. */
	@Test
	public void aFolderCopiedOntoOneOfTheZipMergesIntoIt() throws Exception {
		// The local a/b mirrors the zip's a, which has an entry, and a/b, which is implied, so the
		// paste meets both kinds of folder.
		new File(sdcard, "a/b").mkdirs();
		Files.write(new File(sdcard, "a/b/n.txt").toPath(), "n".getBytes());
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "x.zip");
		Screens.panel(a, 1);
		Screens.menu(a, 1, "a", R.id.context_menu_copy);
		Screens.panel(a, 0);
		Screens.organize(a, R.id.paste);
		Screens.asked("a");
		// The box is checked before overwrite so that the same answer covers the conflicts that
		// follow.
		Screens.click(R.id.dialog_file_exists_remember_checkbox);
		Screens.click(R.id.dialog_file_exists_overwrite);
		assertTrue(Screens.operationEnds());
		assertNotNull(new ZipFile(new File(sdcard, "x.zip")).getFileHeader("a/b/n.txt"));
	}

	/** The zip makes no folders: moving one in fails, and the folder stays where it was. */
	@Test
	public void aFolderMovedInFailsAndStays() throws Exception {
		File folder = new File(sdcard, "folder");
		folder.mkdir();
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "x.zip");
		Screens.panel(a, 1);
		Screens.menu(a, 1, "folder", R.id.context_menu_cut);
		Screens.panel(a, 0);
		Screens.organize(a, R.id.paste);
		assertTrue(Screens.operationEnds());
		// The failed move must not delete the source folder, and the zip listing stays unchanged.
		assertTrue(folder.isDirectory());
		assertEquals(Arrays.asList("a", "big.txt"), Screens.listing(a, 0));
	}

	@Test
	public void entriesShowTheirUnpackedSizeAndModificationTime() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "x.zip");
		// Position 1 is big.txt, because the listing is a, then big.txt.
		CBItem big = ((SolidExplorerApplication) a.getApplication()).explorer[0].getFileAtPosition(1);
		assertEquals("big.txt", big.getName());
		assertEquals(1000, big.length());
		assertEquals(TIME, big.lastModified());
	}
}
