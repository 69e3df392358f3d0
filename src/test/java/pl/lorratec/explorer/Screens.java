package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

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
}
