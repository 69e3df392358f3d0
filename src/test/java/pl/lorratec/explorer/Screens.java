/*
 * Shared helpers for the Robolectric tests: a local storage folder and fresh singletons for each
 * test, polling the main looper while the app's own threads work, reading and touching panels,
 * dialogs, popups and preferences, and one FTP server and one samba server for the whole run. The
 * static fields sdcard, Ftp.port and smbServer mean each environment is built once per JVM and
 * only emptied between tests. A test usually calls sdcard() first, because it resets the
 * singletons that start() or main() then let the app create again.
 */
package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.gui.HorizontalPager;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import pl.lorratec.explorer.SpaceAnalysis.FileStat;
import pl.lorratec.explorer.search.Provider;

/** Test helpers: the storage folder, running the main looper while the app's threads work, reading the panels. */
public class Screens {

	/**
	 * Null until the first sdcard() call; afterwards the same absolute folder for the rest of the
	 * run.
	 */
	private static File sdcard;

	/**
	 * An empty target/sdcard that stands for the external storage. The app finds storage devices in the output of
	 * `mount` and keeps them for the whole run, so it is one folder for every test, made a mount point once.
	 */
	public static File sdcard() throws Exception {
		// The mount and the shutdown hook are set up only on the first call of a run.
		if (sdcard == null) {
			File dir = new File("target/sdcard").getAbsoluteFile();
			dir.mkdirs();
			// Looks for " dir " in /proc/mounts, so a folder that is still mounted from an earlier
			// run is not mounted a second time.
			if (!new String(Files.readAllBytes(Paths.get("/proc/mounts"))).contains(" " + dir + " "))
			{
				// A bind mount of the folder onto itself makes it appear in the mount table, where
				// the app looks for storage devices.
				run("mount", "--bind", dir.getPath(), dir.getPath());
				// The lazy unmount at JVM exit detaches the folder even if a file in it is still
				// open.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						run("umount", "-l", dir.getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}));
			}
			sdcard = dir;
		}
		// Removes the folder's contents but not the folder itself, which has to stay the mount
		// point.
		for (File f : sdcard.listFiles())
			run("rm", "-rf", f.getPath());
		// Points Environment's external storage at the folder for this test's application.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		freshSingletons();
		// A thread of the app that dies is reported here: ACRA's handler would end the whole run with it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		return sdcard;
	}

	/**
	 * Output goes straight to the test's console; an exit code other than 0 becomes an
	 * IllegalStateException naming the command.
	 */
	public static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", command) + " failed");
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// The deadline is in wall-clock time, since the app's threads run in real time and not on
		// the looper's clock.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Each round first runs what other threads have posted to the main looper, so results
			// they hand back become visible to the condition.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so one that holds at the last round
			// still gives true.
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			// Sleeps 20 ms between rounds so background threads get time to work; waiting 100 ms
			// means about six rounds.
			Thread.sleep(20);
		}
	}

	/**
	 * The condition never holds, so this only runs the main looper for the whole time; the
	 * activity is not used.
	 */
	public static void settle(Activity activity, long millis) throws Exception {
		waitFor(() -> false, millis);
	}

	/** The names the panel's explorer lists, or null before its first listing. */
	public static List<String> listing(Activity activity, int panel) {
		// The application keeps one explorer per panel; null means the panel has no explorer yet.
		Explorer e = ((SolidExplorerApplication) activity.getApplication()).explorer[panel];
		if (e == null || e.getAdapter() == null)
			return null;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < e.getAdapter().getCount(); i++)
			names.add(e.getAdapter().getItem(i).getName());
		return names;
	}

	/** Starts the main activity and waits for both panels' first listing and the expiry dialog over them. */
	public static SolidExplorer start() throws Exception {
		// setup() takes the activity through create, start and resume.
		final SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		// A latest dialog must also exist: the expiry dialog opens over the main screen, and the
		// tests work on top of it.
		if (!waitFor(() -> listing(a, 0) != null && listing(a, 1) != null && ShadowDialog.getLatestDialog() != null, 10000))
			throw new AssertionError("no listing");
		return a;
	}

	/**
	 * Only the visible rows are children of the list, so the child index is the row's position
	 * minus the first visible position; a name that is not listed or not on screen gives null.
	 */
	private static View row(SolidExplorer a, String name) {
		AbsListView list = (AbsListView) a.listViews[a.currentView].getView();
		return list.getChildAt(listing(a, a.currentView).indexOf(name) - list.getFirstVisiblePosition());
	}

	/** Taps the named row of the current panel. */
	public static void tap(SolidExplorer a, String name) {
		AbsListView list = (AbsListView) a.listViews[a.currentView].getView();
		// Position and id are the same index in the listing.
		int pos = listing(a, a.currentView).indexOf(name);
		list.performItemClick(row(a, name), pos, pos);
	}

	/**
	 * Down time and event time are the same moment; no modifier keys are set.
	 */
	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Holds a finger on the named row's label until the long press fires: the context menu. */
	public static void longPress(SolidExplorer a, String name) {
		View list = a.listViews[a.currentView].getView(), row = row(a, name);
		// The middle of the row, with y in the list's coordinates, since the row's top is relative
		// to the list.
		float x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Runs the looper for twice the long-press timeout, so the long press the list posts on
		// ACTION_DOWN fires before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		touch(list, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the named row's icon, which checks the row. */
	public static void check(SolidExplorer a, String name) {
		// The icon's position is relative to its row, so the row's top is added to get the list's
		// y.
		View list = a.listViews[a.currentView].getView(), row = row(a, name), icon = row.findViewById(R.id.icon);
		float x = icon.getLeft() + icon.getWidth() / 2, y = row.getTop() + icon.getTop() + icon.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		// The list lays its rows out again before it takes the next touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Long-presses the named row of the current panel and picks Properties in its context menu; starts FileStat. */
	public static FileStat properties(SolidExplorer a, String name) throws Exception {
		// The Properties item starts the FileStat activity; that intent is taken and the activity
		// built from it.
		longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_props).performClick();
		return Robolectric.buildActivity(FileStat.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** The panel's list (or grid) view. */
	public static AbsListView list(SolidExplorer activity, int panel) {
		return (AbsListView) activity.listViews[panel];
	}

	/**
	 * Closes the bookmark fragments' static databases, which stay open on the folder of an earlier test's
	 * application when its activity was not destroyed.
	 */
	public static void closeBookmarkDatabases() {
		// Every bookmark fragment keeps its own static database, so each one is closed.
		pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment.closeDB();
		pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment.closeDB();
		pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment.closeDB();
		pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment.closeDB();
		pl.lorratec.explorer.cloud.CloudBookmarksFragment.closeDB();
	}

	/** Taps the row of the preference with this key in a preference screen, as a user does. */
	public static void clickPreference(android.preference.PreferenceActivity a, String key) {
		android.widget.ListView list = a.getListView();
		// Finds the row by comparing its item with the preference object itself, and clicks the
		// view the adapter gives for that row.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == a.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A key that is in no row fails the test.
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks one of its entries. */
	public static void choosePreference(android.preference.PreferenceActivity a, String key, int entry) {
		clickPreference(a, key);
		// The list preference shows its choices as an alert dialog; entry is the index of the
		// choice in it.
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new start of the app's process. Robolectric gives each test a new application, while these statics still hold
	 * the previous one's: its preferences, the global password's key in memory and file, the operation history.
	 */
	public static void newProcess() throws Exception {
		// Cleared so each one is made again for the new application, as on a real start of the
		// process.
		ReflectionHelpers.setStaticField(SolidExplorerApplication.class, "preferences", null);
		ReflectionHelpers.setStaticField(GlobalSecurity.class, "instance", null);
		ReflectionHelpers.setStaticField(pl.lorratec.explorer.operations.Operation.class, "instance", null);
	}

	/** Answers the global password prompt with this password; asking to create a new one fails the test. */
	public static GlobalSecurity.GlobalSecurityInterface answer(final String password) {
		// Gives the password for every prompt; asking for a new global password throws an
		// AssertionError.
		return new GlobalSecurity.GlobalSecurityInterface() {
			public String getPassword() {
				return password;
			}

			public String createPassword() {
				throw new AssertionError("asked for a new global password");
			}
		};
	}

	/** Taps the row of the panel's list that shows the name. */
	public static void tap(SolidExplorer a, int panel, String name) {
		((AdapterView<?>) a.listViews[panel]).performItemClick(null, listing(a, panel).indexOf(name), 0);
	}

	/** Long-presses the row that shows the name; returns the context menu it opens. */
	public static Dialog contextMenu(SolidExplorer a, int panel, String name) {
		// Calls the long-click listener directly, with no view and no touch events; the context
		// menu it opens is the latest dialog.
		AdapterView<?> list = (AdapterView<?>) a.listViews[panel];
		list.getOnItemLongClickListener().onItemLongClick(list, null, listing(a, panel).indexOf(name), 0);
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the item of the context menu of the row that shows the name. */
	public static void menu(SolidExplorer a, int panel, String name, int item) {
		// The name must be in the panel's listing, or the index passed on is -1.
		contextMenu(a, panel, name).findViewById(item).performClick();
	}

	/** Clicks the item (paste, delete...) of the toolbar's organize popup. */
	public static void organize(SolidExplorer a, int item) {
		// The organize popup is the latest popup window of the application.
		a.findViewById(R.id.toolbar_button_organize).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Runs the main looper until the running operations.Operation has ended, then takes its last messages. */
	public static boolean operationEnds() throws Exception {
		// Waits at most 10 s; the last idle runs messages the operation posted as it ended.
		// Returns false if it was still working.
		boolean ended = waitFor(() -> !Operation.getInstance().isWorking(), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		return ended;
	}

	/** Snaps the pager to the panel and waits until it is the active one. */
	public static void panel(SolidExplorer a, int panel) throws Exception {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		// The result of the wait is not checked; after 3 s it returns anyway.
		waitFor(() -> a.currentView == panel, 3000);
	}

	/** The path bar's crumbs joined by "/", e.g. "x.zip/a/b". */
	public static String pathBar(SolidExplorer a, int panel) {
		// Children that are not TextViews are skipped, so only the crumbs' labels are joined.
		ViewGroup bar = (ViewGroup) a.pager.getChildAt(panel).findViewById(R.id.topbar_path);
		List<String> crumbs = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView)
				crumbs.add(((TextView) bar.getChildAt(i)).getText().toString());
		return String.join("/", crumbs);
	}

	/**
	 * A new Operation and preferences object (their listeners, history, notifications and values then belong to this
	 * test's application), and a storage manager whose /system stays read-only: the app remounts /system and "/"
	 * through its root shell, which here is the machine's own, so no test may let it.
	 */
	public static void freshSingletons() throws Exception {
		// The next getInstance() of Operation and the next preferences lookup make new objects for
		// this test's application.
		ReflectionHelpers.setStaticField(Operation.class, "instance", null);
		ReflectionHelpers.setStaticField(SolidExplorerApplication.class, "preferences", null);
		// The manager reports /system as read-only and reports every remount as done without
		// running anything.
		ReflectionHelpers.setStaticField(StorageInfoManager.class, "instance", new StorageInfoManager() {
			@Override
			public boolean isSystemReadOnly() {
				return true;
			}

			@Override
			public boolean mountSystemRW() {
				return true;
			}

			@Override
			public boolean mountSystemRO() {
				return true;
			}
		});
	}

	/** Starts the main screen and waits for both listings and the expiry dialog (on top of which the tests work). */
	public static ActivityController<SolidExplorer> main() throws Exception {
		// Returns the controller rather than the activity, so a test can drive the activity's
		// lifecycle further.
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		// Waits 5 s here, while start() waits 10 s.
		if (!waitFor(() -> listing(c.get(), 0) != null && listing(c.get(), 1) != null
				&& ShadowDialog.getLatestDialog() != null, 5000))
			throw new AssertionError("the main screen did not start");
		return c;
	}

	/** The shown view with this id in the newest window that has one: a popup, a dialog, the activity. */
	public static View find(int id) {
		// The window list ends with the newest window, so the loop goes backward; views that are
		// not shown are skipped, so a hidden view with the same id in a newer window is passed
		// over.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = windows.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		return null;
	}

	public static String text(int id) {
		// A missing view ends in a NullPointerException; asked() checks find first.
		return ((TextView) find(id)).getText().toString();
	}

	/** Clicks the shown view with this id (see find) and runs what the click posted. */
	public static void click(int id) throws Exception {
		// A missing view fails with the id's resource name.
		View v = find(id);
		if (v == null)
			throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
		v.performClick();
		// Runs what the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the file-exists dialog to ask about the file named. */
	public static void asked(String name) throws Exception {
		// Checks that the view exists before reading its text, then compares it with the name.
		if (!waitFor(() -> find(R.id.dialog_file_exists_name_1) != null && text(R.id.dialog_file_exists_name_1).equals(name),
				5000))
			throw new AssertionError("not asked about " + name);
	}

	/**
	 * One FTP server on 127.0.0.1 for the whole run, home target/ftp: user "user", password "Secret1", and anonymous
	 * (read-only). Port {@link Ftp#port} speaks FTP and FTPES (AUTH TLS), {@link Ftp#implicitPort} FTPS.
	 */
	public static class Ftp {
		/**
		 * The same absolute home for both users and both listeners.
		 */
		public static final File home = new File("target/ftp").getAbsoluteFile();
		/**
		 * Zero until the server runs; afterwards the ports the listeners were given.
		 */
		public static int port, implicitPort;

		/** Starts the server once and empties its home folder. */
		public static File home() throws Exception {
			if (port == 0) {
				// Keeps the FTP server's logging to warnings and above.
				System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
				// The old keystore is deleted so keytool writes a new one rather than adding to an
				// existing store.
				File keys = new File("target/ftpes.p12");
				keys.delete();
				run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1",
						"-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret");
				SslConfigurationFactory ssl = new SslConfigurationFactory();
				ssl.setKeystoreFile(keys);
				ssl.setKeystoreType("PKCS12");
				ssl.setKeystorePassword("secret");
				FtpServerFactory server = new FtpServerFactory();
				// Two listeners with the same keys: one for plain FTP and AUTH TLS, one with
				// implicit TLS.
				Listener explicit = listener(ssl, false), implicit = listener(ssl, true);
				server.addListener("default", explicit);
				server.addListener("implicit", implicit);
				PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
				// Passwords are kept as plain text, so "Secret1" is matched as written.
				users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
				server.setUserManager(users.createUserManager());
				for (String name : new String[] { "user", "anonymous" }) {
					BaseUser u = new BaseUser();
					u.setName(name);
					// Anonymous gets no password.
					u.setPassword(name.equals("user") ? "Secret1" : null);
					u.setHomeDirectory(home.getPath());
					if (name.equals("user"))
						u.setAuthorities(java.util.Collections.singletonList(new WritePermission()));
					server.getUserManager().save(u);
				}
				server.createServer().start();
				// Both listeners asked for port 0, so the real ports are known only after the
				// server has started.
				port = explicit.getPort();
				implicitPort = implicit.getPort();
			}
			// Empties the home folder on every call, also the first, and makes it again.
			run("rm", "-rf", home.getPath());
			home.mkdirs();
			return home;
		}

		private static Listener listener(SslConfigurationFactory ssl, boolean implicit) {
			DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
			data.setPassiveAddress("127.0.0.1");
			// Port 0 for both the control and the passive data ports lets the system pick free
			// ones.
			data.setPassivePorts("0");
			data.setImplicitSsl(implicit);
			data.setSslConfiguration(ssl.createSslConfiguration());
			ListenerFactory l = new ListenerFactory();
			l.setServerAddress("127.0.0.1");
			l.setPort(0);
			l.setImplicitSsl(implicit);
			l.setSslConfiguration(ssl.createSslConfiguration());
			l.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
			return l.createListener();
		}
	}

	private static String smbServer;

	/**
	 * A samba smbd on 127.0.0.1 for the SMB jobs, started once a run on a free port with a private configuration in
	 * target/smb (SMB1 for jcifs, no NetBIOS), stopped when the run ends. Shares "private" (user smbtest, password
	 * Secret1) and "public" (guest) are the emptied folders target/smb/private and target/smb/public. Returns the
	 * server as the user types it: "127.0.0.1:port".
	 */
	public static String smb() throws Exception {
		File dir = new File("target/smb").getAbsoluteFile();
		if (smbServer == null) {
			int port;
			// A free port is found by binding port 0 and closing the socket; smbd binds that port
			// later.
			try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			// The whole folder, configuration and state included, is made anew once per run.
			run("rm", "-rf", dir.getPath());
			for (String d : new String[] { "private", "public", "var/private" })
				new File(dir, d).mkdirs();
			String conf = "[global]\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n"
					+ "smb ports = " + port + "\nserver min protocol = NT1\nrpc start on demand helpers = no\n"
					+ "load printers = no\ndisable spoolss = yes\nmap to guest = Bad User\n"
					+ "passdb backend = tdbsam:" + dir + "/var/private/passdb.tdb\n";
			// Each directory is named after the option's first word: "private dir" becomes
			// var/private, "state directory" var/state, "ncalrpc dir" var/ncalrpc.
			for (String d : new String[] { "private dir", "state directory", "cache directory", "lock directory", "pid directory", "ncalrpc dir" })
				conf += d + " = " + dir + "/var/" + d.split(" ")[0] + "\n";
			conf += "[private]\npath = " + dir + "/private\nread only = no\nforce user = root\nvalid users = smbtest\n"
					+ "[public]\npath = " + dir + "/public\nread only = no\nforce user = root\nguest ok = yes\n";
			Files.write(Paths.get(dir.getPath(), "smb.conf"), conf.getBytes());
			// The share's user must exist on the system; it is added only if id does not find it.
			if (new ProcessBuilder("id", "smbtest").start().waitFor() != 0)
				run("useradd", "-M", "-s", "/usr/sbin/nologin", "smbtest");
			// With -s smbpasswd reads the new password twice from standard input, so both lines
			// are written and the stream closed.
			Process p = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", "smbtest").start();
			p.getOutputStream().write("Secret1\nSecret1\n".getBytes());
			p.getOutputStream().close();
			if (p.waitFor() != 0)
				throw new IllegalStateException("smbpasswd failed");
			// smbd stays in the foreground as a child of the JVM; its output goes to
			// target/smb/smbd.log.
			final Process smbd = new ProcessBuilder("smbd", "--foreground", "-s", dir + "/smb.conf")
					.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
			// The shutdown hook stops smbd when the run ends.
			Runtime.getRuntime().addShutdownHook(new Thread(smbd::destroy));
			final int at = port;
			// smbd is ready once a TCP connection to its port succeeds; after 10 s the start
			// counts as failed.
			if (!waitFor(() -> {
				try (java.net.Socket s = new java.net.Socket("127.0.0.1", at)) {
					return true;
				} catch (java.io.IOException e) {
					return false;
				}
			}, 10000))
				throw new IllegalStateException("smbd did not start");
			smbServer = "127.0.0.1:" + port;
		}
		// On every call, the first included, the two shares' contents are removed, keeping the
		// shared folders themselves.
		for (String share : new String[] { "private", "public" })
			for (File f : new File(dir, share).listFiles())
				run("rm", "-rf", f.getPath());
		return smbServer;
	}

	/** Opens what a tap in the bookmark manager picked (its result) in the current panel. */
	public static void pick(SolidExplorer a, android.content.Intent result) {
		// Hands the result to the activity as the bookmark manager's OK result.
		a.onActivityResult(SolidExplorer.MANAGE_BOOKMARKS, Activity.RESULT_OK, result);
	}

	/** Shows the panel, as a swipe does. */
	public static void show(SolidExplorer a, int panel) {
		// Runs one second of looper time for the pager's scroll.
		a.pager.snapToScreen(panel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The path bar's crumbs of the panel. */
	public static List<View> crumbs(SolidExplorer a, int panel) {
		android.view.ViewGroup bar = (android.view.ViewGroup) a.pager.getChildAt(panel).findViewById(R.id.topbar_path);
		List<View> crumbs = new ArrayList<View>();
		// Takes every second child, 0, 2, 4 and so on, of the panel's path bar.
		for (int i = 0; i < bar.getChildCount(); i += 2)
			crumbs.add(bar.getChildAt(i));
		return crumbs;
	}

	/** Clicks the toolbar button, then the item of the popup it shows. */
	public static void toolbar(SolidExplorer a, int button, int item) {
		a.findViewById(button).performClick();
		// The popup is the latest popup window of the activity's application.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Long-presses the named row of the current panel and clicks the item of its context menu. */
	public static void menu(SolidExplorer a, String name, int item) {
		// The context menu that the long press opens is the latest dialog.
		longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** Types the text into the input dialog shown last and presses OK. */
	public static void input(String text) {
		// The input dialog must already be the latest dialog; this does not wait for it.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.dialog_input)).setText(text);
		d.findViewById(R.id.dialog_positive_button).performClick();
	}

	/** The first column of the rows the query gives on the search index's database. */
	public static List<String> index(String sql, String... args) {
		// Opens the search index through the app's own OpenHelper; args fill the query's
		// placeholders in order.
		SQLiteDatabase db = new Provider.OpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0));
		db.close();
		return rows;
	}
}
