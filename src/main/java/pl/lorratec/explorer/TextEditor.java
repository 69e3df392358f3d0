/*
 * Activity that edits the text file named by the intent's data URI. The content is loaded on a
 * background thread, through a root shell's cat when the file is unreadable. The UI thread then
 * applies the saved font and size preferences and shows the text, and the first edit marks the
 * title with "* ". Saving writes directly, or through the root shell with a system remount when
 * needed, and back asks before leaving unsaved changes. The font and size popups, opened from the
 * more menu, store the chosen index in preferences.
 */
package pl.lorratec.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.QuickAction;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.util.Utils;

public class TextEditor extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private EditText textArea;
	private CBFile file;
	/**
	 * Set by the first edit after loading and cleared by a successful save; onBackPressed uses it
	 * to decide whether to ask.
	 */
	private boolean changed;
	private TextView title;
	private View textContainer;
	private QuickAction menu;
	private Handler handler;
	/**
	 * Indices match both the radio buttons in fonts_popup and the stored editor_font preference.
	 */
	private Typeface[] fonts;
	private int[] fontSizes;
	private QuickAction fontsPopup;
	private QuickAction fontSizesPopup;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.text_editor);
		
		findViewById(R.id.text_editor_save).setOnClickListener(this);
		findViewById(R.id.text_editor_more).setOnClickListener(this);
		findViewById(R.id.text_editor_save).setOnClickListener(this);
		
		textArea = (EditText) findViewById(R.id.text_field);
		textContainer = findViewById(R.id.text_field_container);

		handler = new Handler();
		try {
			// An unparsable data string shows an alert and finishes the activity once it is
			// dismissed.
			file = new CBFile(new URI(getIntent().getDataString()));
			title = (TextView) findViewById(R.id.text_editor_label);
			title.setText(file.getName());
			fontSizes = getResources().getIntArray(R.array.font_sizes);
			loadFontList();
			// Reading runs off the UI thread; all view changes are posted back through
			// runOnUiThread in loadContent.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadContent();
				}
			}).start();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Dialogs.showAlertDialog(this, R.string.Error, R.string.Invalid_file_path,
					new Dialogs.DialogDismissListener() {
				@Override
				public void dialogDismiss(Dialog d, int btn, String input) {
					finish();
				}
			});
		}
	}
	
	/**
	 * Index 0 is the default used when no editor_font preference is stored.
	 */
	private void loadFontList() {
		fonts = new Typeface[4];
		fonts[0] = Utils.getTypeface(this, "Roboto-Regular.ttf");
		fonts[1] = Typeface.DEFAULT;
		fonts[2] = Typeface.SERIF;
		fonts[3] = Typeface.MONOSPACE;
	}
	
	private void loadContent() {
		try {
			final String s;			
			if (file.canRead()) {
				InputStreamReader r = new InputStreamReader(file.getData());
				char[] buf = new char[512];
				int read;
				StringBuilder sb = new StringBuilder();
				// Reader.read returns -1 at end of stream, which ends the loop.
				while ((read = r.read(buf)) > 0)
					sb.append(buf, 0, read);
				r.close();
				s = sb.toString();
			} else {
				// Without read permission, the content is taken from a root shell's output of cat
				// instead.
				Console c = Console.getInstance();
				c.su();
				// single-quote the path so the shell does not interpret it
				c.execute("cat '" + file.getAbsolutePath().replace("'", "'\\''") + "'\n");
				s = c.read(512);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Defaults are size index 2 and font index 0; stored values are used directly
					// as indices into fontSizes and fonts.
					int fontSize = SolidExplorerApplication.getPreferences()
							.getInt("editor_font_size", 2);
					int font = SolidExplorerApplication.getPreferences()
							.getInt("editor_font", 0);
					textArea.setTypeface(fonts[font]);
					textArea.setTextSize(fontSizes[fontSize]);
					textArea.setText(s);
					// The watcher is added after setText, so loading the content does not mark the
					// file as changed.
					textArea.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) { }
						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) { }
						@Override
						public void afterTextChanged(Editable s) {
							if (!changed) {
								title.setText("* " + title.getText());
								changed = true;
							}
						}
					});
					findViewById(R.id.progress).setVisibility(View.GONE);
					textContainer.setVisibility(View.VISIBLE);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	private void saveFile() {
		try {
			// Without write permission, the text is written by a root shell, which prints OK or
			// Error so the result can be read back.
			if (!file.canWrite()) {
				Console c = Console.getInstance();
				c.su();
				// content and path are single-quoted so the shell does not interpret them
				String cmd = "if ( echo '" + textArea.getText().toString().replace("'", "'\\''") +
						"' > '" + file.getAbsolutePath().replace("'", "'\\''") + "' ); then\n echo OK\n else\n echo Error\n fi\n";
				c.execute(cmd);
				String response = c.read(100);
				// On Error, a read-only system partition is remounted writable and the command is
				// retried once; failure either to remount or on the retry throws. After a
				// successful retry, the system is mounted read-only again if it reports writable.
				if (response.startsWith("Error")) {
					StorageInfoManager sim = StorageInfoManager.getInstance();
					if (sim.isSystemReadOnly()) {
						if (!sim.mountSystemRW())
							throw new Explorer.ExplorerException(R.string.Can_not_write_to_the_system);
					}
					c.execute(cmd);
					response = c.read(100);
					if (response.startsWith("Error"))
						throw new Explorer.ExplorerException(R.string.Operation_has_failed);
					if (!sim.isSystemReadOnly())
						sim.mountSystemRO();
				}
			} else {
				OutputStreamWriter out = new OutputStreamWriter(file.getOutputStream());
				out.write(textArea.getText().toString());
				out.close();
			}
			// Reached only after a successful write, so the "* " mark is removed from the title
			// only then.
			changed = false;
			title.setText(file.getName());
			Toast.makeText(this, R.string.File_saved_successfully, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Dialogs.showAlertDialog(this, R.string.Error, e.getMessage());
		} catch (Explorer.ExplorerException e) {
			e.printStackTrace();
			Dialogs.showAlertDialog(this, R.string.Error, e.getMessage());
		}
	}
	
	@Override
	public void onBackPressed() {
		if (changed) {
			String msg = getResources().getString(
					R.string.Changes_have_been_made_to_the_file);
			// The % in the resource text is replaced by the file name.
			Dialogs.showMultiChoiceDialog(this, msg.replace("%", file.getName()),
					R.string.Save_file, new Dialogs.DialogDismissListener() {
				@Override
				public void dialogDismiss(Dialog d, int btn, String cmd) {
					d.dismiss();
					switch (btn) {
					case R.id.dialog_negative_button:
						TextEditor.super.onBackPressed();
						break;
					case R.id.dialog_positive_button:
						saveFile();
						// A failed save keeps the changed mark, and the editor stays open.
						if (!changed)
							TextEditor.super.onBackPressed();
						break;
					default:
						break;
					}
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	private void createMenu(View anchor) {
		// The menu is built once and reused. Only its even-indexed children get the click
		// listener, and those are the items that open the font popups, so menu is set before
		// onCheckedChanged can run.
		if (menu == null) {
			ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.text_editor_menu_popup,
					null);
			int children = v.getChildCount();
			for (int i = 0; i < children; i++) {
				if (i % 2 == 0)
					v.getChildAt(i).setOnClickListener(this);
			}
			menu = new QuickAction(anchor, v);
		}
		// The menu is shown in the area from the anchor's bottom to the text area's top.
		Rect area = new Rect(0, anchor.getBottom(), textArea.getRight(), textArea.getTop());
		menu.show(area, false);
	}

	private void showFontPopup(View anchor) {
		// PREPARE LAYOUT
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.fonts_popup, null);
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.fonts_radio);
		// SET IDS
		int current = 0;
		Typeface tf = textArea.getTypeface();
		// Each radio button gets its index as id, so checkedId in onCheckedChanged is an index
		// into fonts. The current typeface is found by equals, with 0 checked when none matches.
		for (int i = 0; i < fonts.length; i++) {
			rg.getChildAt(i).setId(i);
			if (tf.equals(fonts[i]))
				current = i;
		}
		((RadioButton) rg.getChildAt(current)).setChecked(true);
		rg.setOnCheckedChangeListener(this);
		fontsPopup = new QuickAction(textArea, v);
		// SHOW
		Rect r = new Rect();		
		((ViewGroup)textContainer.getParent()).getGlobalVisibleRect(r);
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		fontsPopup.show(r, anchorRect, false);
	}
	
	private void showFontSizePopup(View anchor) {
		// PREAPARATION
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.font_size_popup, null);
		RadioGroup rg = (RadioGroup) v.findViewById(R.id.font_size_radio);
		int current = 0;
		// The text size is converted back from pixels to sp to compare it with the sp entries. For
		// example, 16 sp at density 2 is 32 px, which converts back to 16; when nothing matches,
		// the first button stays checked.
		int fontSize = Utils.convertPxToSp(this, textArea.getTextSize()); 
		// BUILD LAYOUT
		for (int i = 0; i < fontSizes.length; i++) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
			rb.setText(String.valueOf(fontSizes[i]) + " pt");
			rb.setId(i);
			rg.addView(rb);
			if (fontSizes[i] == fontSize)
				current = i;
		}
		((RadioButton) rg.getChildAt(current)).setChecked(true);
		rg.setOnCheckedChangeListener(this);
		fontSizesPopup = new QuickAction(textArea, v);
		// SHOW
		Rect r = new Rect();
		((ViewGroup)textContainer.getParent()).getGlobalVisibleRect(r);
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		fontSizesPopup.show(r, anchorRect, false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_editor_save:
			saveFile();
			break;
		case R.id.text_editor_more:
			createMenu(v);
			break;
		case R.id.text_editor_menu_font:
			showFontPopup(v);
			break;
		case R.id.text_editor_menu_font_size:
			showFontSizePopup(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The two popups are told apart by group id; in both, checkedId is the array index set in
		// the show methods.
		if (group.getId() == R.id.font_size_radio) {
			textArea.setTextSize(fontSizes[checkedId]);
			SolidExplorerApplication.getPreferences().edit().putInt(
					"editor_font_size", checkedId).commit();
			// The size popup and the more menu are dismissed together 100 ms after the choice is
			// applied and stored.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fontSizesPopup.dismiss();
					menu.dismiss();
				}
			}, 100);
		} else {
			textArea.setTypeface(fonts[checkedId]);
			SolidExplorerApplication.getPreferences().edit().putInt(
					"editor_font", checkedId).commit();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fontsPopup.dismiss();
					menu.dismiss();
				}
			}, 100);
		}
	}

}
