/*
 * Robolectric tests that drive the app through its own dialogs and toolbar popups to open an SFTP
 * session against the in-process server from SftpServer. Each test checks the panel's listing and
 * also the server's files on disk. server() runs before every test: it empties the server folder,
 * closes the bookmark database and clears the global password singleton, so nothing carries over
 * between tests. The dialog helpers chain together: newConnection fills the form, ok confirms it,
 * and acceptHostKey and password each answer the dialog that appears after the one they are given,
 * found through next. Results that arrive later are polled with Screens.waitFor and a timeout.
 */
package pl.lorratec.explorer.SFTPExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.HorizontalPager;

/** New → SFTP and the file work of an SFTP panel, against the test's server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SFTPExplorerTest {

	/**
	 * Tests write fixtures straight into these folders and read results back from them: sdcard is
	 * the local side, root is the folder the server serves.
	 */
	private File sdcard, root;
	/**
	 * Set by connect or Screens.start inside each test, so snap and menu work only after one of
	 * those has run.
	 */
	private SolidExplorer a;

	@Before
	public void server() throws Exception {
		sdcard = Screens.sdcard();
		// The first call starts the server. Every call empties its folder, so a listing shows only
		// what the current test wrote.
		root = SftpServer.root();
		SFTPBookmarksFragment.closeDB();
		// A new start of the app: no global password in memory.
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
	}

	/** Waits for a showing dialog other than the given one. */
	static Dialog next(Dialog previous) throws Exception {
		// Polls for up to 10 s, comparing dialogs by identity. Passing the dialog that was just
		// confirmed waits for the dialog it opens. Passing the latest dialog from before an action
		// waits for the dialog that action opens. If nothing new shows in time, the test fails
		// here.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 10000));
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static Dialog ok(Dialog d) throws Exception {
		// Clicks the real positive button so the app's own checks run. It returns the same dialog,
		// so next(ok(d)) waits for whatever confirming opened.
		d.findViewById(R.id.dialog_positive_button).performClick();
		return d;
	}

	static View popup(SolidExplorer a, int button) {
		a.findViewById(button).performClick();
		// The popup read is the one Robolectric recorded last, that is, the one this click opened;
		// callers then click an item inside it.
		return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
	}

	static SFTPExplorer explorer(SolidExplorer a, int panel) {
		Object e = ((SolidExplorerApplication) a.getApplication()).explorer[panel];
		// Returns null when the panel holds any other kind of explorer. Tests use this both to
		// wait for a session and to show that none was opened.
		return e instanceof SFTPExplorer ? (SFTPExplorer) e : null;
	}

	/** New → SFTP: the dialog filled for the test's server, not yet confirmed. */
	static Dialog newConnection(SolidExplorer a, String path) throws Exception {
		// Captured before the click, so next waits for the New SFTP dialog and not for an older
		// dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		popup(a, R.id.toolbar_button_new).findViewById(R.id.new_sftp_button).performClick();
		Dialog d = next(before);
		type(d, R.id.sftp_server, "127.0.0.1");
		// The port the server bound when it started.
		type(d, R.id.sftp_port, String.valueOf(SftpServer.port()));
		type(d, R.id.sftp_user, SftpServer.USER);
		type(d, R.id.sftp_remote_path, path);
		return d;
	}

	/** Accepts the host key the dialog shown after the given one asks about; returns that question. */
	static Dialog acceptHostKey(Dialog previous) throws Exception {
		Dialog d = next(previous);
		// The actual message is the failure text, so a wrong dialog shows what came instead.
		assertTrue(text(d, R.id.dialog_message), text(d, R.id.dialog_message).startsWith("The authenticity of host '127.0.0.1'"));
		return ok(d);
	}

	/** Answers the password prompt shown after the given dialog. */
	static Dialog password(Dialog previous, String password) throws Exception {
		Dialog d = next(previous);
		// Exact match, trailing space included.
		assertEquals("Password: ", text(d, R.id.dialog_message));
		type(d, R.id.dialog_input, password);
		return ok(d);
	}

	/** Waits until the panel lists these names of its SFTP session. */
	static void waitForListing(SolidExplorer a, int panel, String... names) throws Exception {
		// Both conditions must hold together: the panel holds an SFTPExplorer, and the names match
		// in order. The failure message shows the last listing seen.
		assertTrue(String.valueOf(Screens.listing(a, panel)), Screens.waitFor(() -> explorer(a, panel) != null
				&& Arrays.asList(names).equals(Screens.listing(a, panel)), 10000));
	}

	/** Connects panel 0 through New → SFTP, password asked, starting in the path. */
	private void connect(String path, String... names) throws Exception {
		a = Screens.start();
		// Read inside out: confirm the filled form, accept the host key asked next, then answer
		// the password prompt that follows it.
		password(acceptHostKey(ok(newConnection(a, path))), SftpServer.PASS);
		waitForListing(a, 0, names);
	}

	private static void write(File f, String text) throws Exception {
		// Creates nested folders such as docs/sub. The bytes use the platform default charset.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static boolean holds(File f, String text) throws Exception {
		// False while the file is missing or has other content, so waitFor keeps polling until the
		// whole copy has arrived.
		return f.exists() && text.equals(new String(Files.readAllBytes(f.toPath())));
	}

	private void snap(int panel) {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		// Two seconds of main-looper time let the pager's scroll settle before currentView is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(panel, a.currentView);
	}

	private void menu(String name, int item) {
		// A long press opens the row's context menu as a dialog, and the item is clicked in that
		// dialog.
		Screens.longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	@Test
	public void newConnectionAsksForTheHostKeyAndThePasswordThenListsTheRemotePath() throws Exception {
		write(new File(root, "docs/a.txt"), "a");
		connect("/docs", "a.txt");
		assertEquals("/docs", explorer(a, 0).getCurrentDir());
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.horizontal_pager).findViewById(R.id.topbar_path);
		// The third crumb of the path bar shows the last folder of the start path.
		assertEquals("docs", ((TextView) bar.getChildAt(2)).getText().toString());
		SQLiteDatabase db = a.openOrCreateDatabase("bookmarks.db", 0, null);
		Cursor c = db.rawQuery("select server, port, user, pass, path from sftp_connections", null);
		assertTrue(c.moveToFirst());
		// The port is stored as text. pass is null because this connection asks for its password
		// instead of saving it.
		assertEquals(Arrays.asList("127.0.0.1", String.valueOf(SftpServer.port()), "u", null, "/docs"),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
		c.close();
		db.close();
	}

	@Test
	public void theDialogRefusesMissingFields() throws Exception {
		a = Screens.start();
		Dialog d = newConnection(a, "");
		// Each row holds: field id, blank value, id of the expected error text, and a valid value
		// to restore. The loop blanks one field, confirms, checks the error, dismisses it and
		// refills the field, so each step has only its own field missing, in the order server,
		// port, user.
		Object[][] steps = { { R.id.sftp_server, "", R.string.You_did_not_specify_a_server_name, "127.0.0.1" },
				{ R.id.sftp_port, "", R.string.You_did_not_specify_a_port_number, "22" },
				{ R.id.sftp_user, "", R.string.You_did_not_specify_user_name, "u" } };
		for (Object[] step : steps) {
			type(d, (Integer) step[0], (String) step[1]);
			assertEquals(a.getString((Integer) step[2]), text(next(ok(d)), R.id.dialog_message));
			ShadowDialog.getLatestDialog().dismiss();
			type(d, (Integer) step[0], (String) step[3]);
		}
		((Spinner) d.findViewById(R.id.sftp_auth)).setSelection(SFTPBookmarksFragment.AUTH_ENCRYPT_PASS);
		// Idling lets the spinner's selection take effect. Encrypted-password mode requires the
		// password field, which was never typed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.You_did_not_specify_a_password), text(next(ok(d)), R.id.dialog_message));
		// A refused form stays open.
		assertTrue(d.isShowing());
	}

	@Test
	public void aSavedPasswordIsEncryptedWithANewGlobalPasswordAndNotAskedFor() throws Exception {
		write(new File(root, "a.txt"), "a");
		a = Screens.start();
		Dialog d = newConnection(a, "");
		((Spinner) d.findViewById(R.id.sftp_auth)).setSelection(SFTPBookmarksFragment.AUTH_ENCRYPT_PASS);
		// Lets the chosen authentication mode take effect before the password is typed.
		shadowOf(Looper.getMainLooper()).idle();
		type(d, R.id.sftp_password, SftpServer.PASS);
		// server() cleared the global password from memory, so saving an encrypted password first
		// asks for a new global password, typed twice and matching.
		Dialog global = next(ok(d));
		assertEquals(a.getString(R.string.Enter_the_new_global_password), text(global, R.id.dialog_message));
		type(global, R.id.dialog_input_pass_1, "Global1");
		type(global, R.id.dialog_input_pass_2, "Global1");
		// No password prompt follows the host key, because the saved password is used.
		acceptHostKey(ok(global));
		waitForListing(a, 0, "a.txt");
		SQLiteDatabase db = a.openOrCreateDatabase("bookmarks.db", 0, null);
		Cursor c = db.rawQuery("select pass from sftp_connections", null);
		assertTrue(c.moveToFirst());
		// The stored value differs from the typed password but decrypts to it with the global
		// password just set.
		assertNotEquals(SftpServer.PASS, c.getString(0));
		assertEquals(SftpServer.PASS, GlobalSecurity.getInstance().decrypt(c.getString(0), null));
		c.close();
		db.close();
	}

	@Test
	public void aRefusedHostKeyOrAWrongPasswordFailsWithTheMessage() throws Exception {
		a = Screens.start();
		Dialog hostKey = next(ok(newConnection(a, "")));
		// Refusing the host key ends the attempt with the error dialog.
		hostKey.findViewById(R.id.dialog_negative_button).performClick();
		Dialog error = next(hostKey);
		assertEquals(a.getString(R.string.Error), text(error, R.id.dialog_title));
		// Exact match, trailing space included.
		assertEquals("Unable to connect to 127.0.0.1. ", text(error, R.id.dialog_message));
		// On a wrong password the server refuses the login and the prompt appears again.
		// Cancelling that prompt gives the same connect error, and panel 0 never gets an SFTP
		// session.
		Dialog again = next(password(acceptHostKey(ok(newConnection(a, ""))), "wrong"));
		assertEquals("Password: ", text(again, R.id.dialog_message));
		again.findViewById(R.id.dialog_negative_button).performClick();
		assertEquals("Unable to connect to 127.0.0.1. ", text(next(again), R.id.dialog_message));
		assertNull(explorer(a, 0));
	}

	@Test
	public void foldersOpenUpGoesBackAndThePathBarsHeadCrumbIsTheRoot() throws Exception {
		write(new File(root, "docs/sub/x.txt"), "x");
		write(new File(root, "b.txt"), "b");
		// An empty start path lists the server root.
		connect("", "docs", "b.txt");
		Screens.tap(a, "docs");
		waitForListing(a, 0, "sub");
		Screens.tap(a, "sub");
		waitForListing(a, 0, "x.txt");
		// Back goes up one folder.
		a.onBackPressed();
		waitForListing(a, 0, "sub");
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.horizontal_pager).findViewById(R.id.topbar_path);
		assertEquals("u@127", ((TextView) bar.getChildAt(0)).getText().toString());
		// Clicking the head crumb jumps to the root "/".
		bar.getChildAt(0).performClick();
		waitForListing(a, 0, "docs", "b.txt");
		assertEquals("/", explorer(a, 0).getCurrentDir());
	}

	@Test
	public void filesCopyBothWaysAndARemoteFileOpens() throws Exception {
		write(new File(sdcard, "up.txt"), "up");
		write(new File(root, "down.txt"), "down");
		connect("", "down.txt");
		snap(1);
		// The copy is taken from the local panel and pasted through the organize popup of the SFTP
		// panel; the second half does the reverse.
		menu("up.txt", R.id.context_menu_copy);
		snap(0);
		popup(a, R.id.toolbar_button_organize).findViewById(R.id.paste).performClick();
		assertTrue(Screens.waitFor(() -> holds(new File(root, "up.txt"), "up"), 10000));
		menu("down.txt", R.id.context_menu_copy);
		snap(1);
		popup(a, R.id.toolbar_button_organize).findViewById(R.id.paste).performClick();
		assertTrue(Screens.waitFor(() -> holds(new File(sdcard, "down.txt"), "down"), 10000));
		assertTrue(Screens.operationEnds());
		snap(0);
		Screens.tap(a, "down.txt");
		// Tapping a remote file downloads it into this temp folder on local storage and starts an
		// activity that views that file's Uri.
		File temp = new File(sdcard, "Android/data/pl.lorratec.explorer/temp/down.txt");
		assertTrue(Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(temp), open.getData());
		assertTrue(holds(temp, "down"));
	}

	@Test
	public void renameDeleteNewFolderAndNewFileChangeTheServer() throws Exception {
		write(new File(root, "dir/sub/x.txt"), "x");
		write(new File(root, "f.txt"), "f");
		write(new File(root, "g.txt"), "g");
		connect("", "dir", "f.txt", "g.txt");
		menu("f.txt", R.id.context_menu_rename);
		Dialog rename = ShadowDialog.getLatestDialog();
		type(rename, R.id.dialog_input, "h.txt");
		ok(rename);
		// Checked without waiting, so the rename is already done on the server when the click
		// returns. The next line shows the renamed row keeps its position.
		assertTrue(holds(new File(root, "h.txt"), "f"));
		assertEquals(Arrays.asList("dir", "h.txt", "g.txt"), Screens.listing(a, 0));
		Screens.check(a, "dir");
		Screens.check(a, "g.txt");
		// Captured before Delete, so next finds the confirmation dialog that Delete opens.
		Dialog confirm = ShadowDialog.getLatestDialog();
		popup(a, R.id.toolbar_button_organize).findViewById(R.id.delete).performClick();
		ok(next(confirm));
		// "dir" is not empty, yet it goes too. The test waits for both the server folder and the
		// panel listing.
		assertTrue(Screens.waitFor(() -> Arrays.asList("h.txt").equals(Arrays.asList(root.list())), 10000));
		assertTrue(Screens.waitFor(() -> Collections.singletonList("h.txt").equals(Screens.listing(a, 0)), 10000));
		Dialog before = ShadowDialog.getLatestDialog();
		popup(a, R.id.toolbar_button_new).findViewById(R.id.new_folder_button).performClick();
		Dialog name = next(before);
		type(name, R.id.dialog_input, "made");
		ok(name);
		// New folder and new file are also checked right after OK, without waiting.
		assertTrue(new File(root, "made").isDirectory());
		assertTrue(Screens.listing(a, 0).contains("made"));
		popup(a, R.id.toolbar_button_new).findViewById(R.id.new_file_button).performClick();
		// The previous name dialog serves as the marker for the new one.
		name = next(name);
		type(name, R.id.dialog_input, "n.txt");
		ok(name);
		// A new file is created empty.
		assertTrue(holds(new File(root, "n.txt"), ""));
		assertTrue(Screens.listing(a, 0).contains("n.txt"));
	}
}
