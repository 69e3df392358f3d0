/*
 * Opens a file item in another app and remembers, per file extension, which app the user chose, in
 * a small SQLite table. open finds the MIME type and looks up a saved package and class for the
 * extension. If that activity no longer resolves, or several activities match, it falls back to
 * the chooser in promptUser. openInternal starts the activity at once for a local CBFile. Any
 * other item is first copied to a temp path by TempDownloader, run through Operation, which starts
 * the activity after the copy.
 */
package pl.lorratec.explorer;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.OpenFileDialog;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.Summary;
import pl.lorratec.explorer.util.MimeTypes;
import pl.lorratec.explorer.util.Utils;

public class OpenManager {

	/**
	 * Creates the table in both onCreate and onOpen with "if not exists". That way the table comes
	 * back after dropTable removed it from a database that already exists, where onCreate would
	 * not run again at the same version.
	 */
	public static class AssociationOpenHelper extends SQLiteOpenHelper {
	
		public static final int DB_VESRION = 1;
		
		public AssociationOpenHelper(Context context) {
			super(context, DBNAME, null, DB_VESRION);
		}
	
		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + ASSOCIATION_TABLE + " (" +
					EXTENSION + " PRIMARY KEY, " + PKG_NAME + ", " + CLASS_NAME + ")");
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + ASSOCIATION_TABLE + " (" +
					EXTENSION + " PRIMARY KEY, " + PKG_NAME + ", " + CLASS_NAME + ")");
		}
		
		/**
		 * Uses its own helper and closes the database afterwards; the next open through any helper
		 * recreates an empty table in onOpen.
		 */
		public static void dropTable(Context context) {
			SQLiteDatabase db = new AssociationOpenHelper(context).getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS " + ASSOCIATION_TABLE);
			db.close();
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every saved association.
			db.execSQL("DROP TABLE IF EXISTS " + ASSOCIATION_TABLE);
			onCreate(db);
		}
		
	}
	
	/**
	 * ext is the primary key, so each extension holds at most one association; saveDefault
	 * replaces an existing row.
	 */
	public static final String DBNAME = "associations.db";
	public static final String ASSOCIATION_TABLE = "associations";
	public static final String EXTENSION = "ext";
	public static final String PKG_NAME = "pkg";
	public static final String CLASS_NAME = "class";
	
	public static final String TAG = "open_file_dialog";
	
	private Context context;
	private AssociationOpenHelper helper;
	
	public OpenManager(Context context) {
		this.context = context;
		helper = new AssociationOpenHelper(context);
	}
	
	public void open(CBItem file) {
		open(file, false);
	}
	
	public void openWithPrompt(CBItem file) {
		open(file, true);
	}
	
	/**
	 * With forcePrompt the saved association and the match count are ignored and the chooser is
	 * shown straight away.
	 */
	private void open(final CBItem file, boolean forcePrompt) {
		if (forcePrompt)
			promptUser(file);
		else {
			final String type = MimeTypes.getInstance().getType(file);
			if (type == null) {
				Dialogs.showAlertDialog(context, R.string.Uknown_file_type,
						R.string.No_activity_found_to_open_this_file);
			} else {
				// For a non-CBFile item this is the temp path, which may not exist yet;
				// openInternal downloads to it before starting the activity.
				Uri uri = Uri.fromFile(getLocalFile(file));
				
				SQLiteDatabase db = helper.getReadableDatabase();
				// select * returns the columns in table order (ext, pkg, class), which is why
				// index 1 is read as the package and index 2 as the class.
				Cursor c = db.rawQuery("select * from " + ASSOCIATION_TABLE + 
						" where " + EXTENSION + "=?", new String[] { Utils.getExtension(file) });
				String pkg = null, className = null;
				if (c.moveToFirst()) {
					pkg = c.getString(1);
					className = c.getString(2);
				}
				c.close();
				db.close();
				PackageManager pm = context.getPackageManager();
				if (pkg != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(pkg, className);
					intent.setDataAndType(uri, type);
					// The saved activity is checked again before use; if it no longer resolves,
					// the user is asked to choose instead.
					if (pm.queryIntentActivities(intent, 0).size() > 0)
						openInternal(file, intent);
					else
						promptUser(file);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, type);
					// Exactly one default-category match opens directly, none shows the
					// unknown-type alert, and two or more go to the chooser.
					List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (info.size() == 1)
						openInternal(file, intent);
					else if (info.size() == 0) {
						Dialogs.showAlertDialog(context, R.string.Uknown_file_type,
								R.string.No_activity_found_to_open_this_file);
					} else
						promptUser(file);
				}
			}
		}
	}

	/**
	 * When the user ticks remember, the choice is stored before opening, so the next open of the
	 * same extension skips the dialog.
	 */
	private void promptUser(final CBItem file) {
		OpenFileDialog ofd = new OpenFileDialog(context, new OpenFileDialog.ActivityPickListener() {
			@Override
			public void activityPicked(Intent intent, String pkg, String clName,
					boolean remember) {
				String ext = Utils.getExtension(file);
				if (remember)
					saveDefault(ext, pkg, clName);
				intent.setClassName(pkg, clName);
				openInternal(file, intent);
			}
		});
		ofd.show(file);
	}
	
	/**
	 * Non-CBFile items map to a temp path built only from the item's name, so items with the same
	 * name share one temp file and openInternal reuses an existing copy.
	 */
	private CBFile getLocalFile(CBItem file) {
		if (file instanceof CBFile) {
			return (CBFile) file;
		} else
			return new CBFile(Environment.getExternalStorageDirectory() + "/Android/data/pl.lorratec.explorer/temp/" + file.getName());
	}

	private void openInternal(CBItem source, Intent intent) {
		if (source instanceof CBFile) {
			openFile(context, intent);
		} else {
			CBFile dest = getLocalFile(source);
			// Points the intent at the local copy while keeping the MIME type already on it.
			intent.setDataAndType(Uri.fromFile(dest), intent.getType());
			if (dest.exists())
				openFile(context, intent);
			else {
				// The copy runs as a background operation; the intent is kept so the file can be
				// opened when the copy completes.
				TempDownloader td = new TempDownloader(source, dest);
				td.setFinishIntent(intent);
				Operation.getInstance().start(td);
			}
		}
	}
	
	/**
	 * If no activity handles the intent, a short toast with the file's last path segment is shown
	 * instead of a crash.
	 */
	private static void openFile(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(context, "System can't open the file " + intent.getData().getLastPathSegment(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	private void saveDefault(String ext, String pkg, String className) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(EXTENSION, ext);
		v.put(PKG_NAME, pkg);
		v.put(CLASS_NAME, className);
		// CONFLICT_REPLACE overwrites any earlier association for the same extension.
		db.insertWithOnConflict(ASSOCIATION_TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}
	
	/**
	 * Copies a non-local item to its temp path while reporting progress, then opens it with the
	 * stored intent unless it was sent to the background.
	 */
	public class TempDownloader extends Operation.CommonThread {

		private CBItem src;
		private CBFile dst;
		
		private boolean openAfterDownload = true;
		
		public TempDownloader(CBItem src, CBFile dst) {
			this.src = src;
			this.dst = dst;
			String descr = SolidExplorerApplication.getAppContext().getResources().getString(R.string.Temporary_download);
			// The summary counts one item of src.length() bytes, with the same description for
			// both texts.
			summary = new Summary(1, src.length(), descr, descr, src.getAbsolutePath(),
					dst.getAbsolutePath());
		}

		@Override
		public void run() {
			InputStream in;
			OutputStream out;
			try {
				// The total size is the upper bound for each progress report.
				long overalBytes = src.length();
				l.operationPrepare();
				in = src.getData();			
				// Creates the temp directory on first use, so FileOutputStream does not fail on a
				// missing parent.
				if (!dst.getParentFile().exists())
					dst.getParentFile().mkdirs();
				out = new FileOutputStream(dst);
				byte[] buffer = new byte[4 * 1024];
				int read;
				long copiedBytes = 0;
				l.operationStarted();
				// read returns -1 at end of stream. With the 4 KB buffer, a 10,240-byte file
				// reports progress at 4096, 8192 and 10240 bytes.
				while ((read = in.read(buffer)) >= 0) {
					out.write(buffer, 0, read);
					copiedBytes += read;
					l.operationProgress(overalBytes, copiedBytes);
				}
				in.close();
				out.close();
				l.operationComplete(summary);
				// openAfterDownload is cleared by onGoToBackground, so a download moved to the
				// background only completes and does not open the file.
				if (openAfterDownload)
					openFile(context, customFinishIntent);
			} catch (Explorer.ExplorerException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				l.operationError(summary);
			} catch (IOException e) {
				e.printStackTrace();
				summary.error = e.getMessage();
				// A part copy is not left at the temp path, where it would be opened as complete.
				dst.delete();
				l.operationError(summary);
			}
		}

		@Override
		public Summary getSummary() {
			return summary;
		}
		
		@Override
		public void onGoToBackground() {
			openAfterDownload = false;
		}
		
		/**
		 * Must be called before the operation starts, since run opens customFinishIntent after the
		 * copy.
		 */
		public void setFinishIntent(Intent i) {
			customFinishIntent = i;
			customFinishText = "File is ready to open";
		}
		
	}

	
}
