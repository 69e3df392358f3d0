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

	/**
	 * Closes the bookmark fragments' static databases, which stay open on the folder of an earlier test's
	 * application when its activity was not destroyed.
	 */
	public static void closeBookmarkDatabases() {
		pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment.closeDB();
		pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment.closeDB();
		pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment.closeDB();
		pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment.closeDB();
		pl.lorratec.explorer.cloud.CloudBookmarksFragment.closeDB();
	}

	/** Opens what a tap in the bookmark manager picked (its result) in the current panel. */
	public static void pick(SolidExplorer a, android.content.Intent result) {
		a.onActivityResult(SolidExplorer.MANAGE_BOOKMARKS, Activity.RESULT_OK, result);
	}

	/** Shows the panel, as a swipe does. */
	public static void show(SolidExplorer a, int panel) {
		a.pager.snapToScreen(panel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The path bar's crumbs of the panel. */
	public static List<View> crumbs(SolidExplorer a, int panel) {
		android.view.ViewGroup bar = (android.view.ViewGroup) a.pager.getChildAt(panel).findViewById(R.id.topbar_path);
		List<View> crumbs = new ArrayList<View>();
		for (int i = 0; i < bar.getChildCount(); i += 2)
			crumbs.add(bar.getChildAt(i));
		return crumbs;
	}

	/** Clicks the toolbar button, then the item of the popup it shows. */
	public static void toolbar(SolidExplorer a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Long-presses the named row of the current panel and clicks the item of its context menu. */
	public static void menu(SolidExplorer a, String name, int item) {
		longPress(a, name);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** Types the text into the input dialog shown last and presses OK. */
	public static void input(String text) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.dialog_input)).setText(text);
		d.findViewById(R.id.dialog_positive_button).performClick();
	}
}
