package pl.lorratec.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.lorratec.explorer.search.Provider;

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

	/** The first column of the rows the query gives on the search index's database. */
	public static List<String> index(String sql, String... args) {
		SQLiteDatabase db = new Provider.OpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0));
		db.close();
		return rows;
	}
}
