/*
 * Exercises the FileStat properties screen on single files, images, folders, multi-item selections
 * and remote items. Tests open it from the list through Screens, through the organize popup, or by
 * handing items to FileStat.setSource and building the activity directly. For folders a background
 * walk fills four pager pages (summary, overview, types, top files), and the tests wait for it by
 * polling the progress circles or by joining the walk thread. The storage gets a fixed StatFs so
 * disk usage figures are predictable, and native graphics mode lets the pie chart be drawn into a
 * bitmap and sampled.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.DropboxExplorer.DropboxFile;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileStatTest {

	private File sdcard;

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		// The storage's file system: 1000 blocks of 4 KB, 400 of them free
		ShadowStatFs.registerStats(sdcard, 1000, 400, 400);
	}

	/**
	 * Creates the parent folders and writes size zero bytes, so the sizes shown on screen follow
	 * from size alone; returns the file for chaining.
	 */
	private static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/**
	 * Unlike the other test classes, only the first panel's listing is awaited, since these tests
	 * use panel 0 alone.
	 */
	private static SolidExplorer start() throws Exception {
		final SolidExplorer a = Robolectric.buildActivity(SolidExplorer.class).setup().get();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null, 5000));
		return a;
	}

	/** Taps the row's icon, which checks the row. */
	private static void check(SolidExplorer a, String name) {
		AbsListView list = Screens.list(a, 0);
		View row = list.getChildAt(Screens.listing(a, 0).indexOf(name));
		View icon = row.findViewById(R.id.icon);
		// The touch falls on the icon's horizontal centre and the row's vertical centre; a 50 ms
		// press counts as a tap there, which checks the row instead of opening it.
		float x = icon.getLeft() + icon.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Properties of the checked rows, from the toolbar's organize popup. */
	private static FileStat organizeProperties(SolidExplorer a) throws Exception {
		a.findViewById(R.id.toolbar_button_organize).performClick();
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.properties).performClick();
		// The properties item starts FileStat with an intent, which is then built into a full
		// activity.
		return Robolectric.buildActivity(FileStat.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The texts of the views with this id, row by row. */
	private static List<String> column(View table, int id) {
		List<String> texts = new ArrayList<String>();
		// Rows without a view of this id are skipped, so the list has one entry per row that has
		// one.
		for (int i = 0; i < ((ViewGroup) table).getChildCount(); i++) {
			View v = ((ViewGroup) table).getChildAt(i).findViewById(id);
			if (v != null)
				texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	private static View page(FileStat stat, int i) {
		// The i-th item of the pager's adapter, reached through its view; index 0 is the summary
		// page whose table holds size and counts.
		return stat.adapter.getItem(i).getView();
	}

	/** Waits until the walk's results are on every page (a page replays results that came before it after a delay). */
	private static void walked(final FileStat stat) throws Exception {
		assertTrue(Screens.waitFor(() -> {
			// Each poll first advances the main looper by 600 ms so delayed replays can run; pages
			// 1 to 3 are done when their progress circles are gone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			for (int i = 1; i < 4; i++)
				if (page(stat, i).findViewById(R.id.filestat_progress_circle).getVisibility() != View.GONE)
					return false;
			return true;
		}, 5000));
	}

	@Test
	public void fileShowsItsInfoAttributesAndDiskUsagePie() throws Exception {
		// 409600 bytes are exactly 100 of the 4096-byte blocks, shown as 400.0 kB at 1024 bytes a
		// kB.
		write(new File(sdcard, "a.txt"), 409600);
		FileStat stat = Screens.properties(start(), "a.txt");
		View root = stat.getWindow().getDecorView();
		assertEquals("a.txt", text(root, R.id.name));
		View table = root.findViewById(R.id.file_properties_primary_table);
		assertEquals(Arrays.asList("Location", "Type", "Last modified", "Size"), column(table, R.id.label));
		// Only location and type are compared exactly; the last-modified value depends on when the
		// file was written.
		assertEquals(Arrays.asList(sdcard.getPath(), "text/plain"), column(table, R.id.value).subList(0, 2));
		assertEquals("400.0 kB", column(table, R.id.value).get(3));
		assertTrue(((CheckBox) root.findViewById(R.id.read)).isChecked());
		assertTrue(((CheckBox) root.findViewById(R.id.write)).isChecked());
		assertFalse(((CheckBox) root.findViewById(R.id.hidden)).isChecked());
		assertEquals(View.GONE, root.findViewById(R.id.file_properties_permissions_container).getVisibility());
		// 100 of 1000 blocks are this file, 500 others are used, 400 are free
		View legend = root.findViewById(R.id.file_properties_chart_legend);
		assertEquals(Arrays.asList("10.0%", "50.0%", "40.0%"), column(legend, R.id.chart_legend_item_color));
		// Other used space is 500 blocks, or 2048000 bytes, about 1.95 MB at 1048576 bytes a MB.
		assertEquals(Arrays.asList("400.0 kB", "1.95 MB", "1.55 MB"), column(legend, R.id.chart_legend_item_percent));
		// The pie's slices start at 30 degrees, clockwise: this item (36 degrees), other used (180), free (144)
		View chart = root.findViewById(R.id.file_properties_chart);
		// The chart is drawn into an ARGB bitmap of its own size so that single pixels can be
		// compared with the expected colors.
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		float cx = b.getWidth() / 2f, cy = (b.getHeight() - 25) / 2f; // 25 px: the pie's default thickness
		int[] expected = { -14669008, -11636360, -11556424 };
		// Each angle is the middle of its slice: the item spans 30 to 66 degrees (middle 48),
		// other used 66 to 246 (middle 156), and free 246 to 390 (middle 318).
		double[] angles = { 48, 156, 318 };
		for (int i = 0; i < 3; i++) {
			double r = Math.toRadians(angles[i]);
			// Screen y grows downward, so adding sin(r) turns the angles clockwise, the same
			// direction as the slices.
			assertEquals(expected[i], b.getPixel((int) (cx + cx / 2 * Math.cos(r)), (int) (cy + cy / 2 * Math.sin(r))));
		}
	}

	@Test
	public void closingAnImagesPropertiesLeavesItsThumbnailToTheList() throws Exception {
		// A 200 by 100 PNG is enough for the list to load a thumbnail for p.png, its only row.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(sdcard, "p.png"));
		SolidExplorer a = start();
		final ImageView icon = (ImageView) Screens.list(a, 0).getChildAt(0).findViewById(R.id.icon);
		// The loader thread is read by reflection so the test can tell when it is waiting.
		final Thread loader = ReflectionHelpers.getField(ThumbnailManager.getInstance(), "thumbnailLoaderThread");
		// Until the loader waits for more, a later load of the same file may still replace the cached thumbnail
		assertTrue(Screens.waitFor(() -> loader.getState() == Thread.State.WAITING && icon.getScaleType() == ImageView.ScaleType.CENTER_CROP, 5000));
		// The properties screen gets the same file as the listed thumbnail, then runs through its
		// whole lifecycle to destruction.
		FileStat.setSource(new CBItem[] { new CBFile(new File(sdcard, "p.png").getPath()) });
		Robolectric.buildActivity(FileStat.class).setup().pause().stop().destroy();
		// After FileStat is destroyed, the list's bitmap must still be usable, not recycled.
		assertFalse(((BitmapDrawable) icon.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void jpegShowsItsExifDetails() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A real 4 by 3 JPEG gives the width and height rows their values.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", image);
		byte[] jpeg = image.toByteArray();
		FileOutputStream out = new FileOutputStream(new File(sdcard, "pic.jpg"));
		// The first two bytes are the JPEG start-of-image marker; the extra segment goes right
		// after them and the rest of the image follows unchanged.
		out.write(jpeg, 0, 2);
		// An APP1 segment whose EXIF IFD0 holds the Make "Acme" and the Model "X1"
		out.write(Base64.decode("/+EAM0V4aWYAAE1NACoAAAAIAAIBDwACAAAABQAAACYBEAACAAAAA1gxAAAAAAAAQWNtZQA=", 0));
		out.write(jpeg, 2, jpeg.length - 2);
		out.close();
		FileStat stat = Screens.properties(start(), "pic.jpg");
		View table = stat.findViewById(R.id.file_properties_additional_table);
		// The additional table becomes visible for this file and lists the image size before the
		// camera fields.
		assertEquals(View.VISIBLE, table.getVisibility());
		assertEquals(Arrays.asList("Width", "Height", "Manufacturer", "Camera model"), column(table, R.id.label));
		assertEquals(Arrays.asList("4 pixels", "3 pixels", "Acme", "X1"), column(table, R.id.value));
	}

	@Test
	public void folderFillsTheFourTabsFromTheWalk() throws Exception {
		File d = new File(sdcard, "d");
		// Four files of different kinds, 6500 bytes in all, two of them inside sub.
		write(new File(d, "a.txt"), 1000);
		write(new File(d, "b.mp3"), 3000);
		write(new File(d, "sub/c.jpg"), 2000);
		write(new File(d, "sub/e.zip"), 500);
		FileStat stat = Screens.properties(start(), "d");
		walked(stat);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) stat.findViewById(R.id.swipe_tabs)).getChildAt(0);
		// The pager has four tabs; clicking the last one selects page 3.
		assertEquals(4, tabs.getChildCount());
		assertEquals("Top 10 files", ((TextView) tabs.getChildAt(3)).getText().toString());
		tabs.getChildAt(3).performClick();
		assertEquals(3, ((ViewPager) stat.findViewById(R.id.pager)).getCurrentItem());
		List<String> values = column(page(stat, 0).findViewById(R.id.file_properties_primary_table), R.id.value);
		// Index 3 is the size, 6500 bytes shown as 6.3 kB, and index 4 is the file count of the
		// whole tree, 4.
		assertEquals(Arrays.asList("6.3 kB", "4"), values.subList(3, 5));
		View overview = page(stat, 1).findViewById(R.id.filestat_summary_table);
		// The folder's direct children ordered by size: b.mp3 at 3000, sub at 2500 (c.jpg plus
		// e.zip), a.txt at 1000.
		assertEquals(Arrays.asList("b.mp3", "sub", "a.txt"), column(overview, R.id.chart_legend_item_label));
		View types = page(stat, 2).findViewById(R.id.filestat_summary_table);
		// Kinds are not ordered by size here: Documents (1000 bytes) comes before Music files
		// (3000).
		assertEquals(Arrays.asList("Documents", "Music files", "Pictures", "Archives"), column(types, R.id.chart_legend_item_label));
		assertEquals(Arrays.asList("15.35%", "46.15%", "30.75%", "7.65%"), column(types, R.id.chart_legend_item_percent));
		View top = page(stat, 3).findViewById(R.id.filestat_summary_table);
		// Every file of the tree, nested ones included, ranked by size: 3000, 2000, 1000, 500.
		assertEquals(Arrays.asList("b.mp3", "c.jpg", "a.txt", "e.zip"), column(top, R.id.ranking_table_item_label));
	}

	@Test
	public void selectionOfFilesShowsTotalsWithoutAttributes() throws Exception {
		write(new File(sdcard, "a.txt"), 1000);
		write(new File(sdcard, "b.mp3"), 3000);
		SolidExplorer a = start();
		// Checking two rows makes a multi-item selection, whose properties show totals.
		check(a, "a.txt");
		check(a, "b.mp3");
		final FileStat stat = organizeProperties(a);
		final View table = stat.findViewById(R.id.file_properties_primary_table);
		// 4000 bytes are shown as 3.9 kB; the wait covers the totals being computed after the
		// screen opens.
		assertTrue(Screens.waitFor(() -> column(table, R.id.value).contains("3.9 kB"), 5000));
		assertEquals("2 files", text(stat.getWindow().getDecorView(), R.id.name));
		// With only files selected no tabs are shown, and the attributes section is hidden.
		assertEquals(View.GONE, stat.findViewById(R.id.swipe_tabs).getVisibility());
		assertEquals(Arrays.asList("Location", "Size", "Files", "Folders"), column(table, R.id.label));
		// The file count 2 and folder count 0 follow the Location and Size rows.
		assertEquals(Arrays.asList("2", "0"), column(table, R.id.value).subList(2, 4));
		assertEquals(View.GONE, stat.findViewById(R.id.file_properties_attrs).getVisibility());
	}

	@Test
	public void selectionWithAFolderSortsAndRanksTheSelectedFilesToo() throws Exception {
		// The folder d holds one 2000-byte file, so the selection totals 6000 bytes.
		write(new File(sdcard, "d/c.jpg"), 2000);
		write(new File(sdcard, "a.txt"), 1000);
		write(new File(sdcard, "b.mp3"), 3000);
		SolidExplorer a = start();
		check(a, "d");
		check(a, "a.txt");
		check(a, "b.mp3");
		FileStat stat = organizeProperties(a);
		walked(stat);
		// The title counts the three checked items, the folder included.
		assertEquals("3 files", text(stat.getWindow().getDecorView(), R.id.name));
		List<String> values = column(page(stat, 0).findViewById(R.id.file_properties_primary_table), R.id.value);
		// After Location come the size, 6000 bytes shown as 5.85 kB, then 3 files found (c.jpg,
		// a.txt, b.mp3) and 1 folder, d.
		assertEquals(Arrays.asList("5.85 kB", "3", "1"), values.subList(1, 4));
		View overview = page(stat, 1).findViewById(R.id.filestat_summary_table);
		// The selected items, not a folder's children, are the overview's entries, ordered by
		// size: 3000, 2000, 1000.
		assertEquals(Arrays.asList("b.mp3", "d", "a.txt"), column(overview, R.id.chart_legend_item_label));
		View types = page(stat, 2).findViewById(R.id.filestat_summary_table);
		assertEquals(Arrays.asList("Documents", "Music files", "Pictures"), column(types, R.id.chart_legend_item_label));
		View top = page(stat, 3).findViewById(R.id.filestat_summary_table);
		// The ranking includes c.jpg from inside d alongside the two selected files.
		assertEquals(Arrays.asList("b.mp3", "c.jpg", "a.txt"), column(top, R.id.ranking_table_item_label));
	}

	/** The walk of a small folder can end before the pager first lays out its pages. */
	@Test
	public void countsThatArriveBeforeThePagesAreLaidOutAreShown() throws Exception {
		// Two tiny files keep the walk short, so it can finish before the first layout.
		write(new File(sdcard, "d/a.txt"), 10);
		write(new File(sdcard, "d/b.txt"), 10);
		FileStat.setSource(new CBItem[] { new CBFile(new File(sdcard, "d").getPath()) });
		// The lifecycle stops short of visible(), so the pager has not laid out its pages yet.
		ActivityController<FileStat> c = Robolectric.buildActivity(FileStat.class).create().start().postCreate(null).resume();
		((Thread) ReflectionHelpers.getField(c.get(), "thread")).join();
		// Delivers the results the finished walk posted, all before the pages exist.
		shadowOf(Looper.getMainLooper()).idle();
		// Only now are the pages laid out; the count at index 4 must still show the two files.
		c.visible();
		assertEquals("2", column(page(c.get(), 0).findViewById(R.id.file_properties_primary_table), R.id.value).get(4));
	}

	/** Left at once: the walk's results still queued for the screen find it gone; started again with no items, it closes. */
	@Test
	public void leavingBeforeTheWalkIsShownAndStartingAgainWithoutItemsKeepTheAppAlive() throws Exception {
		write(new File(sdcard, "d/a.txt"), 10);
		// The main activity runs first, as it would when FileStat is opened from it.
		start();
		FileStat.setSource(new CBItem[] { new CBFile(new File(sdcard, "d").getPath()) });
		ActivityController<FileStat> c = Robolectric.buildActivity(FileStat.class).create();
		((Thread) ReflectionHelpers.getField(c.get(), "thread")).join();
		// Destroying right after the walk ends leaves its posted results queued; idling then runs
		// them against the destroyed activity.
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// No setSource call comes before this second FileStat, and it is expected to be finishing
		// right after setup.
		assertTrue(Robolectric.buildActivity(FileStat.class).setup().get().isFinishing());
	}

	@Test
	public void selectionOfRemoteItemsShowsNoLocalDiskUsage() throws Exception {
		// Every local path has a file system; a remote item's path says nothing about it
		ShadowStatFs.registerStats("/", 1000, 400, 400);
		// Two remote files of 1000 bytes each, 2000 bytes in all, shown as 1.95 kB.
		CBItem[] items = new CBItem[2];
		for (int i = 0; i < 2; i++) {
			DropboxAPI.Entry e = new DropboxAPI.Entry();
			e.path = "/f" + i + ".txt";
			e.bytes = 1000;
			items[i] = new DropboxFile(null, e);
		}
		FileStat.setSource(items);
		final FileStat stat = Robolectric.buildActivity(FileStat.class).setup().get();
		final View table = stat.findViewById(R.id.file_properties_primary_table);
		assertTrue(Screens.waitFor(() -> column(table, R.id.value).contains("1.95 kB"), 5000));
		// The disk usage section stays hidden even though the root path has registered stats.
		assertEquals(View.GONE, stat.findViewById(R.id.file_properties_usage).getVisibility());
	}
}
