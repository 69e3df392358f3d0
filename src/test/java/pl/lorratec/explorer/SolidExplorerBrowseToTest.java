/*
 * Checks that a browse-to broadcast reaches the panel in use even after both panels have swapped
 * their file explorers for archive views. Each panel opens a.zip, and the broadcast then has to
 * bring a file explorer back and show the target folder. The zip holds one empty entry and the
 * target folder holds only x, so each listing has a single expected name.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolidExplorerBrowseToTest {

	@Test
	public void browseToSwapsTheFileExplorerInFromTheStackAndBrowsesThere() throws Exception {
		File sdcard = Screens.sdcard();
		Screens.newProcess();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "a.zip")));
		zip.putNextEntry(new ZipEntry("in.txt"));
		zip.close();
		File dir = new File(sdcard, "dir");
		new File(dir, "x").mkdirs();
		SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null && Screens.listing(a, 1) != null, 5000));
		// Both panels open the archive: the file explorers go onto the stack.
		for (int panel = 0; panel < 2; panel++)
			a.listItemClick(Screens.listing(a, panel).indexOf("a.zip"), panel);
		assertTrue(Screens.waitFor(() -> Arrays.asList("in.txt").equals(Screens.listing(a, 0))
				&& Arrays.asList("in.txt").equals(Screens.listing(a, 1)), 5000));
		// What a folder result of the search sends.
		a.sendBroadcast(new Intent(SolidExplorer.ACTION_BROWSE_TO).putExtra("dir", dir.getPath()));
		// Only the active panel, currentView, is required to show the folder.
		assertTrue(Screens.waitFor(() -> Arrays.asList("x").equals(Screens.listing(a, a.currentView)), 5000));
	}
}
