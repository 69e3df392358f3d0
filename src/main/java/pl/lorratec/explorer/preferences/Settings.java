/*
 * Preference screen that loads its entries from an XML resource and attaches click and change
 * listeners by key. Clicking either start-directory entry opens a directory picker that stores the
 * chosen path. Other clicks open the indexing or data-clearing screens, a bug-report share
 * chooser, or the global password dialog. Date and time format changes are copied into static
 * fields of Utils. The password dialog creates, resets or changes the key in GlobalSecurity, then
 * updates or deletes the passwords saved in FTP, SMB and SFTP bookmarks.
 */
package pl.lorratec.explorer.preferences;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.DirPicker;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment;
import pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.util.Utils;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
	/**
	 * Application-wide preferences, taken in onCreate; every read and write on this screen goes
	 * through this object.
	 */
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = SolidExplorerApplication.getPreferences();
		// The external storage root is the fallback shown for a start directory that has never
		// been saved.
		String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Writes the XML defaults into the stored preferences before the entries are built; with
		// false as the last argument, this is skipped once defaults have been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
		// Listeners are attached by key, so each key here must exist in the XML; otherwise
		// findPreference returns null and the call throws.
		findPreference("set_global_password").setOnPreferenceClickListener(this);
		findPreference("indexing_settings").setOnPreferenceClickListener(this);
		findPreference("clear_persistent_data").setOnPreferenceClickListener(this);
		findPreference("report_a_bug").setOnPreferenceClickListener(this);
		findPreference("date_format").setOnPreferenceChangeListener(this);
		findPreference("time_format").setOnPreferenceChangeListener(this);
		Preference p = findPreference("default_start_dir_1");
		p.setOnPreferenceClickListener(this);
		// The summary shows the stored path, or the external storage root if none is stored yet.
		p.setSummary(preferences.getString("default_start_dir_1", externalDir));
		p = findPreference("default_start_dir_2");
		p.setOnPreferenceClickListener(this);
		p.setSummary(preferences.getString("default_start_dir_2", externalDir));
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String key = preference.getKey();
		// The prefix test covers both default_start_dir_1 and default_start_dir_2. The key is
		// captured, so the picker callback writes back to the entry that was clicked.
		if(key.startsWith("default_start_dir")) {
			String dir = preferences.getString(key, Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			DirPicker picker = new DirPicker(this, dir, new DirPicker.DirectoryPick() {
				@Override
				public void directoryPicked(CBFile dir) {
					// commit writes synchronously, so the new path is stored before the summary
					// changes.
					SharedPreferences.Editor e = preferences.edit();
					e.putString(key, dir.getAbsolutePath());
					e.commit();
					preference.setSummary(dir.getAbsolutePath());
				}
			});
			picker.show();
		} else if(key.equals("set_global_password")) {
			setGlobalPassword();
		} else if(key.equals("indexing_settings")) {
			Intent in = new Intent(this, IndexingSettings.class);
			startActivity(in);
		} else if(key.equals("clear_persistent_data")) {
			Intent in = new Intent(this, ClearSettings.class);
			startActivity(in);
		} else if(key.equals("report_a_bug")) {
			// Sends plain text with a fixed recipient and subject; the chooser lets the user pick
			// any app that handles ACTION_SEND.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugs@app.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "Solid Explorer bug report");
			startActivity(Intent.createChooser(intent, "Report a bug using"));
		}
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if(key.equals("date_format")) {
			Utils.dateFormat = (String) newValue;
		} else if(key.equals("time_format")) {
			Utils.timeFormat = (String) newValue;
		}
		return true;
	}

	/**
	 * If a key already exists, the user either enters the old password to change the key, or ticks
	 * the reset box, which skips the old password and deletes every saved bookmark password.
	 * Without a key, the reset section is hidden and only the new password and its retype are
	 * used.
	 */
	private void setGlobalPassword() {
		View v = getLayoutInflater().inflate(R.layout.preferences_global_password, null);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox);
		View resetContainer = v.findViewById(R.id.reset_container);
		final EditText oldPass = (EditText) v.findViewById(R.id.old_password);
		final EditText newPass = (EditText) v.findViewById(R.id.new_password);
		final EditText newPassRet = (EditText) v.findViewById(R.id.new_password_retype);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reset mode disables the old password field and shows a warning; unticking
				// enables the field again.
				if(isChecked) {
					oldPass.setEnabled(false);
					Dialogs.showAlertDialog(Settings.this, R.string.Warning,
							R.string.Reset_password_warning);
				} else {
					oldPass.setEnabled(true);
				}
			}
		});
		final GlobalSecurity gs = GlobalSecurity.getInstance();
		if(!gs.hasKeyCreated()) {
			resetContainer.setVisibility(View.GONE);
		}
		Dialogs.showCustomConfirmDialog(this, R.string.Set_global_password,
				R.string.OK, R.string.Cancel, v, new Dialogs.DialogDismissListener() {
					@Override
					public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
						// Only the positive button runs the checks, and dismiss is called only
						// after success or for another button. A mismatch, a wrong old password, a
						// weak password or an IOException keeps the dialog open with an error.
						if(buttonClicked == R.id.dialog_positive_button) {
							String t1 = newPass.getText().toString();
							String t2 = newPassRet.getText().toString();
							String old = oldPass.getText().toString();
							try {
								if(t1.equals(t2)) {
									if(!gs.hasKeyCreated()) {
										createKey(t1);
										dialog.dismiss();
									} else {
										// Reset creates the new key without checking the old one,
										// then deletes the passwords saved in bookmarks.
										if(cb.isChecked()) {
											createKey(t1);
											FTPBookmarksFragment.deleteBookmarksWithPassword();
											SMBBookmarksFragment.deleteBookmarksWithPassword();
											SFTPBookmarksFragment.deleteBookmarksWithPassword();
											dialog.dismiss();
										} else {
											// Change requires the old password to match the
											// current key; the bookmark password updates run only
											// after the new key is created.
											if(gs.keyCorrect(old)) {
												createKey(t1);
												FTPBookmarksFragment.changePasswords();
												SFTPBookmarksFragment.changePasswords();
												SMBBookmarksFragment.changePasswords();
												dialog.dismiss();
											} else {
												Dialogs.showAlertDialog(Settings.this,
														R.string.Error,
														R.string.The_password_given_is_incorrect);
											}
										}
									}
								} else {
									Dialogs.showAlertDialog(Settings.this, R.string.Error,
											R.string.Passwords_do_not_match);
								}
							} catch(GlobalSecurity.TooWeakPasswordException e) {
								Dialogs.showAlertDialog(Settings.this, R.string.Error, e
										.getMessage());
							} catch(IOException e) {
								Dialogs.showAlertDialog(Settings.this, R.string.Error, e
										.getMessage());
								e.printStackTrace();
							} catch(GlobalSecurity.InvalidPasswordException e) {
								e.printStackTrace();
							}
						} else {
							dialog.dismiss();
						}
					}

					// Strength is checked first: verifyPassword throws TooWeakPasswordException
					// before gs.createKey runs, so a weak password leaves the existing key and the
					// bookmarks untouched.
					private void createKey(String key) throws GlobalSecurity.TooWeakPasswordException,
							IOException {
						GlobalSecurity.verifyPassword(key);
						gs.createKey(key);
						Toast.makeText(Settings.this,
								"Global password has been created", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
}
