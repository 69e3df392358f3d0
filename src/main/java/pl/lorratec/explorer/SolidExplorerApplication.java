/*
 * Application class that sets up crash reporting and holds process-wide state: the explorer stack,
 * two explorer slots, bookmarks, the application context and default shared preferences loaded
 * lazily. The static accessors let code without a Context reach the context and preferences. They
 * give usable results only after onCreate has set appContext.
 */
package pl.lorratec.explorer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Stack;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import pl.lorratec.explorer.bookmarks.Bookmark;

/**
 * Configures ACRA to collect the listed report fields and, in notification mode, to tell the user
 * through a notification and dialog whose texts and icons come from resources.
 */
@ReportsCrashes(
		formKey = "YOUR_FORM_KEY",
		resNotifIcon = R.drawable.app,
		resNotifTitle = R.string.crash_notif_title,
		resNotifText = R.string.crash_notif_text,
		resNotifTickerText = R.string.crash_notif_ticker_text,
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		resToastText = R.string.crash_toast_text,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		customReportContent = 
		{ ReportField.REPORT_ID,
		  ReportField.APP_VERSION_CODE,
		  ReportField.APP_VERSION_NAME,
		  ReportField.PHONE_MODEL,
		  ReportField.BRAND,
		  ReportField.PRODUCT,
		  ReportField.ANDROID_VERSION,
		  ReportField.BUILD,
		  ReportField.STACK_TRACE,
		  ReportField.INITIAL_CONFIGURATION,
		  ReportField.CRASH_CONFIGURATION,
		  ReportField.DISPLAY,
		  ReportField.USER_COMMENT,
		  ReportField.DUMPSYS_MEMINFO,
		  ReportField.LOGCAT,
		  ReportField.DEVICE_FEATURES,
		  ReportField.ENVIRONMENT,
		  ReportField.SHARED_PREFERENCES},
		mode = ReportingInteractionMode.NOTIFICATION
)

public class SolidExplorerApplication extends Application {
	
	public Stack<Explorer> explorerStack = new Stack<Explorer>();
	// Two fixed explorer slots, indexed 0 and 1.
	public Explorer[] explorer = new Explorer[2];
	
	public ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	
	private static SharedPreferences preferences;

	// Layout resource ids double as the view-mode constants for list and grid items.
	public static final int LIST = R.layout.list_item;
	public static final int LIST_DETAILED = R.layout.list_item_detailed;
	public static final int GRID = R.layout.grid_item;
	public static final int GRID_DETAILED = R.layout.grid_item_detailed;
	
	private static Context appContext;
	
	@Override
	public void onCreate() {
		// ACRA is initialised before super.onCreate so that crashes in the rest of startup are
		// reported too.
		ACRA.init(this);
		super.onCreate();
		explorerStack = new Stack<Explorer>();
		appContext = getApplicationContext();
		// A new application object gets its own preferences, not those of an earlier one.
		preferences = null;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	// Loads the default preferences on first call and reuses them afterwards; this needs
	// appContext, so it must not run before onCreate.
	public static SharedPreferences getPreferences() {
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		return preferences;
	}
	
}
