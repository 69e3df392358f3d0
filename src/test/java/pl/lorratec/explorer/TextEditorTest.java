/*
 * Tests the text editor activity on a.txt, which holds "hello" before each test. The tests cover
 * loading, the changed-marker in the title, saving, the three answers to the back-key prompt, and
 * font and size picks from the More popups that persist in the default shared preferences. The
 * open helper builds the activity from a VIEW intent with a file URI and waits until the text
 * container is visible, because the text loads after setup. The other helpers read views or the
 * file back, or press back. A test may point file elsewhere and call open again to get a fresh
 * editor.
 */
package pl.lorratec.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorratec.explorer.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

	/**
	 * The file under edit. Both open and saved use its current value, so reassigning it redirects
	 * both.
	 */
	private File file;

	@Before
	public void storage() throws Exception {
		file = new File(Screens.sdcard(), "a.txt");
		Files.write(file.toPath(), "hello".getBytes());
	}

	/** The editor as OpenManager starts it for the file, once the text is in. */
	private TextEditor open() throws Exception {
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		final TextEditor e = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		// The container turns visible only after the file is read, so without this wait the text
		// field may still be empty.
		assertTrue(Screens.waitFor(() -> e.findViewById(R.id.text_field_container).getVisibility() == View.VISIBLE, 5000));
		return e;
	}

	private static EditText text(TextEditor e) {
		return (EditText) e.findViewById(R.id.text_field);
	}

	private static String title(TextEditor e) {
		return ((TextView) e.findViewById(R.id.text_editor_label)).getText().toString();
	}

	private String saved() throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void back(TextEditor e) {
		// A full key press, down and then up, as the device delivers it.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** More, then the menu item; returns the radio group of the popup that opens. */
	private static RadioGroup popup(TextEditor e, int item, int group) {
		// The popups of an earlier pick close 100 ms after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After More is clicked, the latest popup is its menu. After item is clicked, the latest
		// popup is the submenu that holds group.
		e.findViewById(R.id.text_editor_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return (RadioGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(group);
	}

	@Test
	public void editingMarksTheTitleAndSaveWritesTheFile() throws Exception {
		TextEditor e = open();
		assertEquals("hello", text(e).getText().toString());
		assertEquals("a.txt", title(e));
		text(e).append(" world");
		// Any edit puts "* " before the file name, and a save removes it again.
		assertEquals("* a.txt", title(e));
		e.findViewById(R.id.text_editor_save).performClick();
		assertEquals("hello world", saved());
		assertEquals("File saved successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("a.txt", title(e));
		back(e);
		assertTrue(e.isFinishing());
	}

	@Test
	public void backWithChangesAsksToSaveDiscardOrStay() throws Exception {
		TextEditor e = open();
		text(e).append("!");
		back(e);
		// Neutral keeps the editor open with the edit. Negative then finishes without writing, so
		// the file still holds "hello".
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_neutral_button).performClick();
		assertFalse(e.isFinishing());
		back(e);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick();
		assertTrue(e.isFinishing());
		assertEquals("hello", saved());

		e = open();
		text(e).append("!");
		back(e);
		// Positive writes the text and then finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertTrue(e.isFinishing());
		assertEquals("hello!", saved());

		// The next file sits in a folder d, and both are deleted before back. Saving then fails,
		// so the editor stays open and keeps the marker "* b.txt".
		file = new File(file.getParentFile(), "d/b.txt");
		file.getParentFile().mkdir();
		Files.write(file.toPath(), "b".getBytes());
		e = open();
		text(e).append("!");
		Files.delete(file.toPath());
		Files.delete(file.getParentFile().toPath());
		back(e);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		assertFalse(e.isFinishing());
		assertEquals("* b.txt", title(e));
	}

	@Test
	public void theFontAndSizePickedInThePopupsApplyAndAreRemembered() throws Exception {
		TextEditor e = open();
		// The default face is the bundled Roboto Regular, which matches the first radio button
		// being checked.
		assertEquals(Utils.getTypeface(e, "Roboto-Regular.ttf"), text(e).getTypeface());
		RadioGroup fonts = popup(e, R.id.text_editor_menu_font, R.id.fonts_radio);
		assertTrue(((RadioButton) fonts.getChildAt(0)).isChecked());
		// The third button, index 2, picks the serif face. In the sizes group, index 4 is the one
		// labelled "18 pt".
		fonts.getChildAt(2).performClick();
		assertEquals(Typeface.SERIF, text(e).getTypeface());
		RadioGroup sizes = popup(e, R.id.text_editor_menu_font_size, R.id.font_size_radio);
		assertEquals("18 pt", ((RadioButton) sizes.getChildAt(4)).getText().toString());
		sizes.getChildAt(4).performClick();
		// The size is applied in sp. For example, at a scaled density of 1.0 the text size is 18
		// px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, e.getResources().getDisplayMetrics());
		assertEquals(px, text(e).getTextSize(), 0.01);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(e);
		// The stored values are radio indexes, 2 and 4, not the typeface or the point size.
		assertEquals(2, prefs.getInt("editor_font", 0));
		assertEquals(4, prefs.getInt("editor_font_size", 0));
		// A new editor reads both indexes back and applies them on start, and the font popup shows
		// index 2 as checked.
		e = open();
		assertEquals(Typeface.SERIF, text(e).getTypeface());
		assertEquals(px, text(e).getTextSize(), 0.01);
		assertTrue(((RadioButton) popup(e, R.id.text_editor_menu_font, R.id.fonts_radio).getChildAt(2)).isChecked());
	}
}
