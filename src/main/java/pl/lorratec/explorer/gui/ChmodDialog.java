/*
 * Edits Unix-style permission bits for a RootFile. show reads the file's permission string and
 * ticks a 3x3 grid of checkboxes. As boxes change, the dialog keeps an octal number and the rwx
 * string in step with each other. OK passes both values to OnChmodApplied.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import pl.lorratec.explorer.FileExplorer.RootFile;
import pl.lorratec.explorer.R;

public class ChmodDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView permText;
	private TextView permText2;
	private OnChmodApplied oca;

	/**
	 * Bit values in owner rwx, group rwx, others rwx order; index n matches checkbox id n and
	 * character n+1 of the permission string.
	 */
	private static final int[] permTab = { 0400, 0200, 0100, 0040, 0020, 0010, 0004, 0002,
			0001 };

	private static final char[] permChars = { 'r', 'w', 'x' };

	/**
	 * Holds the string from getPermissions; its first character is left as is and only positions 1
	 * to 9 are edited.
	 */
	private StringBuffer permissions;
	private int perm;

	public interface OnChmodApplied {
		public void onChmodApplied(String octal, String permissions);
	}

	public ChmodDialog(Context context, OnChmodApplied oca) {
		super(context, R.style.Dialog);
		this.oca = oca;
		init();
	}

	private void init() {
		setContentView(R.layout.chmod_dialog);

		TextView positiveButton = (TextView) findViewById(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
		positiveButton.setText(R.string.OK);
		TextView cancelButton = (TextView) findViewById(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(this);
		cancelButton.setText(R.string.Cancel);
		findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);

		permText = (TextView) findViewById(R.id.chmod_dialog_perm_text);
		permText2 = (TextView) findViewById(R.id.chmod_dialog_perm_text_2);

		((ViewGroup) findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(View.GONE);
	}

	public void show(RootFile file) {

		((TextView) findViewById(R.id.dialog_title)).setText(file.getName());

		permissions = new StringBuffer();

		permissions.append(file.getPermissions());

		ViewGroup container = (ViewGroup) findViewById(R.id.chmod_dialog_container);

		int index = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++, index++) {
				// Child 0 of the container and of each row is skipped: rows 1 to 3 each hold three
				// boxes at columns 1 to 3.
				CheckBox cb = (CheckBox) ((ViewGroup) container.getChildAt(i + 1)).getChildAt(j + 1);
				// Any character other than '-' counts as set; for example "-rw-r--r--" sets
				// indices 0, 1, 3 and 6, giving 0644.
				if (permissions.charAt(index + 1) != '-') {
					cb.setChecked(true);
					perm += permTab[index];

				}
				// The listener is attached after setChecked, so the initial ticks are not added to
				// perm a second time.
				cb.setOnCheckedChangeListener(this);
				// The id becomes the bit index that onCheckedChanged uses, replacing any id the
				// box had in the layout.
				cb.setId(index);
			}
		}

		permText.setText(Integer.toOctalString(perm));
		permText2.setText(permissions);

		super.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// Sends the octal text as displayed together with the edited string.
			oca.onChmodApplied(permText.getText().toString(), permissions.toString());
			dismiss();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		int id = buttonView.getId();
		if (checked) {
			perm += permTab[id];
			// id % 3 picks r, w or x for the column; for example id 5 is group execute, bit 0010,
			// shown as 'x' at position 6.
			permissions.setCharAt(id + 1, permChars[id % 3]);
		} else {
			perm -= permTab[id];
			permissions.setCharAt(id + 1, '-');
		}

		String s = Integer.toOctalString(perm);
		// Pads to three digits, so 044 printed as "44" becomes "044".
		if (s.length() == 1) {
			s = "00" + s;
		} else if (s.length() == 2) {
			s = "0" + s;
		}
		permText.setText(s);
		permText2.setText(permissions);
	}

}
