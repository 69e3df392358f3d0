/*
 * Preference screen for the search indexer. It binds to IndexingService on creation and keeps the
 * reference from the local binder for the reindex and mount-listening settings. Turning scheduled
 * indexing on or changing its hour or period sets a repeating wake-up alarm aimed at
 * ScheduleReceiver; turning it off cancels that alarm. On destroy it unbinds, and first stops the
 * service if it is idle and mount listening is off.
 */
package pl.lorratec.explorer.preferences;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.search.indexing.IndexingService;
import pl.lorratec.explorer.search.indexing.ScheduleReceiver;

public class IndexingSettings extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	/**
	 * Request code shared by scheduleIndexing and unscheduleIndexing. Together with the same
	 * intent, it makes both build a matching PendingIntent, so cancel removes the alarm that
	 * setRepeating set.
	 */
	public static final int SCHEDULE_ID = 192837;
	
	SharedPreferences preferences;
	IndexingService indexingService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = SolidExplorerApplication.getPreferences();
		Environment.getExternalStorageDirectory().getAbsolutePath();
		// With readAgain false, the XML defaults are applied only if they have not been set
		// before, so stored values are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.indexing_preferences, false);
		addPreferencesFromResource(R.xml.indexing_preferences);
		findPreference("reindex").setOnPreferenceClickListener(this);
		findPreference("clear_index").setOnPreferenceClickListener(this);
		findPreference("index_listen_to_mount").setOnPreferenceChangeListener(this);
		findPreference("schedule_indexing").setOnPreferenceChangeListener(this);
		findPreference("scheduled_index_hour").setOnPreferenceChangeListener(this);
		findPreference("scheduled_index_period").setOnPreferenceChangeListener(this);
		
		Intent in = new Intent(this, IndexingService.class);
		// The connection is asynchronous; indexingService stays null until onServiceConnected
		// runs.
		bindService(in, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// the service may not be connected yet
		if (indexingService != null && !indexingService.isActive() && !preferences.getBoolean("index_listen_to_mount", true)) {
			// Stops an idle service only when nothing needs it listening for mounts.
			indexingService.stopSelf();
		}
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("reindex")) {
			Dialogs.showConfirmDialog(this, R.string.Reindex_prompt, R.string.Reindex_now, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					if (buttonClicked == R.id.dialog_positive_button) {
						indexingService.forceStart();
					}
					dialog.dismiss();
				}
			});
		} else if (key.equals("clear_index")) {
			Dialogs.showConfirmDialog(this, R.string.Clear_index_prompt, R.string.Clear_index_data, new Dialogs.DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					if (buttonClicked == R.id.dialog_positive_button) {
						((Provider) getContentResolver().acquireContentProviderClient(Provider.AUTHORITY).getLocalContentProvider()).clearIndex();
					}
				}
			});
		}
		// Returning false leaves the click unconsumed for the framework's default handling.
		return false;
	}
	
	/**
	 * The changed preference is not stored yet when this runs, so each branch takes the changed
	 * value from newValue and the other settings from preferences. Returning true lets the new
	 * value be saved.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("index_listen_to_mount")) {
			indexingService.setListenMode((Boolean)newValue);
		} else if (key.equals("schedule_indexing")) {
			Boolean schedule = (Boolean)newValue;
			// Falls back to "1:00" and a one-day period when nothing is stored.
			if (schedule == true) {
				String time = preferences.getString("scheduled_index_hour", "1:00");
				int hour = TimePreference.getHour(time);
				int min = TimePreference.getMinute(time);
				int period = Integer.parseInt(preferences.getString("scheduled_index_period", "1"));
				scheduleIndexing(hour, min, period);
			} else {
				unscheduleIndexing();
			}
		} else if (key.equals("scheduled_index_hour")) {
			int period = Integer.parseInt(preferences.getString("scheduled_index_period", "1"));
			scheduleIndexing(TimePreference.getHour((String)newValue), TimePreference.getMinute((String)newValue), period);
		}  else if (key.equals("scheduled_index_period")) {
			String time = preferences.getString("scheduled_index_hour", "1:00");
			int hour = TimePreference.getHour(time);
			int min = TimePreference.getMinute(time);
			scheduleIndexing(hour, min, Integer.parseInt((String)newValue));
		}
		return true;
	}
	
	/**
	 * Picks the next occurrence of hour:min. At 14:30 with hour 1 and min 0, the hour has passed,
	 * so the alarm goes to 01:00:00 tomorrow. At 00:45 it goes to 01:00:00 today.
	 */
	private void scheduleIndexing(int hour, int min, int period) {
		Calendar cal = Calendar.getInstance();
		// if the time has already passed today, start tomorrow
		if (cal.get(Calendar.HOUR_OF_DAY) > hour
				|| (cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) > min))
			cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, 0);
		Intent intent = new Intent(this, ScheduleReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, SCHEDULE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// The repeat interval is the period in days as milliseconds: a period of 2 gives 2 × 24 ×
		// 3600 × 1000 = 172,800,000.
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), period * 24 * 3600 * 1000, sender);
		// Pads single-digit minutes, so hour 1 and min 5 show as "1:05".
		Toast.makeText(this, "Indexing scheduled at " + hour + ":" + (min < 10 ? "0" : "") + min + ", every " + period +
				(period == 1 ? " day" : " days"), Toast.LENGTH_SHORT).show();
	}
	
	private void unscheduleIndexing() {
		Intent intent = new Intent(this, ScheduleReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, SCHEDULE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		Toast.makeText(this, "Indexing has been unscheduled", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only the connect callback stores the service; disconnection leaves the last reference in
	 * place.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			IndexingService.LocalBinder binder = (IndexingService.LocalBinder)service;
			indexingService = binder.getService();
		}
	};
}
