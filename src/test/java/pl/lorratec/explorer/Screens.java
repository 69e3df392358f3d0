package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.lorratec.explorer.SpaceAnalysis.FileStat;

/** Test helpers: the storage folder, running the main looper while the app's threads work, reading the panels. */
public class Screens {

	private static File sdcard;

	/**
	 * An empty target/sdcard that stands for the external storage. The app finds storage devices in the output of
	 * `mount` and keeps them for the whole run, so it is one folder for every test, made a mount point once.
	 */
	public static File sdcard() throws Exception {
		if (sdcard == null) {
			File dir = new File("target/sdcard").getAbsoluteFile();
			dir.mkdirs();
			if (!new String(Files.readAllBytes(Paths.get("/proc/mounts"))).contains(" " + dir + " "))
			{
				run("mount", "--bind", dir.getPath(), dir.getPath());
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
		for (File f : sdcard.listFiles())
			run("rm", "-rf", f.getPath());
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		return sdcard;
	}

	public static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", command) + " failed");
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	public static void settle(Activity activity, long millis) throws Exception {
		waitFor(() -> false, millis);
	}

	/** The names the panel's explorer lists, or null before its first listing. */
	public static List<String> listing(Activity activity, int panel) {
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
		final SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		if (!waitFor(() -> listing(a, 0) != null && listing(a, 1) != null && ShadowDialog.getLatestDialog() != null, 10000))
			throw new AssertionError("no listing");
		return a;
	}

	private static View row(SolidExplorer a, String name) {
		AbsListView list = (AbsListView) a.listViews[a.currentView].getView();
		return list.getChildAt(listing(a, a.currentView).indexOf(name) - list.getFirstVisiblePosition());
	}

	/** Taps the named row of the current panel. */
	public static void tap(SolidExplorer a, String name) {
		AbsListView list = (AbsListView) a.listViews[a.currentView].getView();
		int pos = listing(a, a.currentView).indexOf(name);
		list.performItemClick(row(a, name), pos, pos);
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Holds a finger on the named row's label until the long press fires: the context menu. */
	public static void longPress(SolidExplorer a, String name) {
		View list = a.listViews[a.currentView].getView(), row = row(a, name);
		float x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		touch(list, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the named row's icon, which checks the row. */
	public static void check(SolidExplorer a, String name) {
		View list = a.listViews[a.currentView].getView(), row = row(a, name), icon = row.findViewById(R.id.icon);
		float x = icon.getLeft() + icon.getWidth() / 2, y = row.getTop() + icon.getTop() + icon.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		// The list lays its rows out again before it takes the next touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Long-presses the named row of the current panel and picks Properties in its context menu; starts FileStat. */
	public static FileStat properties(SolidExplorer a, String name) throws Exception {
		longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_props).performClick();
		return Robolectric.buildActivity(FileStat.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** The panel's list (or grid) view. */
	public static AbsListView list(SolidExplorer activity, int panel) {
		return (AbsListView) activity.listViews[panel];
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
			try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			run("rm", "-rf", dir.getPath());
			for (String d : new String[] { "private", "public", "var/private" })
				new File(dir, d).mkdirs();
			String conf = "[global]\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n"
					+ "smb ports = " + port + "\nserver min protocol = NT1\nrpc start on demand helpers = no\n"
					+ "load printers = no\ndisable spoolss = yes\nmap to guest = Bad User\n"
					+ "passdb backend = tdbsam:" + dir + "/var/private/passdb.tdb\n";
			for (String d : new String[] { "private dir", "state directory", "cache directory", "lock directory", "pid directory", "ncalrpc dir" })
				conf += d + " = " + dir + "/var/" + d.split(" ")[0] + "\n";
			conf += "[private]\npath = " + dir + "/private\nread only = no\nforce user = root\nvalid users = smbtest\n"
					+ "[public]\npath = " + dir + "/public\nread only = no\nforce user = root\nguest ok = yes\n";
			Files.write(Paths.get(dir.getPath(), "smb.conf"), conf.getBytes());
			if (new ProcessBuilder("id", "smbtest").start().waitFor() != 0)
				run("useradd", "-M", "-s", "/usr/sbin/nologin", "smbtest");
			Process p = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", "smbtest").start();
			p.getOutputStream().write("Secret1\nSecret1\n".getBytes());
			p.getOutputStream().close();
			if (p.waitFor() != 0)
				throw new IllegalStateException("smbpasswd failed");
			final Process smbd = new ProcessBuilder("smbd", "--foreground", "-s", dir + "/smb.conf")
					.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(smbd::destroy));
			final int at = port;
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
		for (String share : new String[] { "private", "public" })
			for (File f : new File(dir, share).listFiles())
				run("rm", "-rf", f.getPath());
		return smbServer;
	}
}
