/*
 * Drives the two-panel SolidExplorer screen through its own views and intents under Robolectric,
 * against a folder from Screens.sdcard. start builds the activity and waits until both panels list
 * something and no FileExplorer$BrowseThread is alive, since listing runs on that background
 * thread. expect polls for an exact listing, settles the main looper, then asserts, so a mismatch
 * fails showing the last listing. The application object holds the explorers: explorer[panel] is
 * what each panel shows, and explorerStack keeps the explorers that were put aside, which several
 * tests inspect. Archives are built on the fly as zip, tar.gz and a hand-written RAR.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.BoxExplorer.BoxExplorer;
import pl.lorratec.explorer.DropboxExplorer.DropboxExplorer;
import pl.lorratec.explorer.FTPExplorer.FTPExplorer;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.RARExplorer.RARExplorer;
import pl.lorratec.explorer.SFTPExplorer.SFTPExplorer;
import pl.lorratec.explorer.SMBExplorer.SMBExplorer;
import pl.lorratec.explorer.TARExplorer.TARExplorer;
import pl.lorratec.explorer.ZIPExplorer.ZipExplorer;
import pl.lorratec.explorer.gui.MyGridView;
import pl.lorratec.explorer.gui.MyListView;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

/** The main screen's browsing and panel jobs, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private File sd;
	private ActivityController<SolidExplorer> controller;
	private SolidExplorer a;

	@Before
	public void storage() throws Exception {
		sd = Screens.sdcard();
		// Clearing these before each test keeps view mode, sort and filter choices from one test
		// out of the next.
		SolidExplorerApplication.getPreferences().edit().clear().commit(); // the app keeps them in a static field
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(SolidExplorer.class).setup();
		a = controller.get();
		// Both listings must be non-null with no listing thread alive, within 5 s. settle then
		// runs whatever the listing posted.
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0) != null && Screens.listing(a, 1) != null && !browsing(), 5000));
		settle();
	}

	/** A listing thread is still alive: a browse now would wait for it to end. */
	private static boolean browsing() {
		// Matches on the end of the class name because the thread class is nested in FileExplorer.
		// A live thread of that class from any panel counts.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("FileExplorer$BrowseThread"));
	}

	/** Runs what is due in the next second: animations, delayed posts. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Explorer explorer(int panel) {
		return ((SolidExplorerApplication) a.getApplication()).explorer[panel];
	}

	private Stack<Explorer> stack() {
		return ((SolidExplorerApplication) a.getApplication()).explorerStack;
	}

	/** Waits until the panel lists these names, in this order. */
	private void expect(int panel, String... names) throws Exception {
		List<String> want = Arrays.asList(names);
		// The wait's result is ignored on purpose: the assertion after settling is what reports a
		// mismatch.
		Screens.waitFor(() -> want.equals(Screens.listing(a, panel)) && !browsing(), 5000);
		settle();
		assertEquals(want, Screens.listing(a, panel));
	}

	private void tap(String name) {
		// Takes the position from the current panel's listing. performItemClick with a null view
		// runs the item-click handler as a tap would.
		int position = Screens.listing(a, a.currentView).indexOf(name);
		((AdapterView<?>) a.listViews[a.currentView]).performItemClick(null, position, position);
	}

	private void browse(File dir) {
		// Delivers an ACTION_BROWSE_TO intent to the running activity, with the folder in the path
		// extra.
		controller.newIntent(new Intent(SolidExplorer.ACTION_BROWSE_TO).putExtra("path", dir.getPath()));
	}

	/** The view of the popup shown last. */
	private static View popup(int id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p.getContentView().findViewById(id);
	}

	private static void touch(View v, int action, long down, long time, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
	}

	private int icon(int panel) {
		// Returns the resource id that the panel's icon drawable was created from, as
		// Robolectric's shadow records it.
		return shadowOf(a.explorerIcon[panel].getDrawable()).getCreatedFromResId();
	}

	private boolean listShown(int panel) {
		// A panel counts as showing its list only when the list is visible and the progress view
		// is gone.
		return ((View) a.listViews[panel]).getVisibility() == View.VISIBLE
				&& a.browseProgressViews[panel].getVisibility() == View.GONE;
	}

	private static File zip(File f, String entry) throws Exception {
		// The archive holds one empty entry, which is enough for its name to be listed.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry(entry));
		out.close();
		return f;
	}

	/** A RAR (format 1.5 to 4) holding one empty stored file. */
	private static File rar(File f, String name) throws Exception {
		// The file-header body is 25 fixed bytes followed by the name, so the buffer is 25 plus
		// the name length, and that length is also written into the header.
		ByteBuffer file = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		file.putInt(0).putInt(0).put((byte) 0).putInt(0).putInt(0x210000).put((byte) 20).put((byte) 0x30)
				.putShort((short) name.length()).putInt(0x20).put(name.getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A signature comes first, then three blocks, each framed by rarBlock.
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		rarBlock(out, 0x73, 0, new byte[6]);
		rarBlock(out, 0x74, 0x8000, file.array());
		rarBlock(out, 0x7b, 0x4000, new byte[0]);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
		// Each block is written as a CRC followed by type, flags, total size and body. The size
		// also counts the CRC, so it is 7 plus the body length: 2 for the CRC, 1 for the type, 2
		// for the flags and 2 for the size.
		ByteBuffer b = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		crc.update(b.array());
		// Only the low 16 bits of the CRC32 over type, flags, size and body are written, low byte
		// first.
		out.write(new byte[] { (byte) crc.getValue(), (byte) (crc.getValue() >> 8) });
		out.write(b.array());
	}

	@Test
	public void tappingAFolderOpensItAndBackReturnsToTheSameScrollPosition() throws Exception {
		// Thirty folders, d00 to d29, each with a subfolder named in, so the list scrolls and each
		// folder opens to one entry.
		for (int i = 0; i < 30; i++)
			new File(sd, String.format("d%02d/in", i)).mkdirs();
		start();
		a.listViews[0].setSelection(20);
		settle();
		tap("d20");
		expect(0, "in");
		a.onBackPressed();
		assertTrue(Screens.waitFor(() -> Screens.listing(a, 0).size() == 30, 5000));
		settle();
		// The list was scrolled so that d20 came first, and after Back the first visible position
		// must be 20 again.
		assertEquals(20, a.listViews[0].getFirstVisiblePosition());
	}

	@Test
	public void pathBarCrumbsNameTheDeviceAndEachFolderAndBrowseThere() throws Exception {
		new File(sd, "a/b/c").mkdirs();
		start();
		tap("a");
		expect(0, "b");
		tap("b");
		expect(0, "c");
		ViewGroup bar = (ViewGroup) a.pager.getChildAt(0).findViewById(R.id.topbar_path);
		assertEquals(6, bar.getChildCount()); // device, a, b: each with a separator
		assertEquals("b", ((TextView) bar.getChildAt(4)).getText().toString());
		// Child 2 is the crumb for a, because every crumb is followed by its separator. Tapping it
		// lists b, and tapping child 0, the device, lists a.
		bar.getChildAt(2).performClick();
		expect(0, "b");
		bar.getChildAt(0).performClick();
		expect(0, "a");
		String device = StorageInfoManager.getInstance().getStorageDeviceForPath(sd.getPath()).getName();
		assertEquals(device, ((TextView) bar.getChildAt(0)).getText().toString());
	}

	@Test
	public void systemRootFromTheJumpMenuIsListedThroughTheShellAndTwoBacksLeave() throws Exception {
		start();
		a.findViewById(R.id.toolbar_button_jump).performClick();
		popup(R.id.jump_to_device).performClick();
		View root = popup(SolidExplorer.STORAGE_DEVICES_LIST_ITEM_ID);
		// The system root's entry in the device list carries / as its tag.
		assertEquals("/", root.getTag());
		root.performClick();
		TreeSet<String> want = new TreeSet<String>();
		for (String name : new File("/").list())
			if (!name.startsWith("."))
				want.add(name);
		// The listing is compared with the host root's names that do not start with a dot, as
		// sets, so the order does not matter.
		assertTrue(Screens.waitFor(() -> "/".equals(explorer(0).getAbsolutePath())
				&& want.equals(new TreeSet<String>(Screens.listing(a, 0))), 5000));
		settle();
		assertTrue(explorer(0).getFileAtPosition(Screens.listing(a, 0).indexOf("usr")).isDirectory());
		TextView crumb = (TextView) ((ViewGroup) a.pager.getChildAt(0).findViewById(R.id.topbar_path)).getChildAt(0);
		assertEquals(a.getString(R.string.System_root), crumb.getText().toString());
		// The first Back at the system root only shows a toast and keeps the activity open, and
		// the second Back finishes it.
		a.onBackPressed();
		assertEquals("Press once again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void hiddenFilesShowWithThePreferenceOnAndOffTheStorageDevice() throws Exception {
		// This folder lies outside the storage device and is recreated on each run.
		File off = new File("target/offdevice").getAbsoluteFile();
		Screens.run("rm", "-rf", off.getPath());
		new File(off, "b").mkdirs();
		new File(off, "a").createNewFile();
		new File(off, ".h").createNewFile();
		new File(sd, "v").createNewFile();
		new File(sd, ".h").createNewFile();
		start();
		expect(0, "v");
		browse(off);
		// Off the device, the hidden .h is left out while the preference is off, and the folder
		// lists before the file.
		expect(0, "b", "a");
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_hidden_files", true).commit(); // as Settings does
		browse(off);
		expect(0, "b", ".h", "a");
		// Back on the device, .h is now listed too.
		browse(sd);
		expect(0, ".h", "v");
	}

	@Test
	public void aFolderOpenedWhileTheShellStillListsIsListedAndLeavingThenEndsTheListingQuietly() throws Exception {
		File off = new File("target/offdevice").getAbsoluteFile();
		Screens.run("rm", "-rf", off.getPath());
		new File(off, "b").mkdirs();
		new File(sd, "v").createNewFile();
		start();
		browse(off);
		browse(sd); // while the shell still lists off
		expect(0, "v");
		List<Throwable> died = new ArrayList<Throwable>();
		// Records any uncaught exception from any thread, so a listing thread dying as its
		// explorer closes makes the test fail.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		browse(off);
		controller.pause().stop().destroy(); // closes the panels' explorers
		assertTrue(Screens.waitFor(() -> !browsing(), 5000));
		assertEquals(new ArrayList<Throwable>(), died);
	}

	@Test
	public void imageRowsShowTheirThumbnail() throws Exception {
		// A 200 x 100 image: the wait polls for its row icon to switch to CENTER_CROP, which marks
		// the thumbnail as shown.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(sd, "p.png"));
		start();
		final ImageView icon = (ImageView) ((ViewGroup) a.listViews[0]).getChildAt(0).findViewById(R.id.icon);
		assertTrue(Screens.waitFor(() -> icon.getScaleType() == ImageView.ScaleType.CENTER_CROP, 5000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appArchiveRowsShowTheAppsIconAlsoWhenItIsNoBitmap() throws Exception {
		// An app archive, built by aapt as the app itself is, whose icon is a green 20 px square shape
		File src = Files.createTempDirectory("apk").toFile();
		new File(src, "res/drawable").mkdirs();
		String ns = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";
		Files.write(new File(src, "AndroidManifest.xml").toPath(), ("<manifest " + ns + " package=\"x.y\"><application android:icon=\"@drawable/ic\"/></manifest>").getBytes());
		Files.write(new File(src, "res/drawable/ic.xml").toPath(), ("<shape " + ns + "><solid android:color=\"#ff00ff00\"/><size android:width=\"20px\" android:height=\"20px\"/></shape>").getBytes());
		// aapt must be on the host's path with the framework resources at this path, and exit
		// status 0 is asserted before the app starts.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", src + "/AndroidManifest.xml", "-S", src + "/res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", sd + "/x.apk").inheritIO().start().waitFor());
		start();
		final ImageView icon = (ImageView) ((ViewGroup) a.listViews[0]).getChildAt(0).findViewById(R.id.icon);
		// The icon must become a bitmap whose pixel at (10, 10), the middle of the 20 px square,
		// has the shape's colour.
		assertTrue(Screens.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10) == 0xff00ff00, 5000));
	}

	@Test
	public void swipingLeftShowsTheSecondPanel() throws Exception {
		start();
		long t = SystemClock.uptimeMillis();
		// A swipe from x 280 to 20 at y 100, with a move every 60 px and events 10 ms apart, must
		// flip the pager to panel 1.
		touch(a.pager, MotionEvent.ACTION_DOWN, t, t, 280, 100);
		for (int x = 240; x > 0; x -= 60)
			touch(a.pager, MotionEvent.ACTION_MOVE, t, t += 10, x, 100);
		touch(a.pager, MotionEvent.ACTION_UP, t, t + 10, 20, 100);
		settle();
		assertEquals(1, a.currentView);
		assertTrue(((RadioButton) a.findViewById(R.id.screen_1)).isChecked());
	}

	@Test
	public void panelIconPopupSwitchesToAndClosesBackgroundExplorers() throws Exception {
		zip(new File(sd, "a.zip"), "in-a");
		zip(new File(sd, "b.zip"), "in-b");
		start();
		tap("a.zip");
		expect(0, "in-a");
		// When a.zip opened, the file explorer was put aside at the top of the stack.
		Explorer fileExplorer = stack().peek();
		a.explorerIcon[0].performClick();
		assertEquals(explorer(0).getAbsolutePath(), ((TextView) popup(R.id.panels_popup_label)).getText().toString());
		ListView background = (ListView) popup(R.id.panels_popup_background_list);
		// The background list shows the one explorer that was put aside, and picking it swaps it
		// back into panel 0.
		assertEquals(1, background.getCount());
		background.performItemClick(null, 0, 0);
		expect(0, "a.zip", "b.zip");
		assertSame(fileExplorer, explorer(0));
		assertEquals(R.drawable.phone, icon(0));
		tap("b.zip");
		expect(0, "in-b"); // stack: a.zip, the file explorer
		a.explorerIcon[0].performClick();
		background = (ListView) popup(R.id.panels_popup_background_list);
		// Settling lets the popup's list lay out its rows before the first row's close button is
		// used.
		settle();
		background.getChildAt(0).findViewById(R.id.panels_popup_close).performClick();
		// Closing the first background row drops a.zip's explorer and leaves only the file
		// explorer on the stack.
		assertEquals(Arrays.asList(fileExplorer), new ArrayList<Explorer>(stack()));
		// Close all empties the stack and puts the panel back on the file explorer at the storage
		// root.
		popup(R.id.panels_popup_close_all).performClick();
		settle();
		assertSame(fileExplorer, explorer(0));
		assertTrue(stack().isEmpty());
		expect(0, "a.zip", "b.zip");
	}

	@Test
	public void viewModeAndSortAreChosenFromTheMoreMenuAndRememberedPerPanel() throws Exception {
		new File(sd, "z").mkdir();
		Files.write(new File(sd, "a").toPath(), new byte[3]);
		Files.write(new File(sd, "b").toPath(), new byte[1]);
		// The files are 3, 1 and 2 bytes long, so sorting by size lists z, then b, c, a, with the
		// folder first. Descending order reverses only the files.
		Files.write(new File(sd, "c").toPath(), new byte[2]);
		start();
		a.findViewById(R.id.toolbar_button_menu).performClick();
		popup(R.id.sort).performClick();
		popup(R.id.file_size_sort).performClick();
		expect(0, "z", "b", "c", "a");
		popup(R.id.descending_sort).performClick();
		expect(0, "z", "a", "c", "b");
		a.findViewById(R.id.toolbar_button_menu).performClick();
		popup(R.id.view).performClick();
		popup(R.id.grid_view_radio).performClick();
		settle();
		assertTrue(a.listViews[0] instanceof MyGridView);
		expect(0, "z", "a", "c", "b");
		// After a full destroy and restart, panel 0 keeps the grid and the descending size sort,
		// while panel 1 stays a list sorted by name.
		controller.pause().stop().destroy();
		start();
		assertTrue(a.listViews[0] instanceof MyGridView);
		assertTrue(a.listViews[1] instanceof MyListView);
		expect(0, "z", "a", "c", "b");
		expect(1, "z", "a", "b", "c");
	}

	@Test
	public void letterKeysFilterTheListByNameFromTheStartOrAnywhere() throws Exception {
		for (String name : new String[] { "apple", "banana", "kiwi" })
			new File(sd, name).createNewFile();
		start();
		View bar = a.pager.getChildAt(0).findViewById(R.id.text_filter_container);
		// The letter key opens the filter bar with that letter. Matching from the start of the
		// name leaves only apple, and the mode toggle matches anywhere, which adds banana.
		a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(View.VISIBLE, bar.getVisibility());
		expect(0, "apple");
		bar.findViewById(R.id.text_filter_mode_toggle).performClick();
		expect(0, "apple", "banana");
		bar.findViewById(R.id.text_filter_hide).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		expect(0, "apple", "banana", "kiwi");
		a.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		// z matches no name, so the panel lists nothing.
		expect(0);
		// Back hides the bar and clears the filter.
		a.onBackPressed();
		assertEquals(View.GONE, bar.getVisibility());
		expect(0, "apple", "banana", "kiwi");
		a.findViewById(R.id.toolbar_button_filter).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The toggle stored filter_list_from_start as false, and the value is still false after
		// the bar is reopened from the toolbar.
		assertFalse(SolidExplorerApplication.getPreferences().getBoolean("filter_list_from_start", true));
	}

	@Test
	public void tappingIconsAndTheSelectionBarCheckRows() throws Exception {
		for (String name : new String[] { "f1", "f2", "f3" })
			new File(sd, name).createNewFile();
		start();
		View list = (View) a.listViews[0];
		View row = ((ViewGroup) list).getChildAt(1);
		View rowIcon = row.findViewById(R.id.icon);
		// The centre of row 1's icon in list coordinates: the row's offset plus the icon's offset
		// plus half the icon's size.
		float x = row.getLeft() + rowIcon.getLeft() + rowIcon.getWidth() / 2, y = row.getTop() + rowIcon.getTop() + rowIcon.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, t, t, x, y);
		// An up 50 ms after the down, at the same point, is a tap on the icon, which checks the
		// row instead of opening it.
		touch(list, MotionEvent.ACTION_UP, t, t + 50, x, y);
		View bar = a.pager.getChildAt(0).findViewById(R.id.selection_container);
		TextView count = (TextView) bar.findViewById(R.id.selection_count);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("1", count.getText().toString());
		assertTrue(a.listViews[0].isChecked(1));
		// With f2 checked, inverse checks f1 and f3, which makes 2. Select all makes 3, and
		// deselect empties the selection and hides the bar.
		bar.findViewById(R.id.selection_select_inverse).performClick();
		assertEquals("2", count.getText().toString());
		bar.findViewById(R.id.selection_select_all).performClick();
		assertEquals("3", count.getText().toString());
		bar.findViewById(R.id.selection_deselect).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		a.findViewById(R.id.toolbar_button_organize).performClick();
		popup(R.id.select).performClick();
		settle();
		// In select mode, tapping a name checks its row rather than opening it, so the current
		// folder stays the storage root.
		tap("f3");
		assertTrue(a.listViews[0].isChecked(2));
		assertEquals("1", count.getText().toString());
		assertEquals(sd.getPath(), explorer(0).getCurrentDir());
	}

	@Test
	public void jumpingFromAnArchivePutsAFileExplorerWithItsIconInThePanel() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		new File(photos, "photo").mkdirs();
		downloads.mkdirs();
		zip(new File(downloads, "a.zip"), "in-a");
		start();
		// Opening Downloads through the browse intent makes its file explorer the one a.zip is
		// opened from.
		browse(downloads);
		expect(0, "a.zip");
		tap("a.zip");
		expect(0, "in-a");
		assertEquals(R.drawable.zip, icon(0));
		a.findViewById(R.id.toolbar_button_jump).performClick();
		popup(R.id.jump_to_downloads).performClick(); // the file explorer comes back from the stack
		expect(0, "a.zip");
		assertEquals(R.drawable.phone, icon(0));
		tap("a.zip");
		expect(0, "in-a");
		// Clearing the stack leaves no file explorer to reuse, so the next jump must build a new
		// one.
		stack().clear();
		a.findViewById(R.id.toolbar_button_jump).performClick();
		popup(R.id.jump_to_photos).performClick(); // a new file explorer
		expect(0, "photo");
		assertTrue(explorer(0) instanceof FileExplorer);
		assertEquals(R.drawable.phone, icon(0));
	}

	@Test
	public void browseAndViewIntentsOpenInTheCurrentPanel() throws Exception {
		new File(sd, "x/y").mkdirs();
		File zip = zip(new File(sd, "a.zip"), "in-zip");
		File tgz = new File(sd, "a.tar.gz");
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)));
		tar.putArchiveEntry(new TarArchiveEntry("in-tar"));
		tar.closeArchiveEntry();
		tar.close();
		File rar = rar(new File(sd, "a.rar"), "in-rar");
		start();
		// Panel 1 is made current, so the intents that follow land there.
		a.pager.snapToScreen(1);
		settle();
		browse(new File(sd, "x"));
		expect(1, "y");
		String[][] views = { { "application/zip", zip.getPath() }, { "application/x-gzip", tgz.getPath() }, { "application/x-rar", rar.getPath() } };
		Class<?>[] explorers = { ZipExplorer.class, TARExplorer.class, RARExplorer.class };
		// Each view intent carries a file URI and a MIME type. Every archive opens over the one
		// before it, so the stack grows to three: the file explorer, the zip and the tar.
		for (int i = 0; i < views.length; i++) {
			controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(views[i][1])), views[i][0]));
			expect(1, new String[] { "in-zip", "in-tar", "in-rar" }[i]);
			assertSame(explorers[i], explorer(1).getClass());
		}
		assertEquals(3, stack().size());
		a.onBackPressed(); // at an archive's top Back closes it
		expect(1, "in-tar");
		assertEquals(2, stack().size());
	}

	@Test
	public void anArchiveViewedAtAColdStartOpensBeforeThePanelsFirstListing() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip(new File(sd, "a.zip"), "in-zip")), "application/zip");
		// The first listing's thread posts to the main looper before it sets its folder: holding the queue keeps it there.
		synchronized (Looper.getMainLooper().getQueue()) {
			controller = Robolectric.buildActivity(SolidExplorer.class, view).setup();
		}
		a = controller.get();
		// The zip opens in panel 0 even at a cold start, and Back closes it to show the folder
		// that holds it.
		expect(0, "in-zip");
		assertSame(ZipExplorer.class, explorer(0).getClass());
		a.onBackPressed();
		expect(0, "a.zip");
	}

	@Test
	public void pickingAnOpenNetworkSessionShowsItWithItsListVisible() throws Exception {
		start();
		// A proxy that implements both listener interfaces and returns null from every call, so
		// the network explorers' callbacks do nothing.
		Object quiet = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BrowseListener.class, Explorer.ConnectionListener.class }, (p, m, args) -> null);
		FTPExplorer ftp = new FTPExplorer(0, SolidExplorer.LIST, (BrowseListener) quiet, null);
		ftp.connect("127.0.0.1", 1, 0, "u", "", "/", (Explorer.ConnectionListener) quiet);
		SFTPExplorer sftp = new SFTPExplorer(0, SolidExplorer.LIST, (BrowseListener) quiet, null);
		sftp.connect("127.0.0.1", 1, "u", "", "/", (Explorer.ConnectionListener) quiet);
		SMBExplorer smb = new SMBExplorer(0, SolidExplorer.LIST, (BrowseListener) quiet, null);
		String smbServer = Screens.smb();
		smb.connect(smbServer, "GUEST", "", "public", (Explorer.ConnectionListener) quiet);
		// The wait covers only the FTP and SMB explorers reporting a server, and the SFTP one is
		// not waited on.
		assertTrue(Screens.waitFor(() -> ftp.getServer() != null && smb.getServer() != null, 5000));
		Intent[] picks = {
				new Intent().putExtra("request", SolidExplorer.PICK_DROPBOX_BOOKMARK).putExtra("tokenKey", "k").putExtra("tokenSecret", "s"),
				new Intent().putExtra("request", SolidExplorer.PICK_BOX_BOOKMARK).putExtra("tokenKey", "k"),
				new Intent().putExtra("request", SolidExplorer.PICK_FTP_BOOKMARK).putExtra("server", "127.0.0.1").putExtra("user", "u").putExtra("port", 1),
				new Intent().putExtra("request", SolidExplorer.PICK_SFTP_BOOKMARK).putExtra("server", "127.0.0.1").putExtra("user", "u").putExtra("port", 1),
				new Intent().putExtra("request", SolidExplorer.PICK_SMB_BOOKMARK).putExtra("server", smbServer).putExtra("user", "GUEST") };
		// Dropbox and Box open from their bookmarks (their stand-ins sign in at once)
		a.onActivityResult(SolidExplorer.MANAGE_BOOKMARKS, Activity.RESULT_OK, picks[0]);
		assertTrue(Screens.waitFor(() -> explorer(0) instanceof DropboxExplorer && Screens.listing(a, 0) != null, 5000));
		a.onActivityResult(SolidExplorer.MANAGE_BOOKMARKS, Activity.RESULT_OK, picks[1]);
		assertTrue(Screens.waitFor(() -> explorer(0) instanceof BoxExplorer && Screens.listing(a, 0) != null, 5000));
		stack().addAll(Arrays.asList(ftp, sftp, smb));
		Explorer box = explorer(0);
		// open[i] is the explorer that pick i must bring into panel 0. The first pick's explorer
		// sits at stack index 1, and the second pick's is the one in the panel.
		Explorer[] open = { stack().get(1), box, ftp, sftp, smb };
		for (int i : new int[] { 1, 2, 3, 4, 0 }) { // Box is open in the panel, the others wait on the stack
			a.onActivityResult(SolidExplorer.MANAGE_BOOKMARKS, Activity.RESULT_OK, picks[i]);
			settle();
			assertSame(open[i], explorer(0));
			// Each switch must leave the list visible and the progress view hidden.
			assertTrue(listShown(0));
		}
	}
}
