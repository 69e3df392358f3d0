/*
 * Robolectric tests that drive the main activity against the local samba server from
 * Screens.smb(): making SMB connections in the new-connection dialog, how passwords are asked for
 * or stored, refused input, browsing, copying both ways, renaming, deleting, creating, and
 * streaming a media file. servers() runs before each test: it empties the storage folder and both
 * shares and closes the static bookmark database, so every test starts with no files and no saved
 * connections. The helpers click real views and then idle the main looper, or poll with
 * Screens.waitFor, because connecting and listing finish on the app's own threads and post their
 * results back.
 */
package pl.lorratec.explorer.SMBExplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.HorizontalPager;
import pl.lorratec.explorer.gui.SolidSpinner;

@RunWith(RobolectricTestRunner.class)
public class SMBExplorerTest {

	/**
	 * sdcard is the emptied local storage that panel 1 lists; share is the folder on disk that the
	 * "private" share serves, so tests put files there and check results there without going
	 * through SMB.
	 */
	private File sdcard, share;
	private String server;

	@Before
	public void servers() throws Exception {
		// sdcard() also resets the Operation, preferences and storage-manager singletons, so it
		// runs before anything reads them.
		sdcard = Screens.sdcard();
		server = Screens.smb();
		share = new File("target/smb/private");
		// The fragment's database is static and can stay open on an earlier test's application
		// folder; closing it makes the app reopen bookmarks.db under this test's application,
		// which is the file bookmarks() reads.
		SMBBookmarksFragment.closeDB();
	}

	/** Picks New → SMB in the toolbar, fills the new-connection dialog and presses OK; returns the dialog. */
	static Dialog newConnection(SolidExplorer a, String server, String share, String user, int auth, String pass) {
		// The toolbar's New button opens a popup; popupItem then clicks its SMB entry, which shows
		// the connection dialog as the latest dialog.
		a.findViewById(R.id.toolbar_button_new).performClick();
		popupItem(R.id.new_smb_button);
		Dialog d = ShadowDialog.getLatestDialog();
		((SolidSpinner) d.findViewById(R.id.smb_auth)).setSelection(auth);
		// The spinner reports its new selection through a posted callback; idling runs it, so the
		// dialog checks the fields against the chosen authentication.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.smb_server)).setText(server);
		((EditText) d.findViewById(R.id.smb_share)).setText(share);
		((EditText) d.findViewById(R.id.smb_user)).setText(user);
		((EditText) d.findViewById(R.id.smb_password)).setText(pass);
		// OK does not always close the dialog: with a missing field it stays open behind an error
		// message. Returning it lets a caller correct the fields and press OK again.
		d.findViewById(R.id.dialog_positive_button).performClick();
		return d;
	}

	/**
	 * Uses the popup window the application showed last, so it must come right after the click
	 * that opened that popup.
	 */
	static void popupItem(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Waits for the input dialog that asks the message, types the text and presses OK. */
	static void answer(String message, String text) throws Exception {
		// The condition compares the message, not just whether a dialog is showing, because the
		// connection dialog or another one stays latest until the app's thread posts the prompt.
		// After 10 s the assertion fails the test.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && message.equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_message)), 10000));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_input)).setText(text);
		d.findViewById(R.id.dialog_positive_button).performClick();
	}

	/**
	 * Gives null when the dialog has no such view, so callers compare with the expected string's
	 * equals and get false instead of an exception.
	 */
	static String text(Dialog d, int id) {
		TextView v = (TextView) d.findViewById(id);
		return v == null ? null : v.getText().toString();
	}

	/** Connects panel 0 to the private share, asking for the password, and waits for the listing. */
	private SolidExplorer connect() throws Exception {
		// Panel 0 is current after start, so the new connection opens there. An empty password
		// together with AUTH_ASK_FOR_PASS makes the app prompt before connecting.
		SolidExplorer a = Screens.start();
		newConnection(a, server, "private", "smbtest", SMBBookmarksFragment.AUTH_ASK_FOR_PASS, "");
		answer("Enter the password", "Secret1");
		// Done once panel 0 lists as many names as the share folder holds. Callers put files in
		// the share first: with an empty share, the empty local listing would already match.
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null && Screens.listing(a, 0).size() == share.list().length, 10000));
		return a;
	}

	/** The rows of the SMB bookmarks table: server, user, pass, share. */
	static List<List<String>> bookmarks() {
		// Opens the app's database file by name, with its own handle, which is closed at the end.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		List<List<String>> rows = new ArrayList<List<String>>();
		// Before the first saved connection the table does not exist; looking it up in
		// sqlite_master returns an empty list instead of failing the query.
		if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'smb_connections'") > 0) {
			Cursor c = db.rawQuery("select server, user, pass, share from smb_connections", null);
			while (c.moveToNext())
				rows.add(Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
			c.close();
		}
		db.close();
		return rows;
	}

	/** Long-presses the named row of the panel once the list shows it, and picks the item of its context menu. */
	private static void menu(SolidExplorer a, int panel, String name, int item) throws Exception {
		// row() finds a row by its index among the list's children, so this waits until one child
		// is laid out per listed name. After 2 s it goes on regardless.
		Screens.waitFor(() -> Screens.list(a, panel).getChildCount() == Screens.listing(a, panel).size(), 2000);
		Screens.longPress(a, name);
		// The long press opens the context menu as the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/**
	 * Two seconds of looper time let the pager's scroll finish, so the panel is current before
	 * organize or paste acts on it.
	 */
	static void snap(SolidExplorer a, int panel) {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Clicks the toolbar's Organize button, then the item of the popup it opens.
	 */
	private static void organize(SolidExplorer a, int item) {
		a.findViewById(R.id.toolbar_button_organize).performClick();
		popupItem(item);
	}

	@Test
	public void aNewConnectionAsksForThePasswordAndListsTheShareGivenWithoutSlashes() throws Exception {
		// The file is written straight into the share folder on disk, before connecting.
		Files.write(new File(share, "a.txt").toPath(), "remote".getBytes());
		new File(share, "dir").mkdir();
		SolidExplorer a = connect();
		// The folder is listed before the file.
		assertEquals(Arrays.asList("dir", "a.txt"), Screens.listing(a, 0));
		// With ask-for-password, the stored password is null and the share is stored as typed,
		// without slashes.
		assertEquals(Arrays.asList(Arrays.asList(server, "smbtest", null, "private")), bookmarks());
	}

	@Test
	public void aSavedPasswordIsStoredEncryptedUnderTheGlobalPasswordCreatedOnTheWay() throws Exception {
		// A fresh GlobalSecurity, of this test's application, with no key yet.
		org.robolectric.util.ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		// connect() is not used here: the password is typed into the dialog instead of being asked
		// for.
		Files.write(new File(share, "a.txt").toPath(), "remote".getBytes());
		SolidExplorer a = Screens.start();
		// Share typed with a leading slash, password given in the dialog and to be stored
		// encrypted.
		newConnection(a, server, "/private", "smbtest", SMBBookmarksFragment.AUTH_ENCRYPT_PASS, "Secret1");
		// The global password is created during the save: the app shows a dialog with two password
		// fields, which must match.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_pass_1) != null, 5000));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_input_pass_1)).setText("Global1");
		((EditText) d.findViewById(R.id.dialog_input_pass_2)).setText("Global1");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// The listing of the share shows the connection went ahead after the global password was
		// made.
		assertTrue(Screens.waitFor(() -> Arrays.asList("a.txt").equals(Screens.listing(a, 0)), 10000));
		// Row 0, column 2 is the pass column of the only saved connection.
		String pass = bookmarks().get(0).get(2);
		assertFalse(pass.contains("Secret1"));
		// The same GlobalSecurity instance, which holds the key made above, turns the stored value
		// back into the typed password.
		assertEquals("Secret1", GlobalSecurity.getInstance().decrypt(pass, null));
	}

	@Test
	public void missingFieldsAreRefusedAndAGuestNeedsNoUser() throws Exception {
		// The folder goes into the public share on disk, not into the private one kept in share.
		new File("target/smb/public/shared").mkdir();
		SolidExplorer a = Screens.start();
		// An empty server is refused first; the share is typed with a trailing slash.
		Dialog d = newConnection(a, "", "public/", "smbtest", SMBBookmarksFragment.AUTH_NO_PASS, "");
		// The error is a separate, newer dialog; d still holds the connection dialog, whose fields
		// are corrected next.
		assertEquals(a.getString(R.string.You_did_not_specify_a_computer_name), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		((EditText) d.findViewById(R.id.smb_server)).setText(server);
		((EditText) d.findViewById(R.id.smb_user)).setText("");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// With AUTH_NO_PASS a user name is still required.
		assertEquals(a.getString(R.string.You_did_not_specify_user_name), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		((SolidSpinner) d.findViewById(R.id.smb_auth)).setSelection(SMBBookmarksFragment.AUTH_ENCRYPT_PASS);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.smb_user)).setText("smbtest");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// With AUTH_ENCRYPT_PASS the empty password is refused.
		assertEquals(a.getString(R.string.You_did_not_specify_a_password), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		// After three refusals the connection dialog is still open and no row has been saved.
		assertTrue(d.isShowing());
		assertTrue(bookmarks().isEmpty());
		((SolidSpinner) d.findViewById(R.id.smb_auth)).setSelection(SMBBookmarksFragment.AUTH_GUEST);
		// Runs the spinner's posted selection callback before the user field is cleared and OK
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.smb_user)).setText("");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> Arrays.asList("shared").equals(Screens.listing(a, 0)), 10000));
		// A guest is stored with user "GUEST" and an empty password, not null; the share keeps its
		// trailing slash.
		assertEquals(Arrays.asList(Arrays.asList(server, "GUEST", "", "public/")), bookmarks());
	}

	@Test
	public void aWrongPasswordFailsWithItsMessageAndThePanelKeepsItsListing() throws Exception {
		// The local file gives panel 0 a listing that must survive the failed connection.
		Files.write(new File(sdcard, "local.txt").toPath(), "local".getBytes());
		SolidExplorer a = Screens.start();
		newConnection(a, server, "private", "smbtest", SMBBookmarksFragment.AUTH_ASK_FOR_PASS, "");
		answer("Enter the password", "Wrong1");
		// The wrong password ends in an error dialog, polled for by its title.
		assertTrue(Screens.waitFor(() -> a.getString(R.string.Error).equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_title)), 10000));
		// The string's "%" stands for the server, so the expected text puts the server in its
		// place.
		assertEquals(a.getString(R.string.Unable_to_connect_to).replace("%", server), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		// Panel 0 keeps its local explorer rather than an SMB explorer.
		assertTrue(((SolidExplorerApplication) a.getApplication()).explorer[0] instanceof FileExplorer);
		assertEquals(Arrays.asList("local.txt"), Screens.listing(a, 0));
	}

	@Test
	public void browsingGoesIntoFoldersUpAndToThePathBarsCrumbs() throws Exception {
		// The share gets dir with an empty folder sub and a file b.txt.
		new File(share, "dir/sub").mkdirs();
		Files.write(new File(share, "dir/b.txt").toPath(), "b".getBytes());
		SolidExplorer a = connect();
		Screens.tap(a, "dir");
		assertTrue(Screens.waitFor(() -> Arrays.asList("sub", "b.txt").equals(Screens.listing(a, 0)), 5000));
		Screens.tap(a, "sub");
		// An empty listing shows that sub is open.
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).isEmpty(), 5000));
		// Back goes up one level, from sub to dir.
		a.onBackPressed();
		assertTrue(Screens.waitFor(() -> Arrays.asList("sub", "b.txt").equals(Screens.listing(a, 0)), 5000));
		// The path bar of the pager's first page, which is panel 0.
		ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.horizontal_pager)).getChildAt(0).findViewById(R.id.topbar_path);
		// The SMB explorer's path starts with the server, then the share, then the folders.
		assertEquals(server + "/private/dir", ((SolidExplorerApplication) a.getApplication()).explorer[0].getAbsolutePath());
		// Child 2 of the path bar shows the share name.
		assertEquals("private", ((TextView) bar.getChildAt(2)).getText().toString());
		// Clicking the share's crumb goes to the share's root, where only dir is listed.
		bar.getChildAt(2).performClick();
		assertTrue(Screens.waitFor(() -> Arrays.asList("dir").equals(Screens.listing(a, 0)), 5000));
	}

	@Test
	public void filesAreCopiedBothWaysAndAFileOpensFromItsTempCopy() throws Exception {
		Files.write(new File(share, "a.txt").toPath(), "remote".getBytes());
		Files.write(new File(sdcard, "local.txt").toPath(), "local".getBytes());
		SolidExplorer a = connect();
		// Copies the remote file from panel 0 and pastes it into panel 1, the local storage.
		menu(a, 0, "a.txt", R.id.context_menu_copy);
		snap(a, 1);
		organize(a, R.id.paste);
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 1).contains("a.txt"), 10000));
		// The local copy holds the remote bytes.
		assertEquals("remote", new String(Files.readAllBytes(new File(sdcard, "a.txt").toPath())));
		// Then the other way: a local file is pasted into the share.
		menu(a, 1, "local.txt", R.id.context_menu_copy);
		snap(a, 0);
		organize(a, R.id.paste);
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).contains("local.txt"), 10000));
		assertEquals("local", new String(Files.readAllBytes(new File(share, "local.txt").toPath())));
		// The remote file is changed after the copy, so the opened file can only hold "changed" if
		// it was downloaded again when tapped.
		Files.write(new File(share, "a.txt").toPath(), "changed".getBytes());
		Screens.tap(a, "a.txt");
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		// Opening goes through a temporary copy under the storage's Android/data/<package>/temp
		// folder.
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/a.txt");
		// The view intent's data is the file URI of that temporary copy.
		assertEquals(Uri.fromFile(temp), shadowOf(a).getNextStartedActivity().getData());
		assertEquals("changed", new String(Files.readAllBytes(temp.toPath())));
	}

	@Test
	public void filesAreRenamedAndDeletedAndNewFoldersAndFilesMade() throws Exception {
		new File(share, "dir/sub").mkdirs();
		Files.write(new File(share, "dir/sub/c.txt").toPath(), "c".getBytes());
		Files.write(new File(share, "a.txt").toPath(), "a".getBytes());
		SolidExplorer a = connect();
		menu(a, 0, "a.txt", R.id.context_menu_rename);
		// Renaming asks for the new name in an input dialog, answered here.
		answer(a.getString(R.string.Enter_the_name), "b.txt");
		assertEquals(Arrays.asList("dir", "b.txt"), Screens.listing(a, 0));
		assertEquals("a", new String(Files.readAllBytes(new File(share, "b.txt").toPath())));
		// Deletes a file and then dir, which still holds sub/c.txt, so folders are removed
		// together with their contents.
		for (String name : new String[] { "b.txt", "dir" }) {
			menu(a, 0, name, R.id.context_menu_delete);
			// Delete asks for confirmation first; the confirmation dialog is the latest one.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
			// Waits for both the folder on disk and the listing, since deleting runs off the main
			// thread.
			assertTrue(Screens.waitFor(() -> !new File(share, name).exists() && !Screens.listing(a, 0).contains(name), 10000));
		}
		// New → Folder and New → File each ask for a name in an input dialog.
		a.findViewById(R.id.toolbar_button_new).performClick();
		popupItem(R.id.new_folder_button);
		answer(a.getString(R.string.Enter_the_name), "made");
		a.findViewById(R.id.toolbar_button_new).performClick();
		popupItem(R.id.new_file_button);
		answer(a.getString(R.string.Enter_the_name), "new.txt");
		// The share then holds only the new folder and the new file, the folder listed first.
		assertEquals(Arrays.asList("made", "new.txt"), Screens.listing(a, 0));
		assertTrue(new File(share, "made").isDirectory());
		assertTrue(new File(share, "new.txt").isFile());
	}

	@Test
	public void tappingAMediaFileServesItsBytesOverHttpAndViewsThatAddress() throws Exception {
		// 100000 bytes from a Random seeded with 1, the same on every run, so the served bytes can
		// be compared byte for byte.
		byte[] song = new byte[100000];
		new Random(1).nextBytes(song);
		Files.write(new File(share, "song.mp3").toPath(), song);
		SolidExplorer a = connect();
		Screens.tap(a, "song.mp3");
		// A media file is not downloaded first: the tap starts the view activity at once.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1:7777/" + server + "/private/song.mp3", i.getDataString());
		// The MIME type comes from the .mp3 extension.
		assertEquals("audio/mpeg", i.getType());
		// The test fetches the URL itself: status 200 and the exact bytes show the app streams the
		// file from the share.
		HttpURLConnection c = (HttpURLConnection) new URL(i.getDataString()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(song, c.getInputStream().readAllBytes());
	}
}
