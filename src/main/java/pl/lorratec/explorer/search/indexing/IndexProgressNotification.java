/*
 * Holds one shared instance, created on first use, that posts and updates an ongoing notification
 * showing indexing progress. putNotification builds the notification with a custom layout and a
 * tap intent that opens IndexActivity. setProgress rewrites the bar and the percentage and reposts
 * it under the same ID, and removeNotification cancels it. setProgress does nothing until
 * putNotification has run.
 */
package pl.lorratec.explorer.search.indexing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;

public class IndexProgressNotification {

	/**
	 * One ID is used for every notify and cancel, so each post replaces the previous one.
	 */
	public static final int ID = 40;
	private NotificationManager notificationManager;
	private Notification notification;
	private int progress;
	private Thread updater;
	
	private static IndexProgressNotification instance;
	
	public static IndexProgressNotification getInstance() {
		if(instance == null) {
			instance = new IndexProgressNotification();
		}
		return instance;
	}
	
	public synchronized void putNotification() {
		Context c = SolidExplorerApplication.getAppContext();
		notification = new Notification(R.drawable.icon, "Indexing", System.currentTimeMillis());
		// FLAG_ONGOING_EVENT marks the notification as ongoing, so it cannot be dismissed like a
		// normal one.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(c.getPackageName(), R.layout.operation_notification);
		
		Intent notificationIntent = new Intent(c, IndexActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Tapping opens IndexActivity in its in-progress layout. REORDER_TO_FRONT brings an open
		// instance forward instead of adding another.
		notificationIntent.setAction(IndexActivity.ACTION_INDEX_STARTED);
		PendingIntent contentIntent = PendingIntent.getActivity(c,0, notificationIntent,0);
		notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(R.id.notification_icon, android.R.drawable.ic_menu_save);
		notification.contentView.setTextViewText(R.id.notification_title, "Indexing in progress");
		
		notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ID, notification);
	}
	
	public void removeNotification() {
		// Both null checks let removeNotification be called before putNotification without
		// failing.
		if(updater != null)
			updater.interrupt();
		if(notificationManager != null)
			notificationManager.cancel(ID);
	}
	
	public synchronized void setProgress(int p) {
		progress = p;
		if(notification != null) {
			// The bar's maximum is 100, so p is a percentage: setProgress(42) shows the bar at 42
			// of 100 and the text 42 %.
			notification.contentView.setProgressBar(R.id.notification_progress_bar, 100, progress, false);
			notification.contentView.setTextViewText(R.id.notification_percent, String.valueOf(progress) + " %");
			notificationManager.notify(ID, notification);
		}
	}
}
