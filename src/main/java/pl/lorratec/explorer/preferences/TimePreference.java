/*
 * Edits a time of day in a 24-hour TimePicker dialog and persists it as text such as "9:05".
 */
package pl.lorratec.explorer.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Stores a time of day as the String "H:mm" (24 h).
 */
public class TimePreference extends DialogPreference {
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The hour is the part before the colon, so "9:05" gives 9; text without a number there throws
	 * NumberFormatException.
	 */
	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}

	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	@Override
	protected View onCreateDialogView() {
		// "1:00" is used when nothing has been stored yet.
		String time = getPersistedString("1:00");
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		picker.setCurrentHour(getHour(time));
		picker.setCurrentMinute(getMinute(time));
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int min = picker.getCurrentMinute();
			// Only the minutes are padded: hour 9 and minute 5 give "9:05".
			String time = picker.getCurrentHour() + ":" + (min < 10 ? "0" : "") + min;
			if (callChangeListener(time))
				persistString(time);
		}
	}
}
