/*
 * Shows the stored cloud connections as a list, backed by the cloud_connections table in a SQLite
 * database held in one static handle. On create it reads every row into bookmarks and marks the
 * ones that match an open cloud explorer as active. It also registers a state listener on those
 * explorers so later changes update the list. Tapping a row returns its token pair to the
 * launching activity and finishes it; a long press opens a menu to delete or disconnect. New
 * bookmarks come from CloudBookmarkCreator and are inserted into the table before being added to
 * the list.
 */
package pl.lorratec.explorer.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkAdapter;
import pl.lorratec.explorer.bookmarks.BookmarkManagerMenuInterface;
import pl.lorratec.explorer.gui.Dialogs;

public class CloudBookmarksFragment  extends Fragment implements View.OnClickListener, BookmarkManagerMenuInterface {
	private ListView list;
	private BookmarkAdapter<CloudBookmark> adapter;
	/**
	 * Static, so it is shared by every instance and by the static helpers. It is opened by openDB
	 * and closed in onDestroy.
	 */
	private static SQLiteDatabase db;
	/**
	 * Open cloud explorers found in the application's two explorer collections. Each one carries
	 * this fragment's state listener until onDestroy clears it.
	 */
	private ArrayList<CloudExplorer> activeSessions = new ArrayList<CloudExplorer>();
	Dialog menu;
	/**
	 * Row that was long-pressed last. The context menu's handlers and the delete confirmation all
	 * act on it.
	 */
	private int position;
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(25);
			
			createContextMenu(position);
			return true;
		}
	};
	
	/**
	 * The change may be reported off the UI thread, so the adapter is updated in runOnUiThread.
	 * Only the first bookmark matching the explorer gets the new state.
	 */
	private Explorer.StateListener stateListener = new Explorer.StateListener() {
		@Override
		public void stateChanged(final Explorer e, final int state) {
			getActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						for(int i = 0; i < adapter.getCount(); i++) {
							final Bookmark bookmark = adapter.getItem(i);
							if(e.bookmarkEquals(bookmark)) {
								bookmark.setState(state);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				});
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		openDB();
		SolidExplorerApplication app = (SolidExplorerApplication) getActivity().getApplication();
		
		// Both collections are scanned, so cloud explorers in either one are tracked and report
		// their state changes here.
		for(Explorer e: app.explorerStack) {
			if(e instanceof CloudExplorer) {
				e.setStateListener(stateListener);
				activeSessions.add((CloudExplorer)e);
			}
		}
		for(Explorer e: app.explorer) {
			if(e instanceof CloudExplorer) {
				e.setStateListener(stateListener);
				activeSessions.add((CloudExplorer)e);
			}
		}
		
		final ArrayList<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
		// rowid comes first, then the table columns in the order they are declared: name, descr,
		// type, key, key_secret, extra. The column indices below rely on that order.
		final Cursor cursor = db.rawQuery("select rowid, * from cloud_connections", null);
		
		if(cursor.moveToFirst()) {
			do {
				final CloudBookmark bookmark = new CloudBookmark(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getInt(3), cursor.getString(4), cursor.getString(5));
				
				// A bookmark is marked ACTIVE if any open session matches it; otherwise its state
				// keeps the int default.
				for(CloudExplorer e: activeSessions) {
					if(e.bookmarkEquals(bookmark)) {
						bookmark.setState(Bookmark.ACTIVE);
						break;
					}
				}
				
				bookmarks.add(bookmark);
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		adapter = new BookmarkAdapter<CloudBookmark>(
			getActivity(), R.layout.bookmark_item, R.id.bookmark_name, bookmarks);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
		View v = inflater.inflate(
				R.layout.net_bookmark_manager_main, container, false);
		list = (ListView)v.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CloudBookmarksFragment.this.onListItemClick(parent, view,
						position, id);
			}
		});
		list.setOnItemLongClickListener(longClickListener);
        
        return v;
    }
	
	
	@Override
	public void onDestroy() {
		closeDB();
		// Sessions outlive this fragment, so they no longer post updates to it.
		for(Explorer e: activeSessions) {
			e.setStateListener(null);
		}
		super.onDestroy();
	}
	
	protected void onListItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Activity owner = getActivity();
		// The result goes back through the activity's own intent, carrying the extras request,
		// tokenKey and tokenSecret. Any type other than DROPBOX is reported as a Box pick.
		final Intent i = owner.getIntent();
		final CloudBookmark bookmark = 
				(CloudBookmark)parent.getAdapter().getItem(position);
		
		if(bookmark.getType() == CloudBookmark.DROPBOX) {
			i.putExtra("request", SolidExplorer.PICK_DROPBOX_BOOKMARK);
		}
		else {
			i.putExtra("request", SolidExplorer.PICK_BOX_BOOKMARK);
		}
		
        i.putExtra("tokenKey", bookmark.getKey());
        i.putExtra("tokenSecret", bookmark.getSecretKey());
        owner.setResult(Activity.RESULT_OK, i);
		owner.finish();
	}

	public static class CloudBookmarksOpenHelper extends SQLiteOpenHelper {
		public static final String TABLE = "cloud_connections";
		public static final String NAME = "name";
		public static final String DESCR = "descr";
		public static final String TYPE = "type";
		public static final String KEY = "key";
		public static final String KEY_SECRET = "key_secret";
		public static final String EXTRA = "extra";
		
		public static final int DB_VESRION = 4;
		public static final String DBNAME = "bookmarks";
		/**
		 * Key and secret together form the primary key, so inserting the same token pair a second
		 * time fails, and insert then returns -1.
		 */
		public static final String sql = "create table if not exists cloud_connections (" 
			+ NAME + ", " + DESCR + ", " + TYPE + ", " + KEY + ", " + KEY_SECRET + ", " + EXTRA 
			+ ", PRIMARY KEY (" + KEY + ", " + KEY_SECRET + "))";


		public CloudBookmarksOpenHelper(Context context) {
			super(context, DBNAME, null, DB_VESRION);
		}

		/**
		 * Running the create statement on every open brings the table back if it was dropped.
		 */
		@Override
	    public void onOpen(SQLiteDatabase db) {
	        db.execSQL(sql);
	    }

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every stored connection instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + CloudBookmarksOpenHelper.TABLE);
			onCreate(db);
		}
	}
	
	public static void openDB() {
		// closeDB does not clear the field, so a closed handle is detected by isOpen and replaced.
		if(db == null || !db.isOpen()) {
			db = new CloudBookmarksOpenHelper(
					SolidExplorerApplication.getAppContext()).getWritableDatabase();
		}
	}
	
	public static void closeDB() {
		if(db != null && db.isOpen()) {
			db.close();
		}
	}
	
	/**
	 * Opens the database first, so it works without a live fragment. Returns the new rowid, or -1
	 * when SQLiteDatabase.insert fails, for example on a duplicate key pair. The extra column is
	 * stored as NULL.
	 */
	public static long insert(CloudBookmark b){
		openDB();
	    final ContentValues v = new ContentValues();
	    v.put(CloudBookmarksOpenHelper.NAME, b.getName());
	    v.put(CloudBookmarksOpenHelper.DESCR, b.getDescription());
	    v.put(CloudBookmarksOpenHelper.TYPE, b.getType());
	    v.put(CloudBookmarksOpenHelper.KEY, b.getKey());
	    v.put(CloudBookmarksOpenHelper.KEY_SECRET, b.getSecretKey());
	    v.putNull(CloudBookmarksOpenHelper.EXTRA);

	    return db.insert(CloudBookmarksOpenHelper.TABLE, null, v);
	}

    @Override
    public void newBookmark() {
    	CloudBookmarkCreator cbc = new CloudBookmarkCreator();
    	cbc.show(getFragmentManager(), 
			new CloudBookmarkCreator.CloudBookmarkReceiver() {
				@Override
				public void bookmarkCreated(CloudBookmark b) {
					// A null bookmark means creation failed. The % in the message is always
					// replaced with Dropbox, whichever service was chosen.
					if(b != null) {
						long id = insert(b);
						// The list gets a copy that carries the new rowid as its id, so that
						// deleteBookmark can later target this row.
						if(id > 0) {
							adapter.add(new CloudBookmark((int) id, b.getName(), b.getDescription(), b.getType(), b.getKey(), b.getSecretKey()));
						}
						else {
							Dialogs.showAlertDialog(getActivity(), 
									R.string.Error, R.string.Bookmark_already_exists);
						}
					}
					else {
						String msg = getResources().getString(R.string.Cannot_connect_to);
						msg = msg.replace("%", "Dropbox");
						
						Dialogs.showAlertDialog(getActivity(), R.string.Error, msg);
					}
				}
			}
    	);
    }

	@Override
	public void deleteAll() {
		// Drops and recreates the table rather than deleting rows; open sessions are not touched.
		db.execSQL("drop table if exists " + CloudBookmarksOpenHelper.TABLE);
		db.execSQL(CloudBookmarksOpenHelper.sql);
		adapter.clear();
	}
	
	@Override
	public void disconnectAll() {
		// Each session is removed from activeSessions inside its for-each loop, followed at once
		// by break, so the iterator is never advanced after the removal.
		for(int i = 0; i < adapter.getCount(); i++) {
			Bookmark b = adapter.getItem(i);
			for(Explorer e: activeSessions) {
				if(e.bookmarkEquals(b)) {
					e.close();
					activeSessions.remove(e);
					b.setState(Bookmark.INACTIVE);
					break;
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.context_menu_delete_bookmark:
        	menu.dismiss();
        	final String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_bookmark);
     		// The % in the prompt is replaced with the bookmark's name. Deletion happens only if
     		// the positive button was clicked.
     		Dialogs.showConfirmDialog(getActivity(), msg.replace("%", adapter.getItem(position).getName()), R.string.Confirm_delete, new Dialogs.DialogDismissListener() {
     			@Override
     			public void dialogDismiss(Dialog dialog, int clickedButton,
     					String input) {
     				dialog.dismiss();
     				if(clickedButton == R.id.dialog_positive_button) {
     					deleteBookmark(position);
     				}
     				menu.dismiss();
     			}
     		});
        	break;
        case R.id.context_menu_disconnect_bookmark:
        	menu.dismiss();
			disconnectBookmark(adapter.getItem(position));
        	break;
    	}
	}
	
	private void disconnectBookmark(CloudBookmark item) {
		// This uses the same remove-then-break pattern as disconnectAll, and only the first
		// matching session is closed.
		for(CloudExplorer e: activeSessions) {
			if(e.bookmarkEquals(item)) {
				e.close();
				activeSessions.remove(e);
				item.setState(Bookmark.INACTIVE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	protected void deleteBookmark(int position) {
    	final CloudBookmark b = adapter.getItem(position);
    	// The id is the rowid, taken from query column 0 or from the value insert returned.
    	db.execSQL("delete from " + CloudBookmarksOpenHelper.TABLE + " where rowid=" + b.getId());
    	adapter.remove(b);
	}
	
    private void createContextMenu(int position) {
    	// Saved so onClick knows which row the menu refers to.
    	this.position = position;
    	menu = new Dialog(getActivity(), R.style.Dialog);
    	menu.setContentView(R.layout.network_bookmark_context_menu);
    	
    	menu.findViewById(R.id.context_menu_delete_bookmark).setOnClickListener(this);
    	menu.findViewById(R.id.context_menu_disconnect_bookmark).setOnClickListener(this);
    	
    	final TextView title = (TextView) menu.findViewById(R.id.context_menu_title);
    	title.setText(adapter.getItem(position).getName());
    	
    	menu.show();
    }
}
