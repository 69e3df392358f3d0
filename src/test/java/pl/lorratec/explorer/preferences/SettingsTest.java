/*
 * Checks that choices made on the Settings screen take effect on SolidExplorer, which start()
 * launches and polls until both panels have listings. settings(main) reaches Settings as a user
 * does, through the toolbar More popup, while settings() builds it directly. The tests tap
 * preferences for start folders, hidden files, filtering, date and permission columns,
 * sub-screens, the bug report and the global password, then usually restart the main screen to see
 * the effect. The password tests seed the FTP, SFTP and SMB tables of bookmarks.db and read them
 * back with stored() to check re-encryption and deletion.
 */
package pl.lorratec.explorer.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment;
import pl.lorratec.explorer.FileExplorer.DirPicker;
import pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment;
import pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment;
import pl.lorratec.explorer.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Storage root returned by Screens.sdcard(); test files and folders are created under it.
	 */
	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		Screens.newProcess();
		// Each bookmark fragment's database is closed before a test, so seeded rows are written
		// and read through fresh opens of bookmarks.db.
		FTPBookmarksFragment.closeDB();
		SFTPBookmarksFragment.closeDB();
		SMBBookmarksFragment.closeDB();
	}

	@After
	public void defaultFormats() {
		// Utils.dateFormat and timeFormat are static and a test changes them through preferences,
		// so they are put back to the dd-MM-yyyy HH:mm:ss form other checks expect.
		Utils.dateFormat = "dd-MM-yyyy";
		Utils.timeFormat = "HH:mm:ss";
	}

	private static ActivityController<SolidExplorer> start() throws Exception {
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		// The screen counts as ready once both panels have a listing, waited for up to 5 s.
		assertTrue(Screens.waitFor(() -> Screens.listing(c.get(), 0) != null && Screens.listing(c.get(), 1) != null, 5000));
		return c;
	}

	/** More → Settings, as the main screen starts it. */
	private static Settings settings(SolidExplorer main) {
		main.findViewById(R.id.toolbar_button_menu).performClick();
		// The More button opens a popup window whose settings item starts Settings by intent; that
		// same intent then builds the screen.
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.settings).performClick();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(Settings.class, in).setup().get();
	}

	private static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	private static AdapterView<?> panel(SolidExplorer main, int panel) {
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.horizontal_pager);
		// Each pager page holds a list_container whose first child is the panel's adapter view.
		return (AdapterView<?>) ((ViewGroup) pager.getChildAt(panel).findViewById(R.id.list_container)).getChildAt(0);
	}

	/** The date column of a row of panel 0, as the row shows it. */
	private static String date(SolidExplorer main, String name) {
		// Looks the name up in panel 0's adapter from the application's explorer array and builds
		// that row to read its date text; returns null if no item has the name.
		IconicAdapter<? extends CBItem> a = ((SolidExplorerApplication) main.getApplication()).explorer[0].getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).getName().equals(name))
				return ((TextView) a.getView(i, null, panel(main, 0)).findViewById(R.id.date_list_item)).getText().toString();
		return null;
	}

	@Test
	public void startFoldersArePickedFoldersOnlyAndTheMainScreenStartsThere() throws Exception {
		new File(sdcard, "a/b").mkdirs();
		new File(sdcard, "f.txt").createNewFile();
		ActivityController<SolidExplorer> main = start();
		Settings s = settings(main.get());
		Screens.clickPreference(s, "default_start_dir_1");
		DirPicker picker = (DirPicker) ShadowDialog.getLatestDialog();
		ListView list = (ListView) picker.findViewById(R.id.dir_picker_list);
		TextView path = (TextView) picker.findViewById(R.id.dir_picker_path);
		// The picker lists folders only: the root holds a and f.txt, yet just one entry appears.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(sdcard + "/a", path.getText().toString());
		assertEquals("b", ((CBItem) list.getItemAtPosition(0)).getName());
		// Going up returns to the root; the click that follows enters a again, but Cancel discards
		// it and the summary stays on the root.
		picker.findViewById(R.id.dir_picker_up_button).performClick();
		assertEquals(sdcard.getPath(), path.getText().toString());
		list.performItemClick(null, 0, 0);
		picker.findViewById(R.id.dialog_negative_button).performClick();
		assertEquals(sdcard.getPath(), s.findPreference("default_start_dir_1").getSummary());
		Screens.clickPreference(s, "default_start_dir_1");
		picker = (DirPicker) ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.dir_picker_list)).performItemClick(null, 0, 0);
		// This time the positive button keeps the folder a as the summary.
		picker.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals(sdcard + "/a", s.findPreference("default_start_dir_1").getSummary());
		main.destroy();
		// After a restart panel 0 opens in a and lists b, while panel 1 still lists the root.
		main = start();
		assertEquals(Arrays.asList("b"), Screens.listing(main.get(), 0));
		assertEquals(Arrays.asList("a", "f.txt"), Screens.listing(main.get(), 1));
	}

	@Test
	public void rememberLastFolderStartsInTheFolderLeft() throws Exception {
		new File(sdcard, "a/b").mkdirs();
		// A click turns remember_last_folder on; tapping row 0 of panel 0 enters a, and a restart
		// must open there again.
		Screens.clickPreference(settings(), "remember_last_folder");
		ActivityController<SolidExplorer> main = start();
		panel(main.get(), 0).performItemClick(null, 0, 0);
		assertTrue(Screens.waitFor(() -> Arrays.asList("b").equals(Screens.listing(main.get(), 0)), 5000));
		main.destroy();
		assertEquals(Arrays.asList("b"), Screens.listing(start().get(), 0));
	}

	@Test
	public void hiddenFilesFilterModeAndDateFormatsTakeEffectOnTheMainScreen() throws Exception {
		// .h is hidden, while ab and b both contain the letter typed later.
		new File(sdcard, ".h").createNewFile();
		File ab = new File(sdcard, "ab");
		ab.createNewFile();
		new File(sdcard, "b").createNewFile();
		Settings s = settings();
		Screens.clickPreference(s, "show_hidden_files");
		Screens.clickPreference(s, "filter_list_from_start");
		// Entry 2 of date_format and entry 1 of time_format give the yyyy-MM-dd HH:mm text the row
		// of ab must show.
		Screens.choosePreference(s, "date_format", 2);
		Screens.choosePreference(s, "time_format", 1);
		SolidExplorer main = start().get();
		assertEquals(Arrays.asList(".h", "ab", "b"), Screens.listing(main, 0));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(ab.lastModified()), date(main, "ab"));
		// With filter_list_from_start on, a key press on the main screen filters panel 0 to ab and
		// b, dropping .h.
		main.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		assertTrue(Screens.waitFor(() -> Arrays.asList("ab", "b").equals(Screens.listing(main, 0)), 5000));
	}

	@Test
	public void showPermissionsSwitchesShellListingsBetweenPermissionsAndDates() throws Exception {
		// A folder outside the storage root, under target, browsed by sending ACTION_BROWSE_TO
		// with its path.
		File outside = new File("target/shell-listed").getAbsoluteFile();
		new File(outside, "x").mkdirs();
		Intent browse = new Intent(SolidExplorer.ACTION_BROWSE_TO).putExtra("path", outside.getPath());
		ActivityController<SolidExplorer> main = start();
		main.newIntent(browse);
		assertTrue(Screens.waitFor(() -> Screens.listing(main.get(), 0).contains("x"), 5000));
		// With default settings the date column of that listing shows a permission string such as
		// drwxr-xr-x.
		assertTrue(date(main.get(), "x").matches("d[rwx-]{9}"));
		// The click turns show_permissions off, so after a restart the same column shows a date in
		// the default dd-MM-yyyy HH:mm:ss form.
		Screens.clickPreference(settings(main.get()), "show_permissions");
		main.destroy();
		ActivityController<SolidExplorer> again = start().newIntent(browse);
		assertTrue(Screens.waitFor(() -> Screens.listing(again.get(), 0).contains("x"), 5000));
		assertTrue(date(again.get(), "x").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void opensTheIndexingAndClearScreensAndReportsABugByPlainTextMail() throws Exception {
		Settings s = settings();
		Screens.clickPreference(s, "indexing_settings");
		// getNextStartedActivity takes the next started intent off the queue, so each check sees
		// only the activity its own click started.
		assertEquals(IndexingSettings.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		Screens.clickPreference(s, "clear_persistent_data");
		assertEquals(ClearSettings.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		Screens.clickPreference(s, "report_a_bug");
		// The bug report is wrapped in another intent; the plain-text ACTION_SEND is carried in
		// its EXTRA_INTENT.
		Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("bugs@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	private static Dialog passwordDialog(Settings s) {
		Screens.clickPreference(s, "set_global_password");
		return ShadowDialog.getLatestDialog();
	}

	/** Fills the global password dialog and presses OK; returns the message of the alert it shows, if any. */
	private static String submit(Dialog d, String old, String pass, String retype) {
		((EditText) d.findViewById(R.id.old_password)).setText(old);
		((EditText) d.findViewById(R.id.new_password)).setText(pass);
		((EditText) d.findViewById(R.id.new_password_retype)).setText(retype);
		// OK may open an alert on top of the password dialog.
		d.findViewById(R.id.dialog_positive_button).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		// If the latest dialog is still the password dialog, or the new one has already closed,
		// there was no alert; otherwise the alert is closed with its positive button before its
		// message is read.
		if (alert == d || !alert.isShowing())
			return null;
		alert.findViewById(R.id.dialog_positive_button).performClick();
		return ((TextView) alert.findViewById(R.id.dialog_message)).getText().toString();
	}

	private static List<String> stored(String table, String column) {
		// Opens bookmarks.db directly; ordering by name lets tests index rows, so anon comes
		// before ftp and guest before smb. table and column are concatenated into the SQL.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("select " + column + " from " + table + " order by name", null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		db.close();
		return values;
	}

	@Test
	public void changingItChecksTheOldOneAndReencryptsTheStoredPasswords() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GlobalSecurity gs = GlobalSecurity.getInstance();
		// createKey sets the global password under which the seeded secrets are encrypted.
		gs.createKey("Old1pass");
		// The anonymous FTP bookmark keeps ANONYMOUS_PASS and the SMB guest an empty password;
		// both must come through unchanged after the change.
		FTPBookmarksFragment.insertToDB(app, "anon", 0, "127.0.0.1", 21, "anonymous", FTPBookmarksFragment.ANONYMOUS_PASS, "/");
		FTPBookmarksFragment.insertToDB(app, "ftp", 0, "127.0.0.1", 21, "u", gs.encrypt("ftp-secret", null), "/");
		SFTPBookmarksFragment.insertToDB(app, "sftp", 0, "127.0.0.1", 22, "u", gs.encrypt("sftp-secret", null), "");
		SMBBookmarksFragment.insertToDB(app, "guest", "127.0.0.1", 0, "GUEST", "", "/public/");
		SMBBookmarksFragment.insertToDB(app, "smb", "127.0.0.1", 0, "u", gs.encrypt("smb-secret", null), "/public/");
		Settings s = settings();
		Dialog d = passwordDialog(s);
		// With a key already set, the dialog shows its reset_container.
		assertEquals(View.VISIBLE, d.findViewById(R.id.reset_container).getVisibility());
		// A wrong old password gives an alert and leaves the dialog open, so the same dialog is
		// filled again with the right one.
		assertEquals(s.getString(R.string.The_password_given_is_incorrect), submit(d, "Wrong1pass", "New1pass", "New1pass"));
		assertNull(submit(d, "Old1pass", "New1pass", "New1pass"));
		assertFalse(d.isShowing());
		// newProcess drops in-memory state; decrypting with an answer of New1pass then shows the
		// rows on disk were re-encrypted under the new password.
		Screens.newProcess();
		gs = GlobalSecurity.getInstance();
		GlobalSecurity.GlobalSecurityInterface newOne = Screens.answer("New1pass");
		List<String> ftp = stored(FTPBookmarksFragment.TABLE, "pass");
		assertEquals(FTPBookmarksFragment.ANONYMOUS_PASS, ftp.get(0));
		assertEquals("ftp-secret", gs.decrypt(ftp.get(1), newOne));
		assertEquals("sftp-secret", gs.decrypt(stored(SFTPBookmarksFragment.TABLE, "pass").get(0), newOne));
		List<String> smb = stored(SMBBookmarksFragment.TABLE, "pass");
		assertEquals("", smb.get(0));
		assertEquals("smb-secret", gs.decrypt(smb.get(1), newOne));
	}

	@Test
	public void resettingItWarnsAndDeletesTheBookmarksWithSavedPasswords() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GlobalSecurity gs = GlobalSecurity.getInstance();
		gs.createKey("Old1pass");
		FTPBookmarksFragment.insertToDB(app, "ask", 0, "127.0.0.1", 21, "a", null, "/");
		FTPBookmarksFragment.insertToDB(app, "saved", 0, "127.0.0.1", 21, "s", gs.encrypt("x", null), "/");
		SFTPBookmarksFragment.insertToDB(app, "ask", 0, "127.0.0.1", 22, "a", null, "");
		SFTPBookmarksFragment.insertToDB(app, "saved", 0, "127.0.0.1", 22, "s", gs.encrypt("x", null), "");
		SMBBookmarksFragment.insertToDB(app, "ask", "127.0.0.1", 0, "a", null, "/p/");
		SMBBookmarksFragment.insertToDB(app, "saved", "127.0.0.1", 0, "s", gs.encrypt("x", null), "/p/");
		FTPBookmarksFragment.insertToDB(app, "anon", 0, "127.0.0.1", 21, "anonymous", FTPBookmarksFragment.ANONYMOUS_PASS, "/");
		FTPBookmarksFragment.insertToDB(app, "none", 0, "127.0.0.1", 21, "n", "", "/");
		SMBBookmarksFragment.insertToDB(app, "guest", "127.0.0.1", 0, "GUEST", "", "/p/");
		SMBBookmarksFragment.insertToDB(app, "none", "127.0.0.1", 0, "n", "", "/p/");
		Settings s = settings();
		Dialog d = passwordDialog(s);
		((CheckBox) d.findViewById(R.id.checkBox)).performClick();
		// Ticking the reset box shows the warning straight away and disables the old-password
		// field.
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.Reset_password_warning), ((TextView) warning.findViewById(R.id.dialog_message)).getText().toString());
		assertFalse(d.findViewById(R.id.old_password).isEnabled());
		warning.findViewById(R.id.dialog_positive_button).performClick();
		// With reset chosen, the old password may be empty.
		assertNull(submit(d, "", "New1pass", "New1pass"));
		assertFalse(d.isShowing());
		// Anonymous, no-password and guest bookmarks hold no saved password and stay.
		assertEquals(Arrays.asList("anon", "ask", "none"), stored(FTPBookmarksFragment.TABLE, "name"));
		assertEquals(Arrays.asList("ask"), stored(SFTPBookmarksFragment.TABLE, "name"));
		assertEquals(Arrays.asList("ask", "guest", "none"), stored(SMBBookmarksFragment.TABLE, "name"));
		// In a new process the key accepts New1pass, so the reset password was stored.
		Screens.newProcess();
		assertTrue(GlobalSecurity.getInstance().keyCorrect("New1pass"));
	}
}
