/*
 * Tests archive operations started from the explorer's context menu: extract, extract to, and
 * creating ZIP and TAR archives from the folder src through the archive dialog. Each test writes
 * its input into storage, triggers the operation, waits for Screens.operationEnds, and then checks
 * the files on disk. Archives made by the app are read back with zip4j or with Commons Compress
 * wrapped in the matching decompressor. The extract tests also check the progress dialog label,
 * the operation history, the file-exists dialog and the password prompt.
 */
package pl.lorratec.explorer.archives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.gui.FileOpProgressDialog;
import pl.lorratec.explorer.operations.HistoryEntry;
import pl.lorratec.explorer.operations.Operation;

@RunWith(RobolectricTestRunner.class)
public class ArchiverTest {

	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The folder src with one.txt and in/two.txt, to be archived. */
	private void folder() throws Exception {
		// mkdirs makes src and src/in in one call, so the files below have their parents.
		new File(sdcard, "src/in").mkdirs();
		Files.write(new File(sdcard, "src/one.txt").toPath(), "one".getBytes());
		Files.write(new File(sdcard, "src/in/two.txt").toPath(), "two".getBytes());
	}

	/** Opens the archive dialog of src and picks the type and compression. */
	private static Dialog archiveDialog(SolidExplorer a, int type, int compression) {
		Screens.menu(a, 0, "src", R.id.context_menu_archive);
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.archive_dialog_type_spinner)).setSelection(type);
		// Spinner selections are delivered to their listeners through the main looper. Idling here
		// lets the type choice take effect before the compression spinner is set.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) d.findViewById(R.id.archive_dialog_compr_spinner)).setSelection(compression);
		return d;
	}

	@Test
	public void extractAndExtractToUnpackNestedEntriesWithProgressAndHistory() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "x.zip")));
		// No folder entries are written, so a and a/b must be created from the file's path.
		zip.putNextEntry(new ZipEntry("a/b/c.txt"));
		zip.write("hello".getBytes());
		zip.close();
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "x.zip", R.id.context_menu_extract);
		assertTrue(Screens.operationEnds());
		assertEquals("hello", read(new File(sdcard, "a/b/c.txt")));
		// The progress dialog stays the latest dialog after the operation. Its label names the
		// archive type, and it is dismissed once done.
		FileOpProgressDialog progress = (FileOpProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Extracting ZIP archive", ((TextView) progress.findViewById(R.id.transfer_type)).getText().toString());
		assertFalse(progress.isShowing());
		List<HistoryEntry> history = Operation.getInstance().getHistory();
		HistoryEntry last = history.get(history.size() - 1);
		assertEquals("Extracting ZIP archive", last.getLabel());
		// A finished operation records no "Error" value in its history entry.
		assertEquals(null, last.get("Error"));

		// Extract to unpacks into a new folder named after the archive without its extension:
		// x.zip gives x.
		Screens.menu(a, 0, "x.zip", R.id.context_menu_extract_to);
		assertTrue(Screens.operationEnds());
		assertEquals("hello", read(new File(sdcard, "x/a/b/c.txt")));
		assertTrue(Screens.listing(a, 0).contains("x"));
	}

	/** A folder entry of a zip that meets a file of its name is asked about by the folder's name. */
	@Test
	public void extractingAZipFolderOverAFileAsksWithTheFolderName() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "d.zip")));
		zip.putNextEntry(new ZipEntry("d/"));
		zip.close();
		// A regular file named d blocks the folder entry "d/".
		Files.write(new File(sdcard, "d").toPath(), "file".getBytes());
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "d.zip", R.id.context_menu_extract);
		Screens.asked("d");
		Screens.click(R.id.dialog_file_exists_skip);
		assertTrue(Screens.operationEnds());
	}

	@Test
	public void aZipWithAPasswordAsksForIt() throws Exception {
		File plain = new File(sdcard, "sec.txt");
		Files.write(plain.toPath(), "secret".getBytes());
		ZipParameters p = new ZipParameters();
		p.setEncryptFiles(true);
		p.setEncryptionMethod(0);
		p.setPassword("pass");
		new ZipFile(new File(sdcard, "sec.zip")).addFile(plain, p);
		// Deleting the source means sec.txt can only reappear through extraction, and no conflict
		// is raised.
		plain.delete();
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "sec.zip", R.id.context_menu_extract);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Encrypted archive", ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
		((EditText) ask.findViewById(R.id.dialog_input)).setText("pass");
		ask.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.operationEnds());
		assertEquals("secret", read(new File(sdcard, "sec.txt")));
	}

	@Test
	public void theArchiveDialogMakesAZipWithTheChosenNameLevelAndPassword() throws Exception {
		folder();
		SolidExplorer a = Screens.start();
		Dialog d = archiveDialog(a, 0, 0);
		// The name field starts with the folder's name. ".zip" is appended on creation, so
		// "packed" gives packed.zip.
		assertEquals("src", ((TextView) d.findViewById(R.id.archive_name)).getText().toString());
		((TextView) d.findViewById(R.id.archive_name)).setText("packed");
		((CheckBox) d.findViewById(R.id.archive_dialog_password_checkbox)).setChecked(true);
		((EditText) d.findViewById(R.id.archive_passwd)).setText("secret");
		((EditText) d.findViewById(R.id.archive_passwd_repeat)).setText("secret");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.operationEnds());
		assertTrue(Screens.listing(a, 0).contains("packed.zip"));
		ZipFile zip = new ZipFile(new File(sdcard, "packed.zip"));
		zip.setPassword("secret");
		FileHeader one = zip.getFileHeader("src/one.txt");
		// An AES extra data record exists only for AES-encrypted entries. The strength and the
		// compression method it carries are checked against what the dialog produced.
		assertEquals(3, one.getAesExtraDataRecord().getAesStrength());
		assertEquals(0, one.getAesExtraDataRecord().getCompressionMethod());
		InputStream in = zip.getInputStream(one);
		assertEquals("one", new String(in.readAllBytes()));
		in.close();
		// Entries keep the archived folder as their prefix, so paths start with src/.
		assertEquals("two", new String(zip.getInputStream(zip.getFileHeader("src/in/two.txt")).readAllBytes()));
	}

	@Test
	public void theArchiveDialogMakesTarsWithoutGzipOrBzip2Compression() throws Exception {
		folder();
		SolidExplorer a = Screens.start();
		String[] names = { "src.tar", "src.tar.gz", "src.tar.bz2" };
		// Type index 1 makes TARs. Compression index 0, 1 and 2 gives the names at the same index
		// in names, and the matching decompressor at 625 reads each one.
		for (int compression = 0; compression < 3; compression++) {
			archiveDialog(a, 1, compression).findViewById(R.id.dialog_positive_button).performClick();
			assertTrue(Screens.operationEnds());
			assertTrue(Screens.listing(a, 0).contains(names[compression]));
			InputStream file = new FileInputStream(new File(sdcard, names[compression]));
			InputStream in = compression == 0 ? file : compression == 1 ? new GZIPInputStream(file) : new BZip2CompressorInputStream(file);
			TarArchiveInputStream tar = new TarArchiveInputStream(in);
			List<String> entries = new ArrayList<String>();
			for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry())
				entries.add(e.getName() + (e.isFile() ? " " + new String(tar.readAllBytes()) : ""));
			tar.close();
			entries.sort(null);
			assertEquals(Arrays.asList("src/", "src/in/", "src/in/two.txt two", "src/one.txt one"), entries);
		}
	}
}
