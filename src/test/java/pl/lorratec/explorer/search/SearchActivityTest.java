/*
 * Tests SearchActivity end to end. search() starts SolidExplorer, opens search from its More popup
 * and builds the screen from the started intent, while open() builds one from any given intent.
 * find() types a query, and settle() advances the main looper and then polls until the sorted
 * result names match and the progress circle is gone. Every controller is kept in screens so
 * close() can destroy those still alive. The tests cover walking a stale index against answering
 * from a current one, sorting and selection, the context menu and taps, suggestions from Provider,
 * and deletes started elsewhere in the app.
 */
package pl.lorratec.explorer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.Screens;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.DropboxExplorer.DropboxFile;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.SpaceAnalysis.FileStat;
import pl.lorratec.explorer.gui.ArchiveDialog;
import pl.lorratec.explorer.gui.MyListView;
import pl.lorratec.explorer.gui.OpenFileDialog;
import pl.lorratec.explorer.gui.SendFileDialog;
import pl.lorratec.explorer.operations.Operation;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private File sdcard;
	private SolidExplorer main;
	/**
	 * Kept in creation order: search() adds the main screen and then its search screen, so
	 * screens.get(1) is the first search screen.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void storage() throws Exception {
		sdcard = Screens.sdcard();
		Screens.newProcess();
	}

	/** Closes the screens, as their threads and operation listeners outlive a test. */
	@After
	public void close() {
		// Only screens still alive are destroyed, because some tests close screens.get(1)
		// themselves.
		for (ActivityController<? extends Activity> c : screens)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
	}

	private File file(String path, int size) throws Exception {
		// Writes size zero bytes, creating missing parent folders first, so file sizes can order
		// the results.
		File f = new File(sdcard, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** Starts the main screen and opens the search from its More menu. */
	private SearchActivity search() throws Exception {
		ActivityController<SolidExplorer> c = Robolectric.buildActivity(SolidExplorer.class).setup();
		screens.add(c);
		main = c.get();
		// Panel 0 must have a listing before the menu is opened, giving the search its starting
		// folder.
		assertTrue(Screens.waitFor(() -> Screens.listing(main, 0) != null, 5000));
		main.findViewById(R.id.toolbar_button_menu).performClick();
		popup(main).findViewById(R.id.search).performClick();
		return open(shadowOf(main).getNextStartedActivity());
	}

	private SearchActivity open(Intent intent) {
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		screens.add(c);
		return c.get();
	}

	private static View popup(Activity a) {
		return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Types the text and waits until the results are the expected names (in any order). */
	private void find(SearchActivity s, String text, String... expected) throws Exception {
		((EditText) s.findViewById(R.id.search_activity_input)).setText(text);
		settle(s, expected);
	}

	private void settle(SearchActivity s, String... expected) throws Exception {
		// 400 ms of main-looper time lets posted work run; the poll that follows waits up to 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		List<String> want = new ArrayList<>(Arrays.asList(expected));
		Collections.sort(want);
		// The wait's result is ignored; the assert below reports the actual names when it timed
		// out.
		Screens.waitFor(() -> sorted(names(s)).equals(want)
				&& s.findViewById(R.id.search_progress_circle).getVisibility() == View.GONE, 5000);
		assertEquals(want, sorted(names(s)));
	}

	private static List<String> sorted(List<String> l) {
		// Sorts in place and returns the same list.
		Collections.sort(l);
		return l;
	}

	private static IconicAdapter<?> adapter(SearchActivity s) {
		return ((MyListView) s.findViewById(R.id.search_activity_result_list)).getAdapter();
	}

	private static List<String> names(SearchActivity s) {
		List<String> names = new ArrayList<>();
		// The adapter is null before any results, which gives an empty list.
		for (int i = 0; adapter(s) != null && i < adapter(s).getCount(); i++)
			names.add(adapter(s).getItem(i).getName());
		return names;
	}

	private static String text(SearchActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void searchFromTheMoreMenuWalksAStaleIndexAndOffersTheManualSearchOnACurrentOne() throws Exception {
		file("abc.txt", 1);
		file("dir/abx.txt", 1);
		file("xab.txt", 1);
		SearchActivity s = search();
		// A search opened from the main screen starts in panel 0's folder, the storage root.
		assertEquals(sdcard.getPath(), text(s, R.id.search_directory_text));
		// ab finds abc.txt and dir/abx.txt but not xab.txt.
		find(s, "ab", "abc.txt", "abx.txt");
		assertEquals("2", text(s, R.id.matches_count));

		// The first screen closes, then abz.txt is added; the second screen answers from the
		// index, which lacks abz.txt, and offers manual_search.
		screens.get(1).pause().stop().destroy();
		file("abz.txt", 1);
		SearchActivity t = open(new Intent(main, SearchActivity.class).putExtra("dir", sdcard.getPath()));
		find(t, "ab", "abc.txt", "abx.txt");
		assertTrue(Screens.waitFor(() -> t.findViewById(R.id.manual_search).getVisibility() == View.VISIBLE, 5000));
		// The manual search walks the folder and finds all three files.
		t.findViewById(R.id.manual_search).performClick();
		settle(t, "abc.txt", "abx.txt", "abz.txt");
		assertEquals("3", text(t, R.id.matches_count));

		t.findViewById(R.id.search_activity_opt_button).performClick();
		// match_any widens the match so xab.txt, which has ab inside rather than at its start,
		// appears as well.
		popup(t).findViewById(R.id.match_any).performClick();
		settle(t, "abc.txt", "abx.txt", "abz.txt", "xab.txt");
	}

	@Test
	public void sortingIsRememberedAndCheckedResultsGoThroughTheOrganizePopup() throws Exception {
		// Sizes 3, 1 and 2 bytes make descending size order ab1, ab3, ab2.
		file("ab1", 3);
		file("ab2", 1);
		file("ab3", 2);
		SearchActivity s = search();
		find(s, "ab", "ab1", "ab2", "ab3");
		s.findViewById(R.id.search_activity_opt_button).performClick();
		popup(s).findViewById(R.id.sort).performClick();
		popup(s).findViewById(R.id.file_size_sort).performClick();
		popup(s).findViewById(R.id.descending_sort).performClick();
		assertEquals(Arrays.asList("ab1", "ab3", "ab2"), names(s));
		// A new screen must show the same order, so the sort choice outlives the screen that made
		// it.
		screens.get(1).pause().stop().destroy();
		SearchActivity t = open(new Intent(main, SearchActivity.class).putExtra("dir", sdcard.getPath()));
		find(t, "ab", "ab1", "ab2", "ab3");
		assertEquals(Arrays.asList("ab1", "ab3", "ab2"), names(t));

		MyListView list = (MyListView) t.findViewById(R.id.search_activity_result_list);
		// Checking one row shows the selection bar with a count of 1; select all raises it to 3.
		list.addCheckedItemPosition(0);
		assertEquals(View.VISIBLE, t.findViewById(R.id.selection_container).getVisibility());
		assertEquals("1", text(t, R.id.selection_count));
		t.findViewById(R.id.selection_select_all).performClick();
		assertEquals("3", text(t, R.id.selection_count));
		t.findViewById(R.id.selection_organize).performClick();
		// Paste is hidden here; copy puts all three files on the clipboard as COPY and ends the
		// selection.
		assertEquals(View.GONE, popup(t).findViewById(R.id.paste).getVisibility());
		popup(t).findViewById(R.id.copy).performClick();
		assertEquals(3, ClipBoard.getInstance().getData().length);
		assertEquals(ClipBoard.COPY, ClipBoard.getInstance().getAction());
		assertEquals(View.GONE, t.findViewById(R.id.selection_container).getVisibility());

		// Position 2 in that order is ab2: properties opens it in FileStat, and delete removes it
		// from disk and from the list.
		list.addCheckedItemPosition(2);
		t.findViewById(R.id.selection_organize).performClick();
		popup(t).findViewById(R.id.properties).performClick();
		assertEquals(FileStat.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		t.findViewById(R.id.selection_organize).performClick();
		popup(t).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> names(t).equals(Arrays.asList("ab1", "ab3")), 5000));
		assertFalse(new File(sdcard, "ab2").exists());
	}

	/** Long-presses the result with this name and picks the item of its context menu. */
	private static void menu(SearchActivity s, String name, int item) {
		MyListView list = (MyListView) s.findViewById(R.id.search_activity_result_list);
		int position = names(s).indexOf(name);
		// The long-click listener is called directly, with the position doubling as row id; a
		// missing name would give position -1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Dialog menu = ShadowDialog.getLatestDialog();
		// The menu title must name the pressed result.
		assertEquals(name, ((TextView) menu.findViewById(R.id.context_menu_title)).getText().toString());
		menu.findViewById(item).performClick();
	}

	@Test
	public void theContextMenuActsOnTheLongPressedResult() throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "ab.zip")));
		zip.putNextEntry(new ZipEntry("in.txt"));
		zip.write(1);
		zip.close();
		File f = file("abc.txt", 1);
		SearchActivity s = search();
		find(s, "ab", "ab.zip", "abc.txt");
		menu(s, "ab.zip", R.id.context_menu_extract_to);
		// Extract to unpacks ab.zip into a folder ab beside it; the wait ends once Operation is
		// idle.
		assertTrue(Screens.waitFor(() -> new File(sdcard, "ab/in.txt").exists() && !Operation.getInstance().isWorking(), 5000));
		menu(s, "abc.txt", R.id.context_menu_bookmark);
		assertEquals("abc.txt added to bookmarks.", ShadowToast.getTextOfLatestToast());
		menu(s, "abc.txt", R.id.context_menu_cut);
		assertEquals(ClipBoard.CUT, ClipBoard.getInstance().getAction());
		assertEquals(f, ClipBoard.getInstance().getData()[0]);
		menu(s, "abc.txt", R.id.context_menu_send);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SendFileDialog);
		menu(s, "abc.txt", R.id.context_menu_open);
		assertTrue(ShadowDialog.getLatestDialog() instanceof OpenFileDialog);
		menu(s, "abc.txt", R.id.context_menu_archive);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ArchiveDialog);
		menu(s, "abc.txt", R.id.context_menu_props);
		assertEquals(FileStat.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Delete asks for confirmation; afterwards only ab.zip remains in the list.
		menu(s, "abc.txt", R.id.context_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(Screens.waitFor(() -> !f.exists() && names(s).equals(Arrays.asList("ab.zip")), 5000));
	}

	private static void tap(SearchActivity s, String name) {
		MyListView list = (MyListView) s.findViewById(R.id.search_activity_result_list);
		int position = names(s).indexOf(name);
		// The position doubles as row id.
		list.performItemClick(null, position, position);
	}

	@Test
	public void tappingAFileOpensItAndTappingAFolderBrowsesTheMainScreenThere() throws Exception {
		File f = file("abc.txt", 1);
		file("abdir/x.txt", 1);
		SearchActivity s = search();
		find(s, "ab", "abc.txt", "abdir");
		tap(s, "abc.txt");
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A file opens through ACTION_VIEW on its file URI.
		assertEquals(Uri.fromFile(f), open.getData());
		tap(s, "abdir");
		// A folder starts SolidExplorer, and panel 0 then lists its content, x.txt.
		assertEquals(SolidExplorer.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Screens.waitFor(() -> Arrays.asList("x.txt").equals(Screens.listing(main, 0)), 5000));
	}

	@Test
	public void suggestionsComeFromTheIndexAndPickingOneOpensIt() throws Exception {
		File f = file("abc.txt", 1);
		file("abdir/x.txt", 1);
		SearchActivity s = search();
		find(s, "ab", "abc.txt", "abdir");
		// The query the system search sends for searchable.xml (its selection " ?" takes the text).
		Cursor c = s.getContentResolver().query(Uri.parse("content://" + Provider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50"), null, " ?", new String[] { "abc" }, null);
		// abc gives one suggestion: the file name in TEXT_1 and its parent folder with a trailing
		// slash in TEXT_2.
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("abc.txt", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(sdcard.getPath() + "/", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		String id = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		c.close();
		// The suggestion's data id appended to CONTENT_URI forms the intent a picked suggestion
		// sends; the screen then opens that file.
		SearchActivity picked = open(new Intent(Intent.ACTION_VIEW, Uri.parse(Provider.CONTENT_URI + "/" + id)));
		assertEquals(Uri.fromFile(f), shadowOf(picked).getNextStartedActivity().getData());

		// ACTION_SEARCH with a QUERY fills the input and searches it, and abd matches only abdir.
		SearchActivity submitted = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "abd"));
		assertEquals("abd", text(submitted, R.id.search_activity_input));
		settle(submitted, "abdir");
	}

	private static List<Thread> walkers() {
		// Collects the live threads that are SearcherThread instances.
		List<Thread> walkers = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SearcherThread)
				walkers.add(t);
		return walkers;
	}

	@Test
	public void closingAnUnusedSearchScreenLeavesAStaleIndexStale() throws Exception {
		file("abc.txt", 1);
		// Threads already running are noted first, so only those started by this search are
		// joined.
		List<Thread> others = walkers();
		search();
		List<Thread> mine = walkers();
		mine.removeAll(others);
		// The search screen closes before any query; joining its walkers for up to 5 s each lets
		// them end, and the next screen must still walk and find abc.txt.
		screens.get(1).pause().stop().destroy();
		for (Thread t : mine)
			t.join(5000);
		SearchActivity t = open(new Intent(main, SearchActivity.class).putExtra("dir", sdcard.getPath()));
		find(t, "ab", "abc.txt");
	}

	@Test
	public void storageThatIsNoStorageDeviceIsSearchedByWalkingIt() throws Exception {
		file("plain/abc.txt", 1);
		// External storage now points at the folder plain, and a submitted search must still walk
		// it.
		ShadowEnvironment.setExternalStorageDirectory(new File(sdcard, "plain").toPath());
		SearchActivity s = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ab"));
		settle(s, "abc.txt");
	}

	@Test
	public void clearingTheFieldClearsTheList() throws Exception {
		file("abc.txt", 1);
		file("xyz.txt", 1);
		SearchActivity s = search();
		find(s, "ab", "abc.txt");
		find(s, "");
		// After the field is cleared, the list must stay empty for the full 2 s.
		assertFalse(Screens.waitFor(() -> !names(s).isEmpty(), 2000));
	}

	@Test
	public void deletesRunElsewhereInTheAppLeaveTheSearchScreenStanding() throws Exception {
		file("abc.txt", 1);
		File local = file("local.txt", 1);
		SearchActivity s = search();
		// A local delete through FileExplorer runs as an operation; the open search screen must
		// survive it and still search.
		new FileExplorer(0, 0, null, null).delete(new CBFile(local.getPath()));
		assertTrue(Screens.waitFor(() -> !local.exists() && !Operation.getInstance().isWorking(), 5000));

		find(s, "ab", "abc.txt");
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<>(new AndroidAuthSession(new AppKeyPair("k", "s"), AccessType.DROPBOX));
		// The remote file lives under DropboxAPI.ROOT, so its removal can be checked on disk.
		File remote = new File(DropboxAPI.ROOT, "search-" + System.nanoTime());
		remote.createNewFile();
		Operation.getInstance().start(new FileExplorer(0, 0, null, null).new DeleteThread(
				new CBItem[] { new DropboxFile(api, "/" + remote.getName()) }));
		assertTrue(Screens.waitFor(() -> !remote.exists() && !Operation.getInstance().isWorking(), 5000));
		// Neither delete touched the shown results.
		assertEquals(Arrays.asList("abc.txt"), names(s));
	}
}
