/*
 * Runs one file operation at a time as a shared singleton and relays its progress to registered
 * listeners, an optional notification and a persistent history. The worker thread reports to an
 * internal ProgressListener, which on start launches two helper threads: one samples bytes
 * transferred each second to estimate speed and remaining time, the other pushes those figures out
 * once a second. Completion or error stops both helpers, posts a final notification if enabled,
 * and appends a summary to an in-memory list and an SQLite table that is read back at
 * construction. The wait flag, set while a file-exists question is pending, holds back periodic
 * progress updates until the worker reports progress again.
 */
package pl.lorratec.explorer.operations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.search.Provider;
import pl.lorratec.explorer.util.Utils;

public class Operation {

	private NotificationManager notificationManager;
	private int notificationID;
	private Notification notification;
	/**
	 * The thread started by start; stays referenced after it ends, so isWorking checks isAlive
	 * rather than null.
	 */
	CommonThread currentWork;

	// whether the running operation reports its progress in the notification bar
	boolean useNotification = false;

	// this signals when we wait for resolving user's choices
	boolean wait;

	// receives the user's answer when a file to be written already exists
	ProgressListener.ResultReceiver existsReceiver;

	/**
	 * Created lazily by getInstance on first call.
	 */
	private static Operation instance;
	private ArrayList<HistoryEntry> history;
	/**
	 * Each database use opens and closes its own connection through this helper.
	 */
	private HistoryOpenHelper openHelper;
	private HistoryObserver hObserver;

	private ProgressListener mProgressListener = new ProgressListener() {

		private Thread avgComputer;
		private Thread updater;
		// Latest byte count reported by the worker; read by the sampling thread once per second.
		long totalSoFar = 0L;
		// Total size, latched on the first progress report of an operation and cleared when
		// sampling ends.
		long totalSize = 0L;
		long bytesPerSec;
		int etaTime;
		int progress;

		// when this is set to true, the progress threads stop
		volatile boolean interrupt;

		@Override
		public void operationStarted() {
			// Cleared before the helpers start, since finishListening of the previous operation
			// left it set.
			interrupt = false;
			// averages the transfer speed over the last samples and estimates the remaining time
			avgComputer = new Thread() {

				private final int SAMPLES = 10;
				private final int TIME_DIV = 1000;

				private long[] buf = new long[SAMPLES];
				private int emptyIndex = 0;
				private long totalLast = 0L;

				@Override
				public void run() {

					try {
						// Each pass stores the bytes moved since the previous pass, so a sample is
						// roughly bytes per second given the one-second sleep.
						while (!interrupt) {
							long soFar = totalSoFar;
							// Once the ten slots are full, the window slides: the oldest sample is
							// dropped and the new one goes last.
							if (emptyIndex >= SAMPLES) {
								for (int i = 0; i < SAMPLES - 1; i++) {
									buf[i] = buf[i + 1];
								}
								buf[SAMPLES - 1] = soFar - totalLast;
							}
							else {
								buf[emptyIndex++] = soFar - totalLast;
							}

							long sum = 0;
							int zeros = 0;
							for (int i = 0; i < SAMPLES; i++) {
								if (buf[i] != 0) {
									sum += buf[i];
								}
								else {
									zeros++;
								}
							}

							// Zero samples are skipped, so unfilled slots and stalled seconds do
							// not drag the speed down; e.g. samples 200, 400 and eight zeros give
							// 600 / 2 = 300 bytes per second. With all zeros the previous speed is
							// kept.
							if (zeros < SAMPLES) {
								bytesPerSec = sum / (SAMPLES - zeros);
							}

							if (bytesPerSec > 0) {
								// Remaining bytes over speed, plus one so a partial second still
								// counts; 3000 bytes left at 300 per second gives an eta of 11.
								etaTime = (int) ((totalSize - soFar) / bytesPerSec + 1);
							}
							totalLast = soFar;
							operationProgress(bytesPerSec, etaTime, progress);
							Thread.sleep(TIME_DIV);
						}
						// Leaving the loop normally reuses the catch block, so counters are reset
						// the same way after a sleep is interrupted or interrupt is seen.
						throw new InterruptedException();
					}
					catch (InterruptedException e) {
						totalSoFar = 0;
						totalSize = 0;
						bytesPerSec = 0;
						return;
					}

				}
			};

			updater = new Thread() {

				@Override
				public void run() {
					try {
						while (true) {
							synchronized (this) {
								// Waiting on its own monitor gives a one-second tick that
								// interrupting the thread can cut short.
								this.wait(1000);
								// While a file-exists question is open, updates are skipped so
								// they do not replace that notification.
								if (wait) {
									continue;
								}
								if (interrupt) {
									throw new InterruptedException();
								}
								operationProgress(bytesPerSec, etaTime, progress);
							}
						}
					}
					catch (InterruptedException e) {
						return;
					}
				}
			};

			// Each loop over listeners works on a snapshot array, so listeners may be added or
			// removed from other threads meanwhile.
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationStarted();
			}
			avgComputer.start();
			updater.start();
		}

		@Override
		public void currentObject(CBItem object) {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.currentObject(object);
			}
		}

		@Override
		public void adapterAdd(CBItem object) {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.adapterAdd(object);
			}
		}

		@Override
		public void adapterRemove(CBItem object) {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.adapterRemove(object);
			}
		}

		@Override
		public void operationPrepare() {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationPrepare();
			}
		}

		@Override
		public void operationProgress(long total, long soFar) {
			totalSoFar = soFar;
			if (totalSize == 0) {
				totalSize = total;
			}
			// Percent done from the worker's counts, e.g. 250 of 1000 bytes gives 25.
			progress = (int) (soFar * 100f / total);
			// A progress report means the worker has moved on, so any pending file-exists pause
			// ends.
			wait = false;
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationProgress(total, soFar);
			}
		}

		@Override
		public void operationError(Summary s) {
			// Helpers are stopped first so no late progress update follows the final notification.
			finishListening();
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationError(s);
			}
			if (useNotification) {
				putFinishNotification(false, currentWork.getSummary().shortDescr + " " + s.error);
			}
			// The summary is stamped with the finish time, which becomes the history entry's date
			// and its database key.
			s.date = System.currentTimeMillis();
			addToHistory(s);
		}

		@Override
		public void operationComplete(Summary s) {
			finishListening();
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationComplete(s);
			}
			if (useNotification) {

				putFinishNotification(true, currentWork.getSummary().shortDescr + " has been completed");
			}
			s.date = System.currentTimeMillis();
			addToHistory(s);
		}

		@Override
		public void fileExists(CBItem src, CBItem target, String msg, ResultReceiver r) {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.fileExists(src, target, msg, r);
			}
			if (useNotification) {
				putFileExistsNotification(msg, src, target);
			}
			// Kept so a screen opened from the file-exists notification can fetch it through
			// getReceiver.
			existsReceiver = r;
		}

		@Override
		protected void operationProgress(long speed, int eta, int percentage) {
			for (ProgressListener l : listeners.toArray(new ProgressListener[0])) {
				l.operationProgress(bytesPerSec, etaTime, progress);
			}
			// The progress notification is left alone while a file-exists notification is showing.
			if (useNotification && !wait) {
				putProgressNotification(percentage);
			}
		}

		private void finishListening() {
			interrupt = true;
			wait = false;
			// Wakes both helper threads, so they end before another operation clears interrupt.
			if (avgComputer != null) {
				avgComputer.interrupt();
				updater.interrupt();
			}
		};
	};

	List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	/**
	 * Base for worker threads: the worker reports through l, and resume notifies lock after
	 * clearing pause to wake a paused worker.
	 */
	public abstract static class CommonThread extends Thread {

		public Object lock = new Object();

		public boolean pause = false;
		public boolean isWorking = false;
		public boolean remember = false;
		public boolean rememberFolder = false;
		public int file_mode;
		public int folder_mode;
		protected Summary summary;
		protected ProgressListener l;
		protected String customFinishText;
		protected Intent customFinishIntent;

		public abstract Summary getSummary();

		public void onGoToBackground() {
		}

		public void setProgressListener(ProgressListener l) {
			this.l = l;
		}
	}

	protected Operation() {
		// Listeners are iterated on the helper threads while others add or remove them, so each
		// loop goes over a copy taken under the list's lock.
		listeners = Collections.synchronizedList(listeners);
		Context app = SolidExplorerApplication.getAppContext();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		history = new ArrayList<HistoryEntry>();
		openHelper = new HistoryOpenHelper(app);
		loadHistory();
	}

	/**
	 * Returns the one shared instance, building it and loading stored history on the first call.
	 */
	public static Operation getInstance() {
		if (instance == null) {
			instance = new Operation();
		}
		return instance;
	}

	public void addProgressListener(ProgressListener l) {
		listeners.add(l);
	}

	public void removeProgressListener(ProgressListener l) {
		listeners.remove(l);
	}

	public boolean isWorking() {
		return currentWork != null && currentWork.isAlive();
	}

	public boolean isPaused() {
		// Expects an operation to have been started; currentWork is dereferenced directly.
		return currentWork.pause;
	}

	public void pause() {
		currentWork.pause = true;
	}

	public void stop() {
		if (currentWork != null && !currentWork.isInterrupted()) {
			currentWork.interrupt();
		}
	}

	public void resume() {
		currentWork.pause = false;
		synchronized (currentWork.lock) {
			currentWork.lock.notify();
		}
	}

	public void start(CommonThread operation) {
		// Only one operation can run at a time; a second request only shows a toast and is
		// dropped.
		if (isWorking()) {
			Toast.makeText(SolidExplorerApplication.getAppContext(),
					"There is already an operation running. You must wait until it finishes.", Toast.LENGTH_SHORT).show();
		}
		else {
			currentWork = operation;
			// The worker must get the internal listener before it starts so its first report
			// reaches the helpers and the registered listeners.
			currentWork.setProgressListener(mProgressListener);
			currentWork.start();
		}
	}

	public void useNotification(boolean use) {
		useNotification = use;
		if (use && currentWork != null) {
			currentWork.onGoToBackground();
			// Once the operation moves to the background, its thread drops to priority 3, below
			// the default of 5.
			currentWork.setPriority(3);
		}
	}

	public boolean usesNotification() {
		return useNotification;
	}

	public ProgressListener.ResultReceiver getReceiver() {
		return existsReceiver;
	}

	public void setHistoryObserver(HistoryObserver ho) {
		hObserver = ho;
	}

	private void loadHistory() {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from history", null);
		if (c.moveToFirst()) {
			do {
				// Column 0 is the name and column 3 the raw timestamp in milliseconds.
				HistoryEntry e = new HistoryEntry(c.getString(0), c.getLong(3));
				// Detail i comes from column i + 1, except the date detail, which is re-formatted
				// from the timestamp instead of read as text.
				for (int i = 0; i < HistoryEntry.INFO_COUNT; i++) {
					if (i == 2) {
						e.put(HistoryEntry.labels[i], Utils.getFormattedDate(e.getTime()));
					}
					else {
						e.put(HistoryEntry.labels[i], c.getString(i + 1));
					}
				}
				history.add(e);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}

	final void addToHistory(Summary s) {
		if (s == null) {
			return;
		}
		// Details are put in label order, so the list table shows them in that order and a null
		// error hides the error row.
		HistoryEntry e = new HistoryEntry(s.shortDescr, s.date);
		e.put(HistoryEntry.labels[0], String.valueOf(s.count));
		e.put(HistoryEntry.labels[1], Utils.getSize(s.size));
		e.put(HistoryEntry.labels[2], Utils.getFormattedDate(s.date));
		e.put(HistoryEntry.labels[3], s.source);
		e.put(HistoryEntry.labels[4], s.dest);
		e.put(HistoryEntry.labels[5], s.error);
		history.add(e);

		SQLiteDatabase db = openHelper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(HistoryOpenHelper.columns[0], s.shortDescr);
		// Column i takes the detail of label i - 1, except column 3, which stores the raw
		// millisecond date so removeFromHistory can match on it.
		for (int i = 1; i <= HistoryEntry.INFO_COUNT; i++) {
			if (i == 3) {
				v.put(HistoryOpenHelper.columns[i], s.date);
			}
			else {
				v.put(HistoryOpenHelper.columns[i], e.get(HistoryEntry.labels[i - 1]));
			}
		}
		db.insert(HistoryOpenHelper.TABLE, null, v);
		db.close();

		if (hObserver != null) {
			// Observer gets the old and new sizes, here one entry more than before.
			hObserver.historyChanged(history.size() - 1, history.size());
		}
	}

	public synchronized void removeFromHistory(int position) {
		// Out-of-range positions are ignored, so a stale index from the list does nothing.
		if (position < 0 || position >= history.size()) {
			return;
		}
		HistoryEntry e = history.remove(position);

		SQLiteDatabase db = openHelper.getWritableDatabase();
		// Rows are matched by their stored millisecond date, so every row sharing that exact date
		// is deleted.
		String sql = "delete from " + HistoryOpenHelper.TABLE + " where " + HistoryOpenHelper.columns[3] + "="
				+ e.getTime();
		db.execSQL(sql);
		db.close();

		if (hObserver != null) {
			hObserver.historyChanged(history.size() + 1, history.size());
		}
	}

	public void clearHistory() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// The table is dropped, not emptied; HistoryOpenHelper.onOpen recreates it the next time
		// the database is opened.
		db.execSQL("DROP TABLE IF EXISTS " + HistoryOpenHelper.TABLE);
		db.close();
		if (hObserver != null) {
			// The observer is told the old size before the list is cleared.
			hObserver.historyChanged(history.size(), 0);
		}
		history.clear();
	}

	public ArrayList<HistoryEntry> getHistory() {
		return history;
	}

	final synchronized void putProgressNotification(int percent) {
		// The notification is built once per operation; later calls only update the bar and the
		// percent text.
		if (notification == null) {
			Context c = SolidExplorerApplication.getAppContext();
			// A random ID is picked per operation; the finish and file-exists notifications reuse
			// it so they replace this one.
			notificationID = new Random().nextInt();

			String title = currentWork.getSummary().shortDescr;

			notification = new Notification(R.drawable.app, title, System.currentTimeMillis());
			// Ongoing, so the user cannot dismiss it while the operation runs.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = new RemoteViews(c.getPackageName(), R.layout.operation_notification);
			Intent notificationIntent = new Intent(c, OperationsActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			notification.contentView.setImageViewResource(R.id.notification_icon, android.R.drawable.ic_menu_save);
			notification.contentView.setTextViewText(R.id.notification_title, currentWork.getSummary().description);
		}
		notification.contentView.setProgressBar(R.id.notification_progress_bar, 100, percent, false);
		notification.contentView.setTextViewText(R.id.notification_percent, percent + " %");
		notificationManager.notify(notificationID, notification);
	}

	final synchronized void putFinishNotification(boolean success, String msg) {
		Context c = SolidExplorerApplication.getAppContext();
		String title = currentWork.getSummary().shortDescr;
		int icon = R.drawable.app;

		Notification notification = new Notification(icon, title + (success ? " completed" : " failed"),
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = title + (success ? " completed" : " failed");
		// A worker's custom finish text is used only on success; failures always show the error
		// message.
		CharSequence contentText = (currentWork.customFinishText == null || !success) ? msg : currentWork.customFinishText;
		Intent notificationIntent;
		if (currentWork.customFinishIntent != null) {
			notificationIntent = currentWork.customFinishIntent;
		}
		else {
			notificationIntent = new Intent(c, OperationsActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);

		notification.setLatestEventInfo(c, contentTitle, contentText, contentIntent);
		notificationManager.notify(notificationID, notification);
		// Cleared so the next operation builds a fresh progress notification, and notifications
		// stay off until enabled again.
		this.notification = null;
		useNotification = false;
	}

	final void putFileExistsNotification(String message, CBItem src, CBItem target) {
		Context c = SolidExplorerApplication.getAppContext();

		Notification notification = new Notification(R.drawable.app, "File exists", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = "File exists";
		CharSequence contentText = message;
		Intent notificationIntent = new Intent(c, OperationsActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("exists");
		notificationIntent.putExtra("src", src.getProperties());
		notificationIntent.putExtra("dst", target.getProperties());
		notificationIntent.putExtra("msg", message);

		// FLAG_UPDATE_CURRENT puts this question's extras into the existing pending intent instead
		// of keeping old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(c, contentTitle, contentText, contentIntent);
		notificationManager.notify(notificationID, notification);
		// Pauses progress notifications until the worker reports progress again.
		wait = true;
	}

	public static class HistoryOpenHelper extends SQLiteOpenHelper {

		public static final int DB_VESRION = 2;
		public static final String TABLE = "history";
		public static final String DBNAME = "history";

		/**
		 * Order matters: loadHistory reads by index after select *, and index 3 holds the date key
		 * used for deletion.
		 */
		public static final String[] columns = { "name", "count", "size", "date", "source", "destination", "error" };

		public HistoryOpenHelper(Context context) {
			super(context, DBNAME, new Provider.LeaklessCursorFactory(), DB_VESRION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// The table is also created on every open so it comes back after clearHistory drops
			// it.
			db.execSQL("create table if not exists history (" + columns[0] + ", " + columns[1] + ", " + columns[2] + ", "
					+ columns[3] + ", " + columns[4] + ", " + columns[5] + ", " + columns[6] + ")");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists history (" + columns[0] + ", " + columns[1] + ", " + columns[2] + ", "
					+ columns[3] + ", " + columns[4] + ", " + columns[5] + ", " + columns[6] + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops the table, so stored history is lost on a version change.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}

	}

	public interface HistoryObserver {

		/**
		 * Receives the history size before and after a change.
		 */
		void historyChanged(int old, int n);
	}

	public Summary getSummary() {
		return currentWork != null ? currentWork.getSummary() : null;
	}
}
