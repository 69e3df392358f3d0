/*
 * Collects the settings for a new archive: a name, an archive type and a compression level picked
 * from spinners, and an optional password typed twice. Callers open it with show(initialName,
 * Return) to register the callback. OK validates the password, dismisses the dialog and hands the
 * values to Return.data once, then drops the callback. Picking the second type swaps in another
 * compression list and disables password entry.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import pl.lorratec.explorer.R;

public class ArchiveDialog extends Dialog implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private TextView name;
	private EditText pass;
	private EditText repeatPass;
	private SolidSpinner type;
	private SolidSpinner compr;
	/**
	 * Set only by show(String, Return) and used by OK, so the dialog must be opened through that
	 * method rather than the plain Dialog.show.
	 */
	private Return r;
	private CheckBox passwordToggle;

	public ArchiveDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public ArchiveDialog(Context context, int theme) {
		super(context, R.style.Dialog);
		init();
	}

	public ArchiveDialog(Context context) {
		super(context);
		init();
	}

	/**
	 * Shared by every constructor: inflates the layout, ties the password fields to the checkbox,
	 * fills both spinners and labels the shared button bar for OK and Cancel.
	 */
	private void init() {
		setContentView(R.layout.archive_dialog);
		name = (TextView) findViewById(R.id.archive_name);
		pass = (EditText) findViewById(R.id.archive_passwd);
		repeatPass = (EditText) findViewById(R.id.archive_passwd_repeat);
		type = (SolidSpinner) findViewById(R.id.archive_dialog_type_spinner);
		compr = (SolidSpinner) findViewById(R.id.archive_dialog_compr_spinner);
		passwordToggle = (CheckBox) findViewById(R.id.archive_dialog_password_checkbox);
		// The password container is visible only while the box is checked, and an unchecked box
		// means no password is collected.
		passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					findViewById(R.id.archive_dialog_password_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.archive_dialog_password_container).setVisibility(View.GONE);
				}
			}
		});

		String[] types = getContext().getResources().getStringArray(R.array.archive_type);
		type.setAdapter(new SolidSpinner.SolidSpinnerAdapter(getContext(), types));
		type.setOnItemSelectedListener(this);

		String[] comp = getContext().getResources().getStringArray(R.array.compression_level);
		// The compression list starts as the general list; onItemSelected replaces this adapter
		// whenever the type changes.
		compr.setAdapter(new SolidSpinner.SolidSpinnerAdapter(getContext(), comp));

		// The buttons carry the ids from DialogInterface, which lets onClick switch on those ids.
		TextView positiveButton = (TextView) findViewById(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
		positiveButton.setText(R.string.OK);
		TextView cancelButton = (TextView) findViewById(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(this);
		cancelButton.setText(R.string.Cancel);

		((TextView) findViewById(R.id.dialog_title)).setText(R.string.Create_archive_dialog_title);
		findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);

		((ViewGroup) findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(View.GONE);
	}

	public void setName(String text) {
		name.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;

		case DialogInterface.BUTTON_POSITIVE:

			// The password stays null when the checkbox is off, and the callback receives that
			// null.
			String password = null;
			if (passwordToggle.isChecked()) {
				password = pass.getText().toString();
				String repeat = repeatPass.getText().toString();
				getContext().getResources();
				// The checks run in order: mismatch, then empty, then four characters or fewer.
				// For example, "abc" typed twice fails as too short and "abcd" passes. Each
				// failure shows an alert and leaves the dialog open.
				if (!repeat.equals(password)) {
					Dialogs.showAlertDialog(getContext(), R.string.Error, R.string.Passwords_do_not_match);
					return;
				} else if (password.length() == 0) {
					Dialogs.showAlertDialog(getContext(), R.string.Error, R.string.You_did_not_specify_a_password);
					return;
				} else if (password.length() <= 3) {
					Dialogs.showAlertDialog(getContext(), R.string.Error, R.string.Password_is_too_short);
					return;
				}
			}

			dismiss();
			// Both values are positions in the current spinner lists, so what a compression index
			// means depends on the list onItemSelected installed.
			int compression = compr.getSelectedItemPosition();
			int t = type.getSelectedItemPosition();
			r.data(name.getText().toString(), t, compression, password);
			// The reference is cleared after its single delivery.
			r = null;
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 1 of the type array gets the tar compression list and has the password forced
		// off and disabled. Every other position gets the general list and re-enables the checkbox
		// without checking it.
		if (position == 1) {
			String[] arr = getContext().getResources().getStringArray(R.array.compression_tar);
			compr.setAdapter(new SolidSpinner.SolidSpinnerAdapter(getContext(), arr));
			passwordToggle.setChecked(false);
			passwordToggle.setEnabled(false);

		} else {
			String[] arr = getContext().getResources().getStringArray(R.array.compression_level);
			compr.setAdapter(new SolidSpinner.SolidSpinnerAdapter(getContext(), arr));

			passwordToggle.setEnabled(true);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The callback is stored before the dialog appears, so OK has a receiver.
	 */
	public void show(String initialName, Return r) {
		this.r = r;
		name.setText(initialName);
		super.show();
	}

	public interface Return {
		public void data(String name, int type, int compression, String password);
	}

}
