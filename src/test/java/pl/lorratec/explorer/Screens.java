package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.lorratec.explorer.gui.HorizontalPager;
import pl.lorratec.explorer.operations.Operation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

	/** Taps the row of the panel's list that shows the name. */
	public static void tap(SolidExplorer a, int panel, String name) {
		((AdapterView<?>) a.listViews[panel]).performItemClick(null, listing(a, panel).indexOf(name), 0);
	}

	/** Long-presses the row that shows the name; returns the context menu it opens. */
	public static Dialog contextMenu(SolidExplorer a, int panel, String name) {
		AdapterView<?> list = (AdapterView<?>) a.listViews[panel];
		list.getOnItemLongClickListener().onItemLongClick(list, null, listing(a, panel).indexOf(name), 0);
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the item of the context menu of the row that shows the name. */
	public static void menu(SolidExplorer a, int panel, String name, int item) {
		contextMenu(a, panel, name).findViewById(item).performClick();
	}

	/** Clicks the item (paste, delete...) of the toolbar's organize popup. */
	public static void organize(SolidExplorer a, int item) {
		a.findViewById(R.id.toolbar_button_organize).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Runs the main looper until the running operations.Operation has ended, then takes its last messages. */
	public static boolean operationEnds() throws Exception {
		boolean ended = waitFor(() -> !Operation.getInstance().isWorking(), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		return ended;
	}

	/** Starts the main activity and waits for both panels' first listings. */
	public static SolidExplorer start() throws Exception {
		SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		waitFor(() -> listing(a, 0) != null && listing(a, 1) != null, 5000);
		return a;
	}

	/** Snaps the pager to the panel and waits until it is the active one. */
	public static void panel(SolidExplorer a, int panel) throws Exception {
		((HorizontalPager) a.findViewById(R.id.horizontal_pager)).snapToScreen(panel);
		waitFor(() -> a.currentView == panel, 3000);
	}

	/** The path bar's crumbs joined by "/", e.g. "x.zip/a/b". */
	public static String pathBar(SolidExplorer a, int panel) {
		ViewGroup bar = (ViewGroup) a.pager.getChildAt(panel).findViewById(R.id.topbar_path);
		List<String> crumbs = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView)
				crumbs.add(((TextView) bar.getChildAt(i)).getText().toString());
		return String.join("/", crumbs);
	}
}
