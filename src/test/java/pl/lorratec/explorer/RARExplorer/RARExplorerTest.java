/*
 * Robolectric tests of browsing a RAR archive like a folder. They cover nested folders and the
 * path bar, opening an entry through a temp copy, copying an entry to the other panel, and
 * extracting the whole archive. Writing, deleting, renaming and new folders inside the archive are
 * all refused. Lower down, RARArchive is read entry by entry, and RARFileItem's length is checked
 * from a hand-built header. Each test starts from its own copy of docs.rar in storage.
 */
package pl.lorratec.explorer.RARExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.BlockHeader;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;

/**
 * docs.rar (test data, RAR 2.9 format, stored entries) holds the folders docs and docs\old, the file
 * docs\old\docs ("old docs\n") and readme.txt ("rar readme\n").
 */
@RunWith(RobolectricTestRunner.class)
public class RARExplorerTest {

	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		// Files.copy without options throws if the target exists, so each test needs a storage
		// folder that has no docs.rar yet.
		Files.copy(getClass().getResourceAsStream("docs.rar"), new File(sdcard, "docs.rar").toPath());
	}

	private static String read(File f) throws Exception {
		// The archive's texts are plain ASCII, so the platform charset reads them unchanged.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void tappingARarBrowsesItsNestedFolders() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "docs.rar");
		// Backslash paths in the archive show up as nested folders, so the root lists only the top
		// folder and the loose file.
		assertEquals(Arrays.asList("docs", "readme.txt"), Screens.listing(a, 0));
		// the root, the current folder, shows its properties
		Screens.organize(a, R.id.properties);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		Screens.tap(a, 0, "docs");
		assertEquals(Arrays.asList("old"), Screens.listing(a, 0));
		Screens.tap(a, 0, "old");
		assertEquals(Arrays.asList("docs"), Screens.listing(a, 0));
		// The path bar joins the archive name and its folders with forward slashes.
		assertEquals("docs.rar/docs/old", Screens.pathBar(a, 0));
		a.onBackPressed();
		a.onBackPressed();
		// Three backs climb from old to docs, then to the archive root, then out to storage, which
		// is relisted asynchronously.
		a.onBackPressed();
		assertTrue(Screens.waitFor(() -> Arrays.asList("docs.rar").equals(Screens.listing(a, 0)), 3000));
	}

	@Test
	public void anEntryOpensFromItsTempCopyAndEntriesCopyOut() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.tap(a, 0, "docs.rar");
		Screens.tap(a, 0, "readme.txt");
		// Opening an entry needs an extraction first, so the test waits for the view intent.
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/readme.txt");
		assertEquals(Uri.fromFile(temp), shadowOf(a).getNextStartedActivity().getData());
		assertEquals("rar readme\n", read(temp));

		Screens.tap(a, 0, "docs");
		Screens.tap(a, 0, "old");
		Screens.menu(a, 0, "docs", R.id.context_menu_copy);
		Screens.panel(a, 1);
		// Panel 1 shows the storage root, so the pasted entry lands as sdcard/docs.
		Screens.organize(a, R.id.paste);
		assertTrue(Screens.operationEnds());
		assertEquals("old docs\n", read(new File(sdcard, "docs")));
	}

	@Test
	public void extractToUnpacksItsFoldersAndFiles() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "docs.rar", R.id.context_menu_extract_to);
		assertTrue(Screens.operationEnds());
		// Extraction goes into a folder named after the archive without its extension, which is
		// why the path is docs/docs/old/docs.
		assertEquals("old docs\n", read(new File(sdcard, "docs/docs/old/docs")));
		assertEquals("rar readme\n", read(new File(sdcard, "docs/readme.txt")));
	}

	/**
	 * Extraction reads the entries one after another, folders included. junrar extracts each on a
	 * thread of its own over the one archive, and a thread left running spoils the next entry now
	 * and then: so it is read many times.
	 */
	@Test
	public void entriesReadOneAfterAnotherGiveTheirOwnData() throws Exception {
		for (int i = 0; i < 20; i++) {
			RARArchive rar = new RARArchive(new CBFile(new File(sdcard, "docs.rar").getPath()));
			// The first two entries are the folders docs and docs/old; the third is the file.
			rar.getNextEntry();
			rar.getNextEntry();
			assertEquals("docs/old/docs", rar.getNextEntry().getName());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// A small buffer forces several reads, and read returns -1 at the end of the entry.
			byte[] buf = new byte[64];
			for (int n = rar.read(buf); n != -1; n = rar.read(buf))
				data.write(buf, 0, n);
			rar.close();
			assertEquals("old docs\n", data.toString());
		}
	}

	@Test
	public void writingDeletingAndRenamingInsideAreRefused() throws Exception {
		SolidExplorer a = Screens.start();
		Screens.menu(a, 0, "docs.rar", R.id.context_menu_copy);
		// The archive's own copy is pasted inside it, and the paste is refused with a toast.
		Screens.tap(a, 0, "docs.rar");
		Screens.organize(a, R.id.paste);
		assertEquals("Writing to RAR archives is not supported", ShadowToast.getTextOfLatestToast());
		Screens.organize(a, R.id.select_all);
		Screens.organize(a, R.id.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals("Deleting from RAR archives is not supported", ShadowToast.getTextOfLatestToast());
		View row = Screens.contextMenu(a, 0, "readme.txt").findViewById(R.id.context_menu_rename_delete_row);
		// Rename and delete are hidden from an entry's context menu rather than refused.
		assertEquals(View.GONE, row.getVisibility());
		Screens.click(R.id.toolbar_button_new);
		Screens.click(R.id.new_folder_button);
		((EditText) Screens.find(R.id.dialog_input)).setText("new");
		Screens.click(R.id.dialog_positive_button);
		assertEquals("Writing to a RAR archive is not supported.", Screens.text(R.id.dialog_message));
	}

	/** A header of a packed entry (3 bytes packed, 10 unpacked), in the RAR 2.9 block layout. */
	@Test
	public void anEntryShowsItsUnpackedSize() throws Exception {
		ByteBuffer base = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
		base.putShort((short) 0).put((byte) 0x74).putShort((short) 0x8000).putShort((short) 33);
		ByteBuffer rest = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		rest.putInt(10).put((byte) 2).putInt(0).putInt(0).put((byte) 29).put((byte) 0x33).putShort((short) 1).putInt(0x20).put((byte) 'f');
		BlockHeader block = new BlockHeader(new BaseBlock(base.array()), new byte[] { 3, 0, 0, 0 });
		// length must give the unpacked size of 10 from the header, not the packed 3 from the
		// block's extra bytes.
		assertEquals(10, new RARFileItem(new FileHeader(block, rest.array())).length());
	}
}
