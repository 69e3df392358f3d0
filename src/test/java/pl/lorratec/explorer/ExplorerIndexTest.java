/*
 * Checks that file operations keep the search index in step with the disk. A file is indexed
 * through the content provider, then copied and moved with the clipboard and FileExplorer.paste.
 * After each step the index is queried for the parent folders of every row with the file's name.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.search.Provider;

@RunWith(RobolectricTestRunner.class)
public class ExplorerIndexTest {

	private static void paste(int action, File file, File dir) throws Exception {
		// Fills the shared clipboard with the one file and the given action, which paste then
		// reads.
		ClipBoard.getInstance().setData(new CBItem[] { new CBFile(file.getPath()) });
		ClipBoard.getInstance().setAction(action);
		FileExplorer fe = new FileExplorer(0, 0, null, null);
		fe.setCurrentDir(new CBFile(dir.getPath()));
		fe.paste(-1);
		File target = new File(dir, file.getName());
		// The target can appear before the operation ends, so the wait also requires the operation
		// to be idle before the index is read.
		assertTrue(Screens.waitFor(() -> target.exists() && !Operation.getInstance().isWorking(), 5000));
	}

	@Test
	public void copiesAndMovesKeepTheIndexInStep() throws Exception {
		File sdcard = Screens.sdcard();
		Screens.newProcess();
		File a = new File(sdcard, "a.txt");
		a.createNewFile();
		File one = new File(sdcard, "one"), two = new File(sdcard, "two");
		one.mkdir();
		two.mkdir();
		Provider p = (Provider) RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider();
		p.bulkIndexInsert(new ArrayList<>(Arrays.asList(a.getPath())), System.currentTimeMillis());

		paste(ClipBoard.COPY, a, one);
		// Parents are stored with a trailing "/", and the copy adds a row for one/ beside the
		// original's.
		assertEquals(new HashSet<>(Arrays.asList(sdcard + "/", one + "/")),
				new HashSet<>(Screens.index("select parent from indexes where name=?", "a.txt")));
		paste(ClipBoard.CUT, new File(one, "a.txt"), two);
		// The move replaces the one/ row with two/, leaving two rows.
		assertEquals(new HashSet<>(Arrays.asList(sdcard + "/", two + "/")),
				new HashSet<>(Screens.index("select parent from indexes where name=?", "a.txt")));
	}
}
