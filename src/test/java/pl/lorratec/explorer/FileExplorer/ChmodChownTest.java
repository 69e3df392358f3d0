/*
 * Checks that changing a file's permissions and owners from its properties screen goes through the
 * root shell, for a file in a folder under /tmp that is listed through the shell. Setup makes a
 * new temporary folder holding f with mode rw-r--r--, starts the activity and browses panel 0
 * there; the tests open f's properties with Screens.properties and assert the dialog text, the
 * toast, the labels and the file's real mode, uid and gid. After each test the folder is removed
 * with rm -rf through Screens.run. The last test kills the su shell and then clears Console's
 * instance, so that a later test starts with a new shell.
 */
package pl.lorratec.explorer.FileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.Console;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.SpaceAnalysis.FileStat;

/** A file in a folder off the storage devices is listed through the shell as a RootFile; su is the machine's. */
@RunWith(RobolectricTestRunner.class)
public class ChmodChownTest {

	private File dir, file;
	private SolidExplorer a;

	@Before
	public void listTheFolderThroughTheShell() throws Exception {
		Screens.sdcard();
		dir = Files.createTempDirectory(Paths.get("/tmp"), "rootfile").toFile();
		file = new File(dir, "f");
		file.createNewFile();
		// A fixed starting mode makes the 644 and -rw-r--r-- expected by the tests hold whatever
		// the default umask is.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		// The first listing must exist before browseTo, so that panel 0's explorer is ready.
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null, 5000));
		explorer().browseTo(dir.getPath());
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).contains("f"), 5000));
	}

	@After
	public void removeTheFolder() throws Exception {
		Screens.run("rm", "-rf", dir.getPath());
	}

	private Explorer explorer() {
		return ((SolidExplorerApplication) a.getApplication()).explorer[0];
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Clicks the box of the row (owner 0, group 1, others 2) and column (read 0, write 1, execute 2). */
	private static void click(Dialog d, int row, int column) {
		((ViewGroup) ((ViewGroup) d.findViewById(R.id.chmod_dialog_container)).getChildAt(row + 1)).getChildAt(column + 1).performClick();
	}

	private static String mode(File f) throws Exception {
		// Gives the nine permission letters without the leading file-type character that the
		// labels show.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	@Test
	public void chmodDialogChangesThePermissionsThroughTheRootShell() throws Exception {
		FileStat stat = Screens.properties(a, "f");
		TextView label = (TextView) stat.findViewById(R.id.file_properties_permissions);
		assertEquals("-rw-r--r--", label.getText().toString());
		stat.findViewById(R.id.file_properties_change_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("f", text(d, R.id.dialog_title));
		// Owner 6 = read 4 + write 2, group 4, others 4.
		assertEquals("644", text(d, R.id.chmod_dialog_perm_text));
		click(d, 0, 0);
		click(d, 0, 1);
		// Clearing owner read and write takes the owner digit from 6 to 0, giving 044.
		assertEquals("044", text(d, R.id.chmod_dialog_perm_text));
		assertEquals("----r--r--", text(d, R.id.chmod_dialog_perm_text_2));
		for (int[] box : new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 2, 2 } })
			click(d, box[0], box[1]);
		// Owner read, write and execute take the owner digit from 0 to 7; adding execute to group
		// and to others takes each of them from 4 to 5, giving 755.
		assertEquals("755", text(d, R.id.chmod_dialog_perm_text));
		assertEquals("-rwxr-xr-x", text(d, R.id.chmod_dialog_perm_text_2));
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(a.getString(R.string.Command_executed_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("-rwxr-xr-x", label.getText().toString());
		assertEquals("rwxr-xr-x", mode(file));
		explorer().rebrowse();
		// After rebrowse the listing is read again through the shell, so the RootFile for f must
		// report the new mode too.
		assertTrue(Screens.waitFor(() -> "-rwxr-xr-x".equals(((RootFile) explorer().getAdapter().getItem(
				Screens.listing(a, 0).indexOf("f"))).getPermissions()), 5000));
	}

	@Test
	public void ownerAndGroupSpinnersChangeTheOwnersThroughTheRootShell() throws Exception {
		FileStat stat = Screens.properties(a, "f");
		Spinner owner = (Spinner) stat.findViewById(R.id.owner_spinner), group = (Spinner) stat.findViewById(R.id.group_spinner);
		// Both spinners start on the file's real owner and group, uid and gid 0.
		assertEquals("0: root", owner.getSelectedItem());
		assertEquals("0: root", group.getSelectedItem());
		owner.setSelection(1);
		group.setSelection(2);
		assertEquals("1001: radio", group.getSelectedItem());
		stat.findViewById(R.id.file_owners_set_button).performClick();
		// The owner change asks for confirmation first.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(a.getString(R.string.Command_executed_successfully), ShadowToast.getTextOfLatestToast());
		// Owner entry 1 stands for uid 1000 and group entry 2 for gid 1001.
		assertEquals(1000, Files.getAttribute(file.toPath(), "unix:uid"));
		assertEquals(1001, Files.getAttribute(file.toPath(), "unix:gid"));
	}

	@Test
	public void withoutRootTheChangesFailWithTheirMessage() throws Exception {
		FileStat stat = Screens.properties(a, "f");
		// Root access is denied: the root shell that su started ends, as su does when it refuses
		Console.getInstance().su();
		// su() beforehand means Console's static console field holds the shell that su started,
		// which is then killed together with its child processes.
		Process su = ReflectionHelpers.getStaticField(Console.class, "console");
		su.descendants().forEach(ProcessHandle::destroyForcibly);
		su.destroyForcibly().waitFor();
		try {
			stat.findViewById(R.id.file_properties_change_button).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			// Adding owner execute would change the mode if the shell still ran.
			click(d, 0, 2);
			d.findViewById(R.id.dialog_positive_button).performClick();
			assertEquals(a.getString(R.string.Operation_has_failed), ShadowToast.getTextOfLatestToast());
			// On failure the label keeps the old permissions.
			assertEquals("-rw-r--r--", ((TextView) stat.findViewById(R.id.file_properties_permissions)).getText().toString());
			// Resetting the toasts makes the next check see only the toast from the owner change,
			// not the chmod one.
			ShadowToast.reset();
			((Spinner) stat.findViewById(R.id.owner_spinner)).setSelection(1);
			stat.findViewById(R.id.file_owners_set_button).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
			assertEquals(a.getString(R.string.Operation_has_failed), ShadowToast.getTextOfLatestToast());
			// Neither change reached the file: its mode and uid are the ones set up before the
			// test.
			assertEquals("rw-r--r--", mode(file));
			assertEquals(0, Files.getAttribute(file.toPath(), "unix:uid"));
		} finally {
			// The next test starts a fresh shell
			ReflectionHelpers.setStaticField(Console.class, "instance", null);
		}
	}
}
