/*
 * Robolectric tests of how the explorer opens a file. When only one app handles the file, a tap
 * starts it directly. When several apps match, the open dialog asks, and a remembered choice is
 * stored in the associations table and reused while that app is still installed. The context
 * menu's Open always asks and can switch types with Open as, and a file with no type or no app
 * gets an explaining dialog. Zip entries are copied to the app's temp folder before the view
 * intent is sent. Every test writes its files into the storage folder before starting the main
 * screen.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.gui.OpenFileDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenManagerTest {

	/**
	 * A viewer activity in another package, registered by installViewer; tests compare the
	 * components of started intents against it.
	 */
	private static final ComponentName VIEWER = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");

	private File sdcard;

	@Before
	public void storage() throws Exception {
		// Every file the tests tap is written into this folder, so the main screen lists it.
		sdcard = Screens.sdcard();
	}

	private File write(String name, String text) throws Exception {
		// The platform charset is used, and the file is returned so its URI can be compared with a
		// started intent's data.
		return Files.write(new File(sdcard, name).toPath(), text.getBytes()).toFile();
	}

	/** An app of another package that views files of the type. */
	private static void installViewer(String type) throws Exception {
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		// Without the default category the filter would not match an intent passed to
		// startActivity, so the viewer would never be offered.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("file");
		f.addDataType(type);
		// The activity is added first so that the filter on the next line has an activity to
		// attach to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIEWER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(VIEWER, f);
	}

	private static List<String> apps(Dialog d) {
		// Class names are sorted so that assertions do not depend on the order in which the
		// package manager resolves them.
		ListView list = (ListView) d.findViewById(R.id.open_file_dialog_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((ActivityInfo) list.getItemAtPosition(i)).name);
		Collections.sort(names);
		return names;
	}

	private static void pick(Dialog d, String activity) {
		ListView list = (ListView) d.findViewById(R.id.open_file_dialog_list);
		int pos = apps(d).indexOf(activity);
		list.performItemClick(list.getChildAt(pos), pos, pos);
	}

	private static void openAs(Dialog d, String label) {
		// The positive button opens the Open as chooser, and that chooser's list is the first
		// child of the newest dialog's custom content.
		d.findViewById(R.id.dialog_positive_button).performClick();
		ListView types = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_content)).getChildAt(0);
		// The position follows the order of open_as_types_names, so labels such as "Image" and
		// "Text" must match that array's entries.
		int pos = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.open_as_types_names)).indexOf(label);
		types.performItemClick(types.getChildAt(pos), pos, pos);
	}

	private static String title(Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_title)).getText().toString();
	}

	@Test
	public void tappingATextFileOpensItInTheTextEditor() throws Exception {
		File f = write("a.txt", "hello");
		SolidExplorer a = Screens.start();
		// The text editor is the only app for text/plain, so no dialog shows and the intent is
		// started at once.
		Screens.tap(a, "a.txt");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(f), i.getData());
		assertEquals("text/plain", i.getType());
		// The intent may be implicit, so it is resolved to check that it lands on the editor.
		assertEquals(TextEditor.class.getName(), a.getPackageManager().resolveActivity(i, 0).activityInfo.name);
	}

	@Test
	public void withSeveralAppsTheDialogAsksAndTheRememberedAppOpensWhileItIsThere() throws Exception {
		installViewer("text/*");
		write("a.txt", "hello");
		SolidExplorer a = Screens.start();
		Screens.tap(a, "a.txt");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof OpenFileDialog && d.isShowing());
		assertEquals("a.txt", title(d));
		assertEquals(Arrays.asList(VIEWER.getClassName(), TextEditor.class.getName()), apps(d));
		// Remember is ticked before picking, so the choice is written to the database while the
		// dialog closes.
		d.findViewById(R.id.open_file_dialog_remember).performClick();
		pick(d, VIEWER.getClassName());
		assertFalse(d.isShowing());
		assertEquals(VIEWER, shadowOf(a).getNextStartedActivity().getComponent());
		SQLiteDatabase db = a.openOrCreateDatabase(OpenManager.DBNAME, 0, null);
		// The association is keyed by the extension with its leading dot and holds the package and
		// class of the chosen app.
		Cursor c = db.rawQuery("select pkg, class from associations where ext = ?", new String[] { ".txt" });
		assertTrue(c.moveToFirst());
		assertEquals(VIEWER, new ComponentName(c.getString(0), c.getString(1)));
		c.close();
		db.close();

		Screens.tap(a, "a.txt");
		// A remembered app that still resolves skips the dialog, so the latest dialog is still the
		// one from the first tap.
		assertSame(d, ShadowDialog.getLatestDialog());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VIEWER, i.getComponent());
		assertEquals("text/plain", i.getType());

		// Once the viewer is gone, the stored association no longer resolves, so nothing starts
		// and a new dialog asks again.
		shadowOf(a.getPackageManager()).removeActivity(VIEWER);
		Screens.tap(a, "a.txt");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof OpenFileDialog && ShadowDialog.getLatestDialog() != d);
	}

	@Test
	public void contextMenuOpenAlwaysAsksAndOpenAsListsTheAppsOfAnotherType() throws Exception {
		// The viewer only takes images, so the Text list holds just the editor and the Image list
		// just the viewer.
		installViewer("image/*");
		// The space must come through the dialog's file URI to the editor.
		write("my notes.txt", "a space in the name");
		SolidExplorer a = Screens.start();
		Screens.longPress(a, "my notes.txt");
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_open).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof OpenFileDialog);
		// Even with a single app, Open from the context menu shows the dialog instead of starting
		// the app.
		assertEquals(Arrays.asList(TextEditor.class.getName()), apps(d));
		openAs(d, "Image");
		assertEquals(Arrays.asList(VIEWER.getClassName()), apps(d));
		openAs(d, "Text");
		pick(d, TextEditor.class.getName());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("text/plain", i.getType());
		// The editor is built from the started intent to prove that it reads the file through the
		// URI the dialog made.
		final TextEditor e = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		// The file loads in the background, and the container turns visible only once the text is
		// in, so the test waits up to 5000 ms.
		assertTrue(Screens.waitFor(() -> e.findViewById(R.id.text_field_container).getVisibility() == View.VISIBLE, 5000));
		assertEquals("a space in the name", ((TextView) e.findViewById(R.id.text_field)).getText().toString());
	}

	@Test
	public void aFileOfNoKnownTypeOrWithNoAppSaysSo() throws Exception {
		// README has no extension and .pdf has no installed app; both give the same unknown-type
		// title and no-activity message on a tap.
		write("README", "?");
		write("b.pdf", "%PDF");
		SolidExplorer a = Screens.start();
		for (String name : new String[] { "README", "b.pdf" }) {
			Screens.tap(a, name);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.Uknown_file_type), title(d));
			assertEquals(a.getString(R.string.No_activity_found_to_open_this_file),
					((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		}
		Screens.longPress(a, "README");
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_open).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// From the context menu the open dialog itself shows its empty message and hides the app
		// list.
		assertEquals(View.VISIBLE, d.findViewById(R.id.open_file_dialog_empty_message).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.open_file_dialog_container).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aZipEntryIsCopiedToTheTempFolderThenOpened() throws Exception {
		ZipParameters p = new ZipParameters();
		// The entry's data comes from a stream rather than a file, so zip4j is told so and is
		// given the entry name explicitly.
		p.setSourceExternalStream(true);
		p.setFileNameInZip("note.txt");
		new ZipFile(new File(sdcard, "d.zip")).addStream(new ByteArrayInputStream("zipped".getBytes()), p);
		final SolidExplorer a = Screens.start();
		Screens.tap(a, "d.zip");
		// The archive is listed in the background, so the test waits until panel 0 shows just its
		// one entry.
		assertTrue(Screens.waitFor(() -> Arrays.asList("note.txt").equals(Screens.listing(a, 0)), 5000));
		Screens.tap(a, "note.txt");
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		Intent i = shadowOf(a).getNextStartedActivity();
		// The copy keeps the entry's name under the app's temp folder on storage.
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/note.txt");
		assertEquals(Uri.fromFile(temp), i.getData());
		assertEquals("text/plain", i.getType());
		assertEquals("zipped", new String(Files.readAllBytes(temp.toPath())));
		// The copy that is there is opened as it is.
		Files.write(temp.toPath(), "kept".getBytes());
		Screens.tap(a, "note.txt");
		assertEquals(Uri.fromFile(temp), shadowOf(a).getNextStartedActivity().getData());
		assertEquals("kept", new String(Files.readAllBytes(temp.toPath())));
	}

	@Test
	public void aCopyThatFailsLeavesNoTempFileToBeOpenedLater() throws Exception {
		ZipParameters p = new ZipParameters();
		p.setSourceExternalStream(true);
		p.setFileNameInZip("note.txt");
		// The entry is stored uncompressed, so its data appears byte for byte inside the archive
		// file.
		p.setCompressionMethod(Zip4jConstants.COMP_STORE);
		File zip = new File(sdcard, "d.zip");
		new ZipFile(zip).addStream(new ByteArrayInputStream("zipped".getBytes()), p);
		// A damaged byte: the entry's checksum fails at the end of the copy.
		byte[] b = Files.readAllBytes(zip.toPath());
		// ISO-8859-1 maps each byte to one character, so the string index of the first "zipped" is
		// also its byte index; changing 'z' to 'Z' keeps the length but breaks the checksum.
		b[new String(b, "ISO-8859-1").indexOf("zipped")] = 'Z';
		Files.write(zip.toPath(), b);
		final SolidExplorer a = Screens.start();
		Screens.tap(a, "d.zip");
		assertTrue(Screens.waitFor(() -> Arrays.asList("note.txt").equals(Screens.listing(a, 0)), 5000));
		Screens.tap(a, "note.txt");
		// The test waits for the failed copy operation to finish before checking that nothing
		// started and no partial file remains.
		assertTrue(Screens.operationEnds());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(new File(sdcard, "Android/data/pl.lorratec.explorer/temp/note.txt").exists());
	}
}
