/*
 * Smoke tests for the main two-panel activity: the first listing's order and both panels matching,
 * the expiry dialog shown at start, switching the active panel through the pager, and the Extract
 * to label and its result. Each test starts from the storage root given by Screens and waits for
 * both panels to list it before acting.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.gui.HorizontalPager;

@RunWith(RobolectricTestRunner.class)
public class SolidExplorerTest {

	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
	}

	/**
	 * Polls for up to 5000 ms for both listings, because they are not ready right after setup.
	 */
	private SolidExplorer start() throws Exception {
		final SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null && Screens.listing(a, 1) != null, 5000));
		return a;
	}

	@Test
	public void startsInTwoPanelsListingTheStartFolderFoldersFirst() throws Exception {
		new File(sdcard, "b").mkdir();
		new File(sdcard, "C").mkdir();
		new File(sdcard, "A.txt").createNewFile();
		new File(sdcard, "a2.txt").createNewFile();
		SolidExplorer a = start();
		// Folders come before files, and each group sorts without regard to case: b before C, and
		// A.txt before a2.txt because '.' sorts before '2'.
		assertEquals(Arrays.asList("b", "C", "A.txt", "a2.txt"), Screens.listing(a, 0));
		assertEquals(Screens.listing(a, 0), Screens.listing(a, 1));
	}

	@Test
	public void expiryDialogShowsOnTop() throws Exception {
		SolidExplorer a = start();
		// The dialog can appear after startup work, so it is polled for instead of read at once.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.Beta_expired), ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
	}

	@Test
	public void snappingThePagerSwitchesTheActivePanel() throws Exception {
		SolidExplorer a = start();
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(1);
		// Two seconds on the main looper let the snap animation finish, so the panel switch has
		// been reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, a.currentView);
		assertTrue(((RadioButton) a.findViewById(R.id.screen_1)).isChecked());
	}

	@Test
	public void extractToExtractsIntoTheFolderItsLabelNames() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "x.y.zip")));
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.close();
		SolidExplorer a = Screens.start();
		TextView extractTo = (TextView) Screens.contextMenu(a, 0, "x.y.zip").findViewById(R.id.context_menu_extract_to);
		// Only the final .zip is dropped from the name, so x.y.zip extracts into x.y and the inner
		// a.txt lands at x.y/a.txt.
		assertEquals("Extract to x.y/", extractTo.getText().toString());
		extractTo.performClick();
		assertTrue(Screens.operationEnds());
		assertTrue(new File(sdcard, "x.y/a.txt").exists());
	}
}
