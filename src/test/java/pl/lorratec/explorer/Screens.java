package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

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
						run("umount", dir.getPath());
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
		freshSingletons();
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

	/**
	 * A new Operation and preferences object (their listeners, history, notifications and values then belong to this
	 * test's application), and a storage manager whose /system stays read-only: the app remounts /system and "/"
	 * through its root shell, which here is the machine's own, so no test may let it.
	 */
	public static void freshSingletons() throws Exception {
		Field operation = Operation.class.getDeclaredField("instance");
		operation.setAccessible(true);
		operation.set(null, null);
		Field preferences = SolidExplorerApplication.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		Field storage = StorageInfoManager.class.getDeclaredField("instance");
		storage.setAccessible(true);
		storage.set(null, new StorageInfoManager() {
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
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		if (!waitFor(() -> listing(c.get(), 0) != null && listing(c.get(), 1) != null
				&& ShadowDialog.getLatestDialog() != null, 5000))
			throw new AssertionError("the main screen did not start");
		return c;
	}

	/** The shown view with this id in the newest window that has one: a popup, a dialog, the activity. */
	public static View find(int id) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = windows.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		return null;
	}

	public static String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/** Clicks the shown view with this id (see find) and runs what the click posted. */
	public static void click(int id) throws Exception {
		View v = find(id);
		if (v == null)
			throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the file-exists dialog to ask about the file named. */
	public static void asked(String name) throws Exception {
		if (!waitFor(() -> find(R.id.dialog_file_exists_name_1) != null && text(R.id.dialog_file_exists_name_1).equals(name),
				5000))
			throw new AssertionError("not asked about " + name);
	}
}
