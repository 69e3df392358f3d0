/*
 * Drives the app's FTP screens through their real views under Robolectric, against a server whose
 * files live in home, and checks the outcome both in the panel listings and on disk under home or
 * sdcard. Most tests begin with connect, which fills in the New FTP dialog and answers the
 * password prompt; they then wait on lists, done or next, because listings, transfers and
 * follow-up dialogs arrive asynchronously. The fields sdcard, home and a are set anew in start
 * before every test, and all helpers act on that one activity. Helpers that read ShadowDialog's
 * latest dialog assume the step just before opened it.
 */
package pl.lorratec.explorer.FTPExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.FileOpProgressDialog;
import pl.lorratec.explorer.gui.HorizontalPager;

@RunWith(RobolectricTestRunner.class)
public class FTPExplorerTest {

	private File sdcard, home;
	private SolidExplorer a;

	@Before
	public void start() throws Exception {
		sdcard = Screens.sdcard();
		home = Screens.Ftp.home();
		// Clearing the static instance and closing the bookmarks database before the activity
		// starts means no global password and no open database carry over from an earlier test;
		// the first test relies on being asked to create the global password.
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		FTPBookmarksFragment.closeDB();
		a = Screens.start();
	}

	/**
	 * Waits, up to the limit of 10000, until a dialog other than previous is the latest one, and
	 * fails the test otherwise; callers pass the dialog they just confirmed to get the one it led
	 * to.
	 */
	static Dialog next(Dialog previous) throws Exception {
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != previous, 10000));
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Works only when the click on button opens a popup window, because the item is looked up in
	 * the application's latest popup.
	 */
	static void popup(android.app.Activity a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** New → FTP to the server, asking for the password: the answer is given. */
	private Dialog connect(String password) throws Exception {
		popup(a, R.id.toolbar_button_new, R.id.new_ftp_button);
		Dialog d = ShadowDialog.getLatestDialog();
		// Lets the dialog finish setting itself up before its fields are typed into.
		Screens.settle(a, 50);
		type(d, R.id.ftp_server, "127.0.0.1");
		type(d, R.id.ftp_port, String.valueOf(Screens.Ftp.port));
		type(d, R.id.ftp_user, "user");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// No password is typed in the dialog itself, so confirming it brings up a separate
		// password prompt.
		Dialog p = next(d);
		assertEquals("Enter the password", text(p, R.id.dialog_message));
		type(p, R.id.dialog_input, password);
		p.findViewById(R.id.dialog_positive_button).performClick();
		// The prompt is returned so that a caller can wait, through next, for the dialog that
		// follows it, such as the error after a refused login.
		return p;
	}

	private FTPExplorer ftp() {
		// Entry 0 of the application's explorer array, cast to FTPExplorer; tests call this only
		// after connecting in panel 0.
		return (FTPExplorer) ((SolidExplorerApplication) a.getApplication()).explorer[0];
	}

	private boolean lists(int panel, String... names) throws Exception {
		// True only when the panel's names equal the given ones exactly and in order, so lists(0)
		// with no names waits for an empty folder.
		return Screens.waitFor(() -> Arrays.asList(names).equals(Screens.listing(a, panel)), 10000);
	}

	private File write(File dir, String name, String text) throws Exception {
		// Overwrites any file of that name and returns it; the bytes come from the platform's
		// default charset, which read uses as well.
		return Files.write(new File(dir, name).toPath(), text.getBytes()).toFile();
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The last file operation's dialog, which shows while the operation runs. */
	private static FileOpProgressDialog progress() {
		// Among the shown dialogs, the last FileOpProgressDialog wins; null means no file
		// operation has shown one yet.
		FileOpProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof FileOpProgressDialog)
				progress = (FileOpProgressDialog) d;
		return progress;
	}

	private static boolean done() throws Exception {
		// Requires the progress dialog to have appeared and then closed, so it cannot report
		// success for an operation that never showed progress.
		return Screens.waitFor(() -> progress() != null && !progress().isShowing(), 10000);
	}

	private void panel(int panel) {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		// Gives the pager two seconds of main-looper time to finish snapping before the panel is
		// used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void menu(String name, int item) {
		// The short idle lets the listing settle before the row is long-pressed; the context menu
		// is then taken to be the latest dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screens.longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	@Test
	public void newFtpConnectionRefusesMissingFieldsThenSavesTheBookmarkAndListsTheServer() throws Exception {
		new File(home, "pub").mkdir();
		write(home, "a.txt", "hello");
		popup(a, R.id.toolbar_button_new, R.id.new_ftp_button);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.New_FTP_connection), text(d, R.id.dialog_title));
		((Spinner) d.findViewById(R.id.ftp_type)).setSelection(1);
		((Spinner) d.findViewById(R.id.ftp_auth)).setSelection(1);
		Screens.settle(a, 50);
		// Choosing type 1 in the spinner is expected to switch the port field to 990 by itself.
		assertEquals("990", text(d, R.id.ftp_port));
		String[] fields = { "127.0.0.1", String.valueOf(Screens.Ftp.implicitPort), "user", "Secret1" };
		int[] ids = { R.id.ftp_server, R.id.ftp_port, R.id.ftp_user, R.id.ftp_password };
		int[] messages = { R.string.You_did_not_specify_a_server_name, R.string.You_did_not_specify_a_port_number,
				R.string.You_did_not_specify_user_name, R.string.You_did_not_specify_a_password };
		// Each pass empties one field, confirms, checks the alert for that field and then refills
		// it, so only one field is ever missing: pass 0 empties the server, pass 3 the password.
		for (int i = 0; i < ids.length; i++) {
			type(d, ids[i], "");
			d.findViewById(R.id.dialog_positive_button).performClick();
			Dialog alert = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(messages[i]), text(alert, R.id.dialog_message));
			alert.findViewById(R.id.dialog_positive_button).performClick();
			type(d, ids[i], fields[i]);
		}
		d.findViewById(R.id.dialog_positive_button).performClick();
		// No global password yet: it is created first.
		Dialog g = next(d);
		assertEquals(a.getString(R.string.Enter_the_new_global_password), text(g, R.id.dialog_message));
		type(g, R.id.dialog_input_pass_1, "Global1");
		type(g, R.id.dialog_input_pass_2, "Global1");
		g.findViewById(R.id.dialog_positive_button).performClick();
		// The listing arriving shows the connection went through after the global password was
		// made, and the dialog has closed.
		assertTrue(lists(0, "pub", "a.txt"));
		assertFalse(d.isShowing());
		SQLiteDatabase db = a.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("select type, server, port, user, pass from ftp_connections", null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertEquals(Screens.Ftp.implicitPort, c.getInt(2));
		assertEquals("user", c.getString(3));
		// The stored password must decrypt back to the typed one while the raw column differs from
		// it, so it is never kept as plain text.
		assertEquals("Secret1", GlobalSecurity.getInstance().decrypt(c.getString(4), null));
		assertFalse("Secret1".equals(c.getString(4)));
		c.close();
		db.close();
	}

	@Test
	public void foldersUpThePathBarAndHiddenFiles() throws Exception {
		new File(home, "pub/deep").mkdirs();
		write(home, "pub/x$", "");
		write(home, "a.txt", "hello");
		connect("Secret1");
		assertTrue(lists(0, "pub", "a.txt"));
		Screens.tap(a, "pub");
		assertTrue(lists(0, "deep"));
		Screens.tap(a, "deep");
		assertTrue(lists(0));
		assertEquals("/pub/deep", ftp().getCurrentDir());
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.topbar_path);
		List<String> crumbs = new ArrayList<String>();
		// Only the even-numbered children of the path bar are read as crumb labels; the odd ones
		// between them are skipped.
		for (int i = 0; i < bar.getChildCount(); i += 2)
			crumbs.add(((TextView) bar.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("user@127", "pub", "deep"), crumbs);
		// Back goes up one folder and lists the parent again.
		a.onBackPressed();
		assertTrue(lists(0, "deep"));
		assertEquals("/pub", ftp().getCurrentDir());
		// The first crumb, the server, goes to the root.
		bar.getChildAt(0).performClick();
		assertTrue(lists(0, "pub", "a.txt"));
		assertEquals("/", ftp().getCurrentDir());
		// x$ stays out of the listings until this preference is on; tapping pub lists it again
		// with the preference applied.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_hidden_files", true).commit();
		Screens.tap(a, "pub");
		assertTrue(lists(0, "deep", "x$"));
	}

	@Test
	public void copiesFromFtpToLocalAndBackWithProgressAndTheConflictDialog() throws Exception {
		write(home, "a.txt", "hello");
		connect("Secret1");
		assertTrue(lists(0, "a.txt"));
		menu("a.txt", R.id.context_menu_copy);
		// Panel 1 is the local one here: the progress dialog names sdcard as the destination.
		panel(1);
		popup(a, R.id.toolbar_button_organize, R.id.paste);
		assertTrue(done());
		assertEquals("Copying 1 file", ((TextView) progress().findViewById(R.id.transfer_type)).getText().toString());
		assertEquals(sdcard.getPath(), ((TextView) progress().findViewById(R.id.transfer_to)).getText().toString());
		assertEquals(Arrays.asList("a.txt"), Screens.listing(a, 1));
		assertEquals("hello", read(new File(sdcard, "a.txt")));
		// Back: a.txt is there already and is kept with a new name.
		write(sdcard, "a.txt", "changed");
		menu("a.txt", R.id.context_menu_copy);
		panel(0);
		popup(a, R.id.toolbar_button_organize, R.id.paste);
		assertTrue(Screens.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog") != null, 10000));
		((android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("file_exists_dialog")).getDialog()
				.findViewById(R.id.dialog_file_exists_keep_both).performClick();
		assertTrue(done());
		assertEquals("hello", read(new File(home, "a.txt")));
		// Keep both leaves the server's a.txt as it was and stores the incoming file as
		// a_copy_1.txt.
		assertEquals("changed", read(new File(home, "a_copy_1.txt")));
	}

	@Test
	public void copiesFromOneFtpPanelToAnother() throws Exception {
		new File(home, "pub").mkdir();
		write(home, "a.txt", "hello");
		// Panel 1 is connected first and left inside pub, so the paste from panel 0 lands in pub.
		panel(1);
		connect("Secret1");
		assertTrue(lists(1, "pub", "a.txt"));
		Screens.tap(a, "pub");
		assertTrue(lists(1));
		panel(0);
		connect("Secret1");
		assertTrue(lists(0, "pub", "a.txt"));
		menu("a.txt", R.id.context_menu_copy);
		panel(1);
		popup(a, R.id.toolbar_button_organize, R.id.paste);
		assertTrue(done());
		assertEquals("hello", read(new File(home, "pub/a.txt")));
	}

	@Test
	public void tappingARemoteFileOpensItsTempCopy() throws Exception {
		write(home, "a.txt", "hello");
		connect("Secret1");
		assertTrue(lists(0, "a.txt"));
		Screens.tap(a, "a.txt");
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent i = shadowOf(a).getNextStartedActivity();
		// The download goes to this temp path under sdcard, and the started activity is given that
		// file's URI.
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/a.txt");
		assertEquals(Uri.fromFile(temp), i.getData());
		assertEquals("hello", read(temp));
	}

	@Test
	public void renamesMakesAFolderAndAFileAndDeletesAFileAndAFolderWithItsContents() throws Exception {
		write(home, "a.txt", "hello");
		new File(home, "dir/sub").mkdirs();
		write(home, "dir/sub/x", "x");
		write(home, "dir/y", "y");
		connect("Secret1");
		assertTrue(lists(0, "dir", "a.txt"));
		menu("a.txt", R.id.context_menu_rename);
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.dialog_input, "b.txt");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals("hello", read(new File(home, "b.txt")));
		assertFalse(new File(home, "a.txt").exists());
		popup(a, R.id.toolbar_button_new, R.id.new_folder_button);
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.dialog_input, "new");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(new File(home, "new").isDirectory());
		popup(a, R.id.toolbar_button_new, R.id.new_file_button);
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.dialog_input, "empty.txt");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// A new file is created empty, length 0.
		assertEquals(0, new File(home, "empty.txt").length());
		assertTrue(Screens.listing(a, 0).containsAll(Arrays.asList("new", "empty.txt", "b.txt")));
		menu("b.txt", R.id.context_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(done());
		assertFalse(new File(home, "b.txt").exists());
		menu("dir", R.id.context_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		// Deleting a folder removes its nested contents too, and the wait lasts until both the
		// disk and the listing no longer show dir.
		assertTrue(Screens.waitFor(() -> !new File(home, "dir").exists() && !Screens.listing(a, 0).contains("dir"), 10000));
		assertTrue(done());
	}

	@Test
	public void aNewFileTheServerRefusedIsMadeLaterWhereWritingIsAllowed() throws Exception {
		write(home, "a.txt", "a");
		popup(a, R.id.toolbar_button_new, R.id.new_ftp_button);
		Dialog d = ShadowDialog.getLatestDialog();
		Screens.settle(a, 50);
		type(d, R.id.ftp_server, "127.0.0.1");
		type(d, R.id.ftp_port, String.valueOf(Screens.Ftp.port));
		((Spinner) d.findViewById(R.id.ftp_auth)).setSelection(3);
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(lists(0, "a.txt"));
		// The anonymous login may not write: the upload is refused.
		popup(a, R.id.toolbar_button_new, R.id.new_file_button);
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.dialog_input, "n.txt");
		d.findViewById(R.id.dialog_positive_button).performClick();
		// The server's refusal reaches the user with its 550 reply code in the message.
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.dialog_message).contains("550"));
		// The same name is made by a login that may write.
		panel(1);
		// A second connection in panel 1 uses the login that may write, and the same name now
		// succeeds.
		connect("Secret1");
		assertTrue(lists(1, "a.txt"));
		popup(a, R.id.toolbar_button_new, R.id.new_file_button);
		d = ShadowDialog.getLatestDialog();
		type(d, R.id.dialog_input, "n.txt");
		d.findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(new File(home, "n.txt").isFile());
	}

	@Test
	public void aWrongPasswordFailsWithItsMessageAndTheDialogueReachesTheLog() throws Exception {
		// The log is cleared so only this test's FTP dialogue is searched.
		ShadowLog.clear();
		Dialog p = connect("wrong");
		Dialog alert = next(p);
		assertEquals(a.getString(R.string.Error), text(alert, R.id.dialog_title));
		// The message must start with the Unable to connect text in which % is replaced by the
		// host.
		assertTrue(text(alert, R.id.dialog_message).startsWith(a.getString(R.string.Unable_to_connect_to).replace("%", "127.0.0.1")));
		assertTrue(text(alert, R.id.dialog_message).contains("530"));
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Explorer"))
			log.add(item.msg);
		// The exchange is logged under the tag Explorer, with the password shown only as
		// asterisks.
		assertTrue(log.contains("Client: USER user"));
		assertTrue(log.contains("Client: PASS *****"));
		assertTrue(log.stream().anyMatch(l -> l.startsWith("Server: 530")));
	}
}
