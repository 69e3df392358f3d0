/*
 * Manages saved SFTP connections kept in an SQLite table, lists them, and returns the one the user
 * taps to the host activity as an intent result. onCreate collects live SFTPExplorer sessions from
 * the application, hooks a state listener onto each, and marks matching rows ACTIVE while loading
 * them into the adapter. One static dialog both creates and edits connections. A worker thread
 * handles the password step, then hands the fields to a BookmarkReceiver on the UI thread, which
 * inserts or updates the row. The database handle and both AuthMode holders are static, so every
 * instance and static helper shares them, and openDB must run before db is used.
 */
package pl.lorratec.explorer.SFTPExplorer;

import static pl.lorratec.explorer.gui.Dialogs.showAlertDialog;
import static pl.lorratec.explorer.gui.Dialogs.showConfirmDialog;
import static pl.lorratec.explorer.gui.Dialogs.showInputDialog;
import static pl.lorratec.explorer.gui.Dialogs.showPasswordPromptDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.GlobalSecurity.GlobalSecurityInterface;
import pl.lorratec.explorer.GlobalSecurity.InvalidPasswordException;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkAdapter;
import pl.lorratec.explorer.bookmarks.BookmarkManagerMenuInterface;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.Dialogs.DialogDismissListener;
import pl.lorratec.explorer.gui.SolidSpinner;
import pl.lorratec.explorer.gui.SolidSpinner.SolidSpinnerAdapter;

public class SFTPBookmarksFragment extends Fragment implements OnClickListener, BookmarkManagerMenuInterface{

	/**
	 * These values are also positions in the auth spinner: onItemSelected stores the position in
	 * mode.mode, and setSelection is given mode.mode.
	 */
	public static final int AUTH_ASK_FOR_PASS = 0;
	public static final int AUTH_ENCRYPT_PASS = 1;
	
	/**
	 * Several queries below spell this table name out literally instead of using the constant.
	 */
	public final static String TABLE = "sftp_connections";
	/**
	 * Shared by all instances and static helpers. openDB opens it lazily, and onDestroy or closeDB
	 * close it.
	 */
	private static SQLiteDatabase db;
	/**
	 * Filled in onCreate from the application's explorer collections. A session is removed here
	 * when disconnected through this fragment.
	 */
	private ArrayList<SFTPExplorer> activeSessions = new ArrayList<SFTPExplorer>();
	private ListView list;
	private BookmarkAdapter<SFTPBookmark> adapter;
	/**
	 * Auth mode picked in the dialog that is open now. It is static so the worker thread and
	 * updateDB can read the same value.
	 */
	static AuthMode mode = new AuthMode(AUTH_ASK_FOR_PASS);
	/**
	 * Stays -1 for a new bookmark. When editing, it holds the bookmark's mode as the dialog
	 * opened, and updateDB compares it with mode to decide whether to write pass.
	 */
	static AuthMode initialmode = new AuthMode(-1);
	Dialog menu;
	/**
	 * Row whose context menu is open. onClick and its confirm callback read it.
	 */
	private int position;
	
	public SFTPBookmarksFragment(SolidExplorerApplication explorerApplication){
	}
	
	public SFTPBookmarksFragment(){
	}
	
	/**
	 * Explorers may report state changes off the UI thread, so the update is posted to the UI
	 * thread. It changes only the first bookmark that matches the explorer.
	 */
	private Explorer.StateListener stateListener = new Explorer.StateListener() {
		
		@Override
		public void stateChanged(final Explorer e, final int newState) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for(int i = 0; i < adapter.getCount(); i++){
						SFTPBookmark b = adapter.getItem(i);
						if(e.bookmarkEquals(b)){
							b.setState(newState);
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
		SolidExplorerApplication app = (SolidExplorerApplication) getActivity().getApplication();
		//check for active sessions
		for(Explorer e : app.explorerStack){
			if(e instanceof SFTPExplorer){
				e.setStateListener(stateListener);
				activeSessions.add((SFTPExplorer) e);
			}

		}
		// Sessions are gathered from both app.explorerStack and app.explorer, and each gets the
		// same listener.
		for(Explorer e : app.explorer){
			if(e instanceof SFTPExplorer){
				e.setStateListener(stateListener);
				activeSessions.add((SFTPExplorer) e);
			}
		}
		//load bookmarks
		ArrayList<SFTPBookmark> l = 
				new ArrayList<SFTPBookmark>();
		openDB(getActivity());
		// Because rowid comes first, the columns are offset by one: 0 rowid, 1 name, 2 type, 3
		// server, 4 port, 5 user, 6 pass, 7 path. The constructor arguments below follow that
		// order.
		Cursor c = db.rawQuery("select rowid, * from sftp_connections", null);
		if (c.moveToFirst()) {
			do {
				SFTPBookmark bookmark = new SFTPBookmark(c.getInt(0), c.getString(1), 
						c.getInt(2), c.getString(3), c.getInt(4), c.getString(5), 
						c.getString(6), c.getString(7));
				// A bookmark counts as ACTIVE if any collected session reports bookmarkEquals.
				// Otherwise it keeps its default state.
				for(SFTPExplorer e : activeSessions){
					if(e.bookmarkEquals(bookmark)){
						bookmark.setState(Bookmark.ACTIVE);
						break;
					}
				}
				l.add(bookmark);
			} while (c.moveToNext());
		}
		c.close();
		// The adapter is built here so onCreateView can attach it straight away.
		adapter = new BookmarkAdapter<SFTPBookmark>(getActivity(), R.layout.bookmark_item, R.id.bookmark_name, l);
	}
	
	/**
	 * Reopens the database when it is null or closed, for example after closeDB. The primary key
	 * on (server, port, user) makes a second row with the same triple fail, so insert returns -1.
	 */
	private static void openDB(Context c){
		if(db == null || !db.isOpen()){
			db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists "+TABLE+" (name TEXT, type INTEGER, server TEXT, "
					+ "port INTEGER, user TEXT, pass TEXT null, path TEXT null, PRIMARY KEY(server, port, user))");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.net_bookmark_manager_main, container, false);
		list = (ListView) v.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(parent, view, position,  id);
			}
		});
		list.setOnItemLongClickListener(longClickListener);
		return v;
	}
	
	/**
	 * Vibrates for 25 ms and opens the custom context menu for the pressed row.
	 */
	private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, 
				final View view, final int position, long id) {
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(25);
			createContextMenu(position);
			// Consumed, so no item click follows on release.
			return true;
		}
		
	};
	
	/**
	 * The position is stored in a field because the menu buttons route to onClick, which has no
	 * position argument.
	 */
	private void createContextMenu(int position){
		this.position = position;
		menu = new Dialog(getActivity(), R.style.Dialog);
		menu.setContentView(R.layout.network_bookmark_context_menu);
		menu.findViewById(R.id.context_menu_edit_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_delete_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_disconnect_bookmark).setOnClickListener(this);
		((TextView)menu.findViewById(R.id.context_menu_title)).setText(adapter.getItem(position).getName());
		menu.show();
	}
	
	/**
	 * Sets the static handle to null so the next openDB reopens it, and detaches the listener so
	 * sessions stop calling into this fragment.
	 */
	@Override
	public void onDestroy() {
		if(db != null){
			if(db.isOpen()){
				db.close();
			}
		}
		db = null;
		for(Explorer e : activeSessions){
			e.setStateListener(null);
		}
		stateListener = null;
		super.onDestroy();
	}
	
	/**
	 * Deletes by rowid first, then drops the item from the adapter so the list matches the table.
	 */
	public void deleteBookmark(int position){
		SFTPBookmark b = adapter.getItem(position);
		db.execSQL("delete from sftp_connections where rowid="+b.getId());
		adapter.remove(b);
	}
	
	@Override
	public void deleteAll(){
		for(int i = 0; i < adapter.getCount(); i++){
			Bookmark b = adapter.getItem(i);
			db.execSQL("delete from sftp_connections where rowid="+b.getId());
		}
		adapter.clear();
	}
	
	@Override
	public void newBookmark() {
		newBookmark(getActivity(), new BookmarkReceiver() {
			
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user,
					String pass, String path) {
				// SQLiteDatabase.insert returns -1 on failure. For example, saving host, port 22,
				// user a second time yields -1, so no item is added and the error is shown.
				long id = insertToDB(getActivity(), name, type, server, port, user, pass, path);
				SFTPBookmark b = new SFTPBookmark((int) id, name, type, server, port, user, pass, path);
				if(id > 0)
					adapter.add(b);
				else
					showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
			}
		});
		
	}
	
	/**
	 * The receiver keeps the old connection state on the new object and replaces it at the same
	 * list position. A null result from updateDB means the edit clashed with another bookmark's
	 * key.
	 */
	private void editBookmark(int position){
		final SFTPBookmark book = adapter.getItem(position);
		newBookmark(getActivity(), new BookmarkReceiver() {
			
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user,
					String pass, String path) {
				SFTPBookmark b = updateDB(getActivity(), book, name, type, server, port, user, pass, path);
				if(b != null){
					b.setState(book.getStateCode());
					adapter.replace(b, position);
				}
				else
					showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
			}
		}, book);
	}
	
	/**
	 * Reuses the activity's own intent as the result, adding the connection fields as extras, then
	 * finishes with RESULT_OK. The pass extra holds the stored column value, which is null for
	 * ask-for-password bookmarks.
	 */
	protected void onListItemClick(AdapterView<?> parent, 
			View view, int position, long id) {
		Activity owner = getActivity();
		Intent i = owner.getIntent();
	    SFTPBookmark c = (SFTPBookmark)parent
	    		.getAdapter().getItem(position);
		i.putExtra("request", SolidExplorer.PICK_SFTP_BOOKMARK);
		i.putExtra("server", c.getServer());
		i.putExtra("port", c.getPort());
		i.putExtra("user", c.getUsr());
		i.putExtra("pass", c.getPass());
		i.putExtra("path", c.getRemotePath());
		i.putExtra("type", c.getType());
		owner.setResult(Activity.RESULT_OK, i);
		owner.finish();
	}
	
	

	/**
	 * Public entry for creating a bookmark. Other classes can call it with their own receiver.
	 */
	public static void newBookmark(final Activity c, final BookmarkReceiver r){
		newBookmark(c, r, null);
	}
	
	/**
	 * A null b means create. A non-null b pre-fills the fields for editing.
	 */
	private static void newBookmark(final Activity c, final BookmarkReceiver r, SFTPBookmark b){
		final LinearLayout v = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.dialog_sftp_new_connection, null, false);
		final EditText serverField = (EditText) v.findViewById(R.id.sftp_server);
		final EditText userField = (EditText) v.findViewById(R.id.sftp_user);
		final EditText passField = (EditText) v.findViewById(R.id.sftp_password);
		final SolidSpinner auth = (SolidSpinner) v.findViewById(R.id.sftp_auth);
		final EditText portField = (EditText) v.findViewById(R.id.sftp_port);
		final EditText pathField = (EditText) v.findViewById(R.id.sftp_remote_path);
		// The shared mode state is reset on every opening, so values left by an earlier dialog do
		// not carry over.
		mode.mode = AUTH_ASK_FOR_PASS;
		initialmode.mode = -1;
		String[] arr = c.getResources().getStringArray(R.array.sftp_authentication);
		auth.setAdapter(new SolidSpinnerAdapter(c, arr));
		auth.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any selection clears and shows the password field, and AUTH_ASK_FOR_PASS then
				// hides it again. Changing the mode therefore discards typed text.
				reset();
				mode.mode = position;
				switch(position){
				case AUTH_ASK_FOR_PASS:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.sftp_password_label).setVisibility(View.GONE);
					break;
				}
			}
			
			private void reset(){
				passField.setText(null);
				passField.setVisibility(View.VISIBLE);
				v.findViewById(R.id.sftp_password_label).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// The stored password is not put into the field. The field is left empty with a hint, and
		// an empty field later means keep the stored value.
		if(b != null){
			serverField.setText(b.getServer());
			userField.setText(b.getUsr());
			portField.setText(String.valueOf(b.getPort()));
			pathField.setText(b.getRemotePath());
			String pass = b.getPass();
			if(pass == null){
				mode.mode = AUTH_ASK_FOR_PASS;
			}
			else{
				mode.mode = AUTH_ENCRYPT_PASS;
				passField.setHint("Edit to change");
			}
			initialmode.mode = mode.mode;
			// Selecting an item also runs onItemSelected, which sets mode.mode to the same
			// position.
			auth.setSelection(mode.mode);
		}
		else
			auth.setSelection(AUTH_ASK_FOR_PASS);
		// The positive button checks server, port, user and password in that order. The first
		// empty one shows an alert and leaves the dialog open.
		DialogDismissListener l = new DialogDismissListener() {
			
			@Override
			public void dialogDismiss(final Dialog d, int buttonClicked, String input) {
				if(buttonClicked == R.id.dialog_negative_button)
					d.dismiss();
				else{
					final String server = serverField.getText().toString();
					if(server.equals("")){
						showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_server_name);
						return;
					}
					String p = portField.getText().toString();
					if(p.equals("")){
						showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_port_number);
						return;
					}
					final int port = Integer.parseInt(p);
					final String user = userField.getText().toString();
					if(user.equals("")){
						showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_user_name);
						return;
					}
					final String pass = passField.getText().toString();
					// An empty field while editing a saved password keeps the stored one.
					if(pass.equals("") && mode.mode == AUTH_ENCRYPT_PASS && initialmode.mode != mode.mode){
						showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_password);
						return;
					}
					final String path = pathField.getText().toString();
					
					// The password work runs off the UI thread because encrypt may call back for
					// the global password. Those callbacks block this thread while a dialog shows
					// on the UI thread.
					new Thread(){
						// Stays null in ask mode and when an unchanged stored password is kept.
						// For the kept case, updateDB then sees matching modes and a null pass, so
						// it leaves the pass column alone.
						String password = null;
						public void run(){
							switch(mode.mode){
							
							case AUTH_ENCRYPT_PASS:
								if(initialmode.mode == AUTH_ENCRYPT_PASS && pass.length() == 0) // password left empty while editing, keep the stored one
									break; 
								final GlobalSecurity gs = GlobalSecurity.getInstance();
								try {
									password = gs.encrypt(pass, new GlobalSecurityInterface() {
										
										// Receives the dialog input. The lock passes it from the
										// UI thread to the waiting worker thread.
										String pass;
										Object lock = new Object();
										
										@Override
										public String getPassword() {
											c.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													showInputDialog(c, R.string.Enter_the_global_password, 
															R.string.Input_request, null, true,
															new DialogDismissListener() {
																
																@Override
																public void dialogDismiss(Dialog d,
																		int buttonClicked, String input) {
																	synchronized(lock){
																		pass = input;
																		lock.notify();
																	}
																	d.dismiss();
																}
															});
												}
											});
											synchronized(lock){
												try {
													lock.wait();
												} catch (InterruptedException e) {}
											}
											return pass;
										}
										
										@Override
										public String createPassword() {
											c.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													showPasswordPromptDialog(c, R.string.Enter_the_new_global_password, 
															R.string.Create_global_password, new DialogDismissListener() {
																
																@Override
																public void dialogDismiss(Dialog d,
																		int buttonClicked, String input) {
																	synchronized(lock){
																		pass = input;
																		lock.notify();
																	}
																	d.dismiss();
																}
															});
												}
											});
											synchronized(lock){
												try {
													lock.wait();
												} catch (InterruptedException e) {}
											}
											return pass;
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
									return;
								} catch (final InvalidPasswordException e) {
									c.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											showAlertDialog(c, R.string.Error, e.getMessage());
										}
									});
									return;
								}
								break;
							}
							// The dialog is dismissed only when there is a receiver. The receiver
							// gets the server string as name and 0 as type.
							if(r != null)
								c.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										d.dismiss();
										r.bookmarkCreated(server, 0, server, port, user, password, path);
									}
								});
						}
					}.start();
				}
			}
		};
		// The positive button does not close the dialog by itself. Only the paths above call
		// d.dismiss.
		Dialogs.showCustomConfirmDialog(c, R.string.New_SFTP_connection, 
				R.string.OK, R.string.Cancel, v, l);
	}

	/**
	 * Called on the UI thread with the checked fields. pass is null when no password should be
	 * stored or changed.
	 */
	public interface BookmarkReceiver{
		public void bookmarkCreated(String name, int type, String server, int port, String user,
				String pass, String path);
	}
	
	/**
	 * Returns the new rowid, or -1 on a key clash. A null pass is stored as NULL, and an empty
	 * path is left out, so the column stays NULL.
	 */
	public static long insertToDB(Context c, String name, int type, String server, 
			int port, String user, String pass, String path){
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("type", type);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		v.put("pass", pass);
		if(path != null && !path.equals(""))
			v.put("path", path);
		openDB(c);
		return db.insert(TABLE, null, v);
	}
	
	/**
	 * pass is written only when the mode changed, or when in encrypt mode with a new value. For
	 * example, moving from encrypt to ask gives a null pass and clears the stored password, while
	 * keeping encrypt with an empty field writes nothing to pass.
	 */
	private static SFTPBookmark updateDB(Context c, SFTPBookmark old, 
			String name, int type, String server, 
			int port, String user, String pass, String path){
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("type", type);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		String passwd = old.getPass();
		if(mode.mode != initialmode.mode){
			passwd = pass;
			v.put("pass", pass);
		}
		else if(mode.mode == AUTH_ENCRYPT_PASS && pass != null){
			passwd = pass;
			v.put("pass", pass);
		}
		// Unlike insertToDB, path is written even when it is empty.
		v.put("path", path);
		openDB(c);
		// A row clashing with another bookmark's (server, port, user) is left as it is.
		int rows = db.updateWithOnConflict(TABLE, v, "rowid="+old.getId(), null, SQLiteDatabase.CONFLICT_IGNORE);
		SFTPBookmark b = null;
		if(rows==1)
			b = new SFTPBookmark(old.getId(), name, type, server, port, user, 
					passwd, path);
		return b;
	}
	
	/**
	 * Re-encodes every stored password: decryptOldKey reads the old form and encrypt writes the
	 * new one. Everything runs in one transaction, so an exception leaves all rows unchanged
	 * because endTransaction without success rolls back. The database is closed at the end.
	 */
	public synchronized static void changePasswords() throws IOException, InvalidPasswordException{
		openDB(SolidExplorerApplication.getAppContext());
		// Column 6 is pass because rowid is selected first.
		Cursor c = db.rawQuery("select rowid, * from sftp_connections where pass not null", null);
		GlobalSecurity gs = GlobalSecurity.getInstance();
		try{
			db.beginTransaction();
			if (c.moveToFirst()) {
				do {
					String old = c.getString(6);
					String pass = gs.decryptOldKey(old);
					String newPass = gs.encrypt(pass, null);
					db.execSQL("update sftp_connections set pass=? where rowid=?", new Object[]{newPass, c.getInt(0)});
				} while (c.moveToNext());
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
			c.close();
			closeDB();
		}
	}
	
	/**
	 * Deletes every bookmark that stores a password, leaving ask-for-password bookmarks in place.
	 */
	public synchronized static void deleteBookmarksWithPassword(){
		openDB(SolidExplorerApplication.getAppContext());
		db.execSQL("delete from sftp_connections where pass not null");
		closeDB();
	}
	
	/**
	 * Closes the handle but leaves db non-null. openDB still reopens it because it also checks
	 * isOpen.
	 */
	public static void closeDB(){
		if(db != null){
			if(db.isOpen()){
				db.close();
			}
		}
	}
	
	/**
	 * Closes the first matching session only. The break right after remove ends the iteration over
	 * the list that was just modified.
	 */
	private void disconnectBookmark(SFTPBookmark b){
		for(SFTPExplorer e : activeSessions){
			if(e.bookmarkEquals(b)){
				e.close();
				activeSessions.remove(e);
				b.setState(Bookmark.INACTIVE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Each bookmark closes at most one session, and the list is refreshed once at the end.
	 */
	public void disconnectAll() {
		for(int i = 0; i < adapter.getCount(); i++){
			Bookmark b = adapter.getItem(i);
			for(SFTPExplorer e : activeSessions){
				if(e.bookmarkEquals(b)){
					e.close();
					activeSessions.remove(e);
					b.setState(Bookmark.INACTIVE);
					break;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A mutable holder, so static code and anonymous classes can read and change one shared value.
	 */
	static class AuthMode{
		public int mode;
		
		public AuthMode(int mode){
			this.mode = mode;
		}
	}

	/**
	 * Each button first dismisses the menu. Delete asks for confirmation, and the % in the message
	 * is replaced by the bookmark name.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.context_menu_edit_bookmark:
			menu.dismiss();
			editBookmark(position);
			break;
		case R.id.context_menu_delete_bookmark:
			menu.dismiss();
			String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_bookmark);
			showConfirmDialog(getActivity(), msg.replace("%", adapter.getItem(position).getName()),
					R.string.Confirm_delete, new DialogDismissListener() {
				
				@Override
				public void dialogDismiss(Dialog d, int buttonClicked, String input) {
					d.dismiss();
					if(buttonClicked == R.id.dialog_positive_button){
						deleteBookmark(position);
					}
				}
			});
			break;
		case R.id.context_menu_disconnect_bookmark:
			menu.dismiss();
			disconnectBookmark(adapter.getItem(position));
			break;
		}
	}
}
