/*
 * Preference screen with five clear actions: operation history, thumbnail cache, temporary files,
 * search index and file type associations. Each click first shows a confirm dialog, and only the
 * positive button acts. The two directory clears share one cleaner Runnable. It runs on a new
 * thread, reads the directory stored in dirToClear and shows a progress dialog whose dismissal
 * cancels it.
 */
package pl.lorratec.explorer.preferences;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.OpenManager;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class ClearSettings extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	SharedPreferences preferences;
	/**
	 * Set on the main thread just before the cleaner thread starts; the cleaner reads it, so it
	 * must be assigned first.
	 */
	private File dirToClear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = SolidExplorerApplication.getPreferences();
		addPreferencesFromResource(R.xml.clear_preferences);
		findPreference("clear_index").setOnPreferenceClickListener(this);
		findPreference("clear_temp").setOnPreferenceClickListener(this);
		findPreference("clear_thumbnail_cache").setOnPreferenceClickListener(this);
		findPreference("clear_history").setOnPreferenceClickListener(this);
		findPreference("clear_associations").setOnPreferenceClickListener(this);
	}

	/**
	 * Returning false leaves the click unconsumed, so the framework's default handling still runs.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		getResources();
		if (key.equals("clear_history")) {
			Dialogs.showConfirmDialog(this, R.string.Are_you_sure_you_want_to_clear_the_history, R.string.Clear_operation_history, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					if (buttonClicked == R.id.dialog_positive_button) {
						Operation.getInstance().clearHistory();
						Toast.makeText(ClearSettings.this, R.string.Operation_history_has_been_cleared, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if (key.equals("clear_thumbnail_cache")) {
			Dialogs.showConfirmDialog(this, R.string.Are_you_sure_you_want_to_clear_the_thumbnail_cache, R.string.Clear_thumbnail_cache, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					if (buttonClicked == R.id.dialog_positive_button) {
						// Clears only when the directory exists, so listFiles in the cleaner has
						// something to list.
						dirToClear = new File(ThumbnailManager.THUMB_DIR);
								
						if (dirToClear.exists())
							new Thread(cleaner).start();
					}
					
				}
			});
		} else if (key.equals("clear_temp")) {
			Dialogs.showConfirmDialog(this, R.string.Are_you_sure_you_want_to_delete_temporary_files, R.string.Clear_temporary_files, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					if (buttonClicked == R.id.dialog_positive_button) {
						dirToClear = new File(Explorer.TMP_DIR);
						if (dirToClear.exists())
							new Thread(cleaner).start();
					}
				}
			});
		} else if (key.equals("clear_index")) {
			Dialogs.showConfirmDialog(this, R.string.Clear_index_prompt, R.string.Clear_index_data, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					// Calls clearIndex on the provider object itself, which relies on the provider
					// running in this app's process.
					if (buttonClicked == R.id.dialog_positive_button) {
						((Provider) getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider()).clearIndex();
					}
				}
			});
		} else if (key.equals("clear_associations")) {
			Dialogs.showConfirmDialog(this,
					R.string.Are_you_sure_you_want_to_clear_file_type_associations,
					R.string.Clear_associations,
					new Dialogs.DialogDismissListener() {
						
						@Override
						public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
							if (buttonClicked == R.id.dialog_positive_button) {
								OpenManager.AssociationOpenHelper.dropTable(ClearSettings.this);
								Toast.makeText(ClearSettings.this, R.string.Done, Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					});
		}
		return false;
	}
	
	private Dialog progressDialog;
	
	/**
	 * Shared by the thumbnail and temp clears; each run resets cancel, so an earlier cancel does
	 * not stop a new run.
	 */
	private  Runnable cleaner = new Runnable() {
		
		// Written on the main thread when the progress dialog is dismissed and read by the worker
		// loop, hence volatile.
		private volatile boolean cancel;

		@Override
		public void run() {
			cancel = false;
			// Posted rather than run inline, so the deletion loop may already be running before
			// the dialog appears.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getResources();
					progressDialog = Dialogs.showProgressDialog(ClearSettings.this, R.string.Deleting_data, R.string.Deleting_data, new Dialogs.DialogDismissListener() {
						
						@Override
						public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
							cancel = true;
						}
					});
				}
			});
			// Deletes only the directory's direct entries, one at a time, checking cancel before
			// each. File.delete does not remove a directory that still has contents.
			for (File f : dirToClear.listFiles()) {
				if (cancel)
					break;
				f.delete();
			}
			// Runs whether the loop finished or was cancelled, closing the dialog and reporting
			// completion.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(ClearSettings.this, R.string.Done, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

}
