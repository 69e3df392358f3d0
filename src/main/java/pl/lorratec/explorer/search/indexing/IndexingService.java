/*
 * Runs one IndexerThread per storage device and decides when they work: turning the screen off
 * resumes requested indexing, turning it on pauses it unless the forced action is active, and
 * mount or removal broadcasts rebuild the map from devices to indexers. onStartCommand turns the
 * action string into a forced start, a "click to start" notification or listen mode, and keeps it
 * in mode until a run completes or is cancelled. Indexer callbacks count the active threads. The
 * first start launches a progress poller and a foreground notification, and the last finish posts
 * a completion notice, releases the static wake lock and resets the state. Clients bind through
 * LocalBinder and receive events through IndexingServiceListener.
 */
package pl.lorratec.explorer.search.indexing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;

public class IndexingService extends Service implements IndexerThread.IndexingListener{
	
	public static final String ACTION_LISTEN_TO_MOUNT = "listen";
	public static final String ACTION_INDEX_ALL = "index";
	public static final String ACTION_INDEX_ALL_FORCE = "index_f";
	
	/**
	 * Also the monitor for every block that walks or changes the map, so rescans, pause and
	 * resume, and the progress sums do not interleave.
	 */
	private ConcurrentHashMap<DeviceInfo, IndexerThread> indexers;
	/**
	 * Last list read from StorageInfoManager; createIndexer reads it to find excludes, so it must
	 * be refreshed before new indexers are built.
	 */
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	
	/**
	 * Set by a forced start or a mount; a screen-off event resumes the indexers only while this is
	 * true and waitForUser is false.
	 */
	private boolean indexRequested;
	private boolean paused;
	/**
	 * True while the "click to start" notification is shown; it blocks the screen-off start until
	 * startIndexing or cancelIndexing clears it.
	 */
	private boolean waitForUser;
	/**
	 * Started minus finished indexers; the change from 0 to 1 calls onIndexStart and the change
	 * from 1 to 0 calls onIndexComplete.
	 */
	private int activeCount;
	
	private BroadcastReceiver screenReceiver, storageReceiver;
	/**
	 * Last action accepted by onStartCommand; the empty string means idle, so any action is then
	 * accepted.
	 */
	private volatile String mode;
	private IBinder mBinder;
	/**
	 * Static so ScheduleReceiver can take it before the service runs, and the service can release
	 * it when a run ends or there is nothing to do.
	 */
	private static PowerManager.WakeLock wakeLock;
	
	private boolean isForeground;
	NotificationManager notificationManager;
	private Notification progressNotification;
	
	private Handler handler;
	
	private IndexingServiceListener listener;
	
	/**
	 * While true the service keeps running after a run finishes or is cancelled; while false it
	 * stops itself.
	 */
	private boolean listen_mode = true;
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.d("Explorer", "Service created");
		
		screenReceiver = new ScreenHandler();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
		
		filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
 		filter.addAction(Intent.ACTION_MEDIA_EJECT);
 		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
 		filter.addAction(Intent.ACTION_MEDIA_SHARED);
 		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
 		// Media broadcasts carry a file: URI for the mount point, so without this scheme the
 		// filter would not match them.
 		filter.addDataScheme("file");
 		
 		storageReceiver = new StorageHandler();
 		registerReceiver(storageReceiver, filter);
 		
		indexers = new ConcurrentHashMap<DeviceInfo, IndexerThread>();
		// Needs the map created on the line above, because it fills that map.
		init();
		// Empty, so the first action received always differs from it.
		mode = new String();
		mBinder = new LocalBinder();
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		handler = new Handler();
	}
	
	/**
	 * Creates and starts one indexer per device; if the device list cannot be read, the service
	 * stops itself.
	 */
	private void init(){
		try {
			devices = StorageInfoManager.getInstance().getStorageDevices();
			for (DeviceInfo d : devices) {
				indexers.put(d, createIndexer(d));
			}
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		}
	}

	/**
	 * Interrupts and drops indexers whose device is gone, then creates indexers for new devices;
	 * returns the last new device found, or null. If the reload throws, the previous list is kept.
	 */
	private DeviceInfo rescanDevices(){
		DeviceInfo newD = null;
		synchronized (indexers) {
			try {
				StorageInfoManager.getInstance().notifyForUpdate();
				devices = StorageInfoManager.getInstance().getStorageDevices();
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (DeviceInfo d : indexers.keySet()) {
				if(!devices.contains(d)){
					IndexerThread it = indexers.remove(d);
					it.interrupt();
				}
			}
			for (DeviceInfo d : devices) {
				if(!indexers.containsKey(d)){
					newD = d;
					indexers.put(d, createIndexer(d));
				}
			}
			Log.d("Explorer", "Indexers count: "+indexers.size());
			return newD;
		}
	}
	
	/**
	 * The indexer is rooted at the device path and excludes the path of every other device that
	 * isAccessibleFrom it. It is started before it is returned.
	 */
	private IndexerThread createIndexer(DeviceInfo d){
		IndexerThread it = new IndexerThread(new File(d.getPath()), 3, this);
		for (DeviceInfo other : devices) {
			// Reference comparison, so only this same DeviceInfo object is skipped.
			if(other.isAccessibleFrom(d) && d != other){
				it.addExclude(other.getPath());
			}
		}
		it.start();
		return it;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * In-process binding that hands clients the service object itself.
	 */
	public class LocalBinder extends Binder {      
	    public IndexingService getService() {         
	    	return IndexingService.this;      
	   }    
	} 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if( intent != null ){
			
			// Shadows the field; this.mode below is the stored state.
			String mode = intent.getAction();
			
			if(devices.size() > 0){
				
				// Repeating the current action is ignored until its run ends or is cancelled; only a
				// change of action is acted on.
				if( !this.mode.equals(mode)){
					// Stored first, so a run that ends at once resets it after this.
					this.mode = mode;
					if(mode.equals(ACTION_INDEX_ALL)){
						// With the screen off it starts at once; with the screen on it asks the
						// user through a notification instead.
						if(!isScreenOn())
							forceStart();
						else
							putNotification();
					}else if(mode.equals(ACTION_INDEX_ALL_FORCE)){
						forceStart();
					}else if(mode.equals(ACTION_LISTEN_TO_MOUNT)){
						setListenMode(true);
					}
				}
			}else{
				// Nothing to index, so the wake lock a scheduled request took is released at once.
				releaseLock(this);
				if(!listen_mode)
					stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Creates a new partial lock only when none is held, so repeated schedule events do not stack
	 * acquisitions; a partial lock keeps the CPU running while the screen is off.
	 */
	public static void acquireWakeLock(Context context){
		if(wakeLock == null || (wakeLock != null && !wakeLock.isHeld() ) ){
			 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			 wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IndexingService");
			 wakeLock.acquire();
		}
	}
	
	public static void releaseLock(Context context){
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
			// Cleared so the next acquireWakeLock builds a fresh lock.
			wakeLock = null;
		}
	}
	
	
	public void setListenMode(boolean listen){
		this.listen_mode = listen;
	}
	
	/**
	 * Unlike startIndexing, this neither clears paused or waitForUser nor tells the listener.
	 */
	public void forceStart(){
		this.indexRequested = true;
		synchronized (indexers) {
			for (IndexerThread it : indexers.values()) {
				it.forceResume();
			}
		}
	}
	
	/**
	 * Resumes every indexer, clears the pending user confirmation and tells the listener.
	 */
	public void startIndexing(){
		Log.d("Explorer","startIndexing()");
		synchronized (indexers) {
			for (IndexerThread it : indexers.values()) {
				it.resumeIndexing();
			}
			waitForUser = false;
		}
		paused = false;
		if(listener != null)
			listener.indexingStarted();
	}
	
	public void pauseIndexing(){
		synchronized (indexers) {
			for (IndexerThread it : indexers.values()) {
				it.pauseIndexing();
			}
		}
		paused = true;
		
		if(listener != null)
			listener.indexingPaused();
	}
	
	/**
	 * Interrupts the threads but leaves them in the map; cancelIndexing replaces them right after
	 * through init.
	 */
	public void stopIndexing(){
		synchronized (indexers) {
			for (IndexerThread it : indexers.values()) {
				it.interrupt();
			}
		}
	}
	
	/**
	 * True if any indexer reports active; an empty map gives false.
	 */
	public boolean isActive(){
		boolean active = false;
		synchronized (indexers) {
			for (IndexerThread it : indexers.values()) {
				if(active || it.isActive())
					active = true;
			}
		}
		return active;
	}
	
	public boolean isPaused(){
		return paused;
	}
	
	private void putNotification(){
		Notification notification = new Notification(R.drawable.app, "Sheduled indexing", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = "Sheduled indexing";
		CharSequence contentText = "Click to start";
		Intent notificationIntent = new Intent(this, IndexActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.setAction(IndexActivity.ACTION_INDEX_NOT_STARTED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		
		// All four notices share one ID, so each replaces the previous one.
		notificationManager.notify(IndexProgressNotification.ID,notification);
		waitForUser = true;
	}
	
	private void putProgressNotification(){
		progressNotification = new Notification(R.drawable.app, "Indexing", System.currentTimeMillis());
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
       
		RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.operation_notification);
		progressNotification.contentView = contentView;
        
		Intent notificationIntent = new Intent(this, IndexActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.setAction(IndexActivity.ACTION_INDEX_STARTED);
        
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		progressNotification.contentIntent = contentIntent;
        
		progressNotification.contentView.setImageViewResource(R.id.notification_icon, R.drawable.app);
		progressNotification.contentView.setTextViewText(R.id.notification_title, "Indexing in progress");
        
        startForeground(IndexProgressNotification.ID,progressNotification);
        // Enables the notification updates in onIndexUpdate.
        isForeground = true;
	}
	
	private void putFinishNotification(){
		Notification notification = new Notification(R.drawable.app, "Indexing complete", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = "Indexing complete";
		CharSequence contentText = "Indexing has been completed successfully";
		Intent notificationIntent = new Intent(this, IndexActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.setAction(IndexActivity.ACTION_INDEX_FINISHED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		// Removes the foreground progress notification; the completion notice with the same ID is
		// posted 500 ms later on the handler.
		stopForeground(true);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				notificationManager.notify(IndexProgressNotification.ID,notification);
			}
			
		},500);
		isForeground = false;
	}
	
	private void putInterruptNotification(){
		Notification notification = new Notification(R.drawable.app, "Indexing aborted", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = "Indexing aborted";
		CharSequence contentText = "Indexing has been aborted";
		// Empty intent, so unlike the other notices this one names no activity.
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		stopForeground(true);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				notificationManager.notify(IndexProgressNotification.ID,notification);
			}
			
		},500);
		isForeground = false;
	}
	
	public void setIndexingListener(IndexingServiceListener listener){
		this.listener = listener;
	}
	
	public interface IndexingServiceListener{
		public void indexingStarted();
		public void indexingProgress(long total, long progress);
		public void indexingFinished();
		public void indexingPaused();
	}
	
	/**
	 * Runs when the last active indexer finishes.
	 */
	public void onIndexComplete(){
		putFinishNotification();
		if(listener != null)
			listener.indexingFinished();
		progressHandlerThread.interrupt();
		progressHandlerThread = null;
		releaseLock(this);
		if(!listen_mode){
			stopSelf();
		}
		indexRequested = false;
		// Reset so that the same action is accepted again.
		mode = new String();
	}
	
	public void onIndexStart(){
		
		// The poller starts before the foreground notification, so any tick before that updates
		// only the listener.
		progressHandlerThread = new Thread(progressHandler);
		progressHandlerThread.start();
		
		putProgressNotification();
	}
	
	protected void onIndexUpdate(long total, long progress) {

		// Computed in float and truncated; for example, progress 250 of total 1000 gives 25.
		int percent = (int)( (100.0f*progress) / total );
		if(listener != null)
			listener.indexingProgress(total, progress);
		if(isForeground){
			progressNotification.contentView.setProgressBar(R.id.notification_progress_bar, 100, percent, false);
			progressNotification.contentView.setTextViewText(R.id.notification_percent,String.valueOf(percent)+" %");
			notificationManager.notify(IndexProgressNotification.ID,progressNotification);
		}
	}
	
	/**
	 * Ends the run from outside: it notifies the listener, stops the poller, posts the aborted
	 * notice and releases the wake lock. In listen mode it interrupts the indexers and rebuilds
	 * them instead of stopping the service.
	 */
	public void cancelIndexing(){
		if(listener != null)
			listener.indexingFinished();
		if(progressHandlerThread != null){
			progressHandlerThread.interrupt();
			progressHandlerThread = null;
		}
		putInterruptNotification();
		releaseLock(this);
		if(!listen_mode){
			stopSelf();
		}else{
			stopIndexing();
			// put replaces each entry for a known device with a fresh, started indexer.
			init();
			waitForUser = false;
			indexRequested = false;
			mode = new String();
		}
	}

	private Thread progressHandlerThread;
	/**
	 * Once a second it sums total and done work over all indexers under the lock and reports the
	 * sums. It ends when they are equal or when the thread is interrupted.
	 */
	private Runnable progressHandler = new Runnable() {
		
		private long total;
		private long progress;
		
		@Override
		public void run() {
			try {
				
				while(true){
					synchronized (indexers) {
						total = 0;
						progress = 0;
						for (IndexerThread it : indexers.values()) {	
							total += it.getTotalWork();
							progress += it.getWorkDone();
						}
					}
					onIndexUpdate(total, progress);
					// Equal sums end polling; with 0 and 0 it ends after the first report.
					if(total == progress){
						return;
					}
					// Catches an interrupt that arrives outside sleep; sleep itself throws if
					// interrupted.
					if(Thread.interrupted())
						throw new InterruptedException();
					Thread.sleep(1000);
				}
			
			} catch (InterruptedException e) {
			}
		}
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		synchronized (indexers) {
			for (IndexerThread t : indexers.values()) {
				t.interrupt();
			}
		}
		if(progressHandlerThread != null)
			progressHandlerThread.interrupt();
		unregisterReceiver(storageReceiver);
		unregisterReceiver(screenReceiver);
	}

	@Override
	public void currentFile(File f) {
		Log.d("Explorer", "Indexing "+f.getAbsolutePath());
	}

	@Override
	public void indexingStarted(IndexerThread it) {
		Log.d("Explorer", "Indexer started");
		if(activeCount == 0){
			onIndexStart();
		}
		activeCount++;
	}

	@Override
	public void indexingFinished(IndexerThread it) {
		Log.d("Explorer", "Indexer finished");
		activeCount--;
		if(activeCount == 0){
			onIndexComplete();
		}
	}
	
	private boolean isScreenOn(){
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	/**
	 * Screen off starts a requested run unless user confirmation is pending; screen on pauses
	 * indexing unless the forced action is in effect.
	 */
	private class ScreenHandler extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				Log.d("Explorer", "wait: "+waitForUser+", req: "+indexRequested);
				if(!waitForUser && indexRequested) {
					startIndexing();
				}
			} else if(action.equals(Intent.ACTION_SCREEN_ON) && !mode.equals(IndexingService.ACTION_INDEX_ALL_FORCE)){
				pauseIndexing();
			}
		}
	}
	
	/**
	 * A mount rescans, starts at once if the screen is off, and sets indexRequested so a later
	 * screen-off starts the run; every other media action only rescans.
	 */
	private class StorageHandler extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Log.d("Explorer","Media mounted");
				rescanDevices();
				if(!isScreenOn()){
					startIndexing();
				}
				indexRequested = true;
			} else {
				Log.d("Explorer","Media removed");
				rescanDevices();
			}
		}
	}
	
}
