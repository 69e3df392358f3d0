/*
 * Lists saved FTP bookmarks from a local SQLite table, lets the user create, edit, delete and
 * disconnect them, and returns a picked bookmark's connection details to the hosting activity.
 * onCreate opens the shared static database, loads every row and marks a bookmark ACTIVE when a
 * running FTP session matches it; a state listener keeps those marks current. The create/edit
 * dialog records the chosen auth mode in the static mode and initialMode holders and encrypts any
 * password on a worker thread. It then passes the fields to a BookmarkReceiver on the UI thread,
 * whose callback inserts or updates the row. Static helpers re-encrypt or delete the stored
 * passwords across the table.
 */
package pl.lorratec.explorer.FTPExplorer;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkAdapter;
import pl.lorratec.explorer.bookmarks.BookmarkManagerMenuInterface;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.SolidSpinner;

public class FTPBookmarksFragment extends Fragment implements View.OnClickListener, BookmarkManagerMenuInterface {
	/**
	 * These values double as positions in the auth spinner: the dialog stores the selected
	 * position straight into mode.mode and calls setSelection with a mode value.
	 */
	public static final int AUTH_ENCRYPT_PASS = 1;
	public static final int AUTH_NO_PASS = 2;
	public static final int AUTH_ASK_FOR_PASS = 0;
	public static final int AUTH_ANONYMOUS = 3;

	/**
	 * Stored as the pass of anonymous bookmarks, so a row whose pass equals it is read back as
	 * AUTH_ANONYMOUS.
	 */
	public static final String ANONYMOUS_PASS = "lol@lol.com";

	public static final String TABLE = "ftp_connections";

	/**
	 * Shared by all instances and the static helpers; openDB reopens it lazily, while onDestroy,
	 * closeDB and the password helpers close it.
	 */
	private static SQLiteDatabase db;
	private BookmarkAdapter<FTPBookmark> adapter;
	private ListView list;
	/**
	 * Written by the dialog's auth spinner and read later by the worker thread and updateDB, so
	 * only one dialog's choice is held at a time.
	 */
	static AuthMode mode = new AuthMode(AUTH_ASK_FOR_PASS);
	/**
	 * Stays -1 unless the bookmark being edited already had an encrypted password, in which case
	 * it holds AUTH_ENCRYPT_PASS so that an empty password field means "keep the old one".
	 */
	static AuthMode initialMode = new AuthMode(-1);
	Dialog menu;

	/**
	 * Item index saved by createContextMenu and used by onClick once a menu entry is chosen.
	 */
	private int position;
	
	/**
	 * FTP sessions found in onCreate; disconnecting one closes it and removes it here.
	 */
	private ArrayList<FTPExplorer> activeSessions = new ArrayList<FTPExplorer>();
	

	public FTPBookmarksFragment(SolidExplorerApplication explorerApplication) {
	}

	public FTPBookmarksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sessions are gathered from both explorerStack and explorer, and each gets the state
		// listener so list marks follow connection changes.
		SolidExplorerApplication app = ((SolidExplorerApplication)getActivity().getApplication());
		for(Explorer e: app.explorerStack){
			if(e instanceof FTPExplorer){
				e.setStateListener(stateListener);
				activeSessions.add((FTPExplorer)e);
			}
		}
		for(Explorer e: app.explorer){
			if(e instanceof FTPExplorer){
				e.setStateListener(stateListener);
				activeSessions.add((FTPExplorer)e);
			}
		}
		openDB(getActivity());
		ArrayList<FTPBookmark> l = new ArrayList<FTPBookmark>();
		// With "rowid, *" the cursor columns are 0 rowid, 1 name, 2 type, 3 server, 4 port, 5
		// user, 6 pass, 7 path, which the constructor below reads in that order.
		Cursor c = db.rawQuery("select rowid, * from " + FTPBookmarksFragment.TABLE, null);
		if (c.moveToFirst()) {
			do {
				FTPBookmark bookmark = new FTPBookmark(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3), c.getInt(4), c.getString(5), c.getString(6), c.getString(7));
				// Only the first matching session is needed to mark the bookmark ACTIVE.
				for(FTPExplorer e: activeSessions){
					if(e.bookmarkEquals(bookmark)){
						bookmark.setState(Bookmark.ACTIVE);
						break;
					}
				}
				l.add(bookmark);
			} while (c.moveToNext());
		}
		c.close();
		adapter = new BookmarkAdapter<FTPBookmark>(getActivity(), R.layout.bookmark_item, R.id.bookmark_name, l);
	}

	/**
	 * The primary key on (server, port, user) makes a second bookmark for the same account fail on
	 * insert or clash on update, which the callers report as "already exists".
	 */
	private static void openDB(Context c) {
		if (db == null || !db.isOpen()) {
			db = c.openOrCreateDatabase("bookmarks.db", SQLiteDatabase.OPEN_READWRITE, null);
			db.execSQL("create table if not exists " + FTPBookmarksFragment.TABLE
					+ " (name TEXT, type INTEGER, server TEXT, port INTEGER, user TEXT, pass TEXT null, path TEXT null, PRIMARY KEY (server, port, user))");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.net_bookmark_manager_main, container, false);
		list = (ListView) v.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Delegates to onListItemClick, which ends the activity with this bookmark as its
				// result.
				onListItemClick(parent, view, position, id);
			}
		});
		list.setOnItemLongClickListener(longClickListener);
		return v;
	}

	private void createContextMenu(int position) {
		// Remembered for onClick, since the menu's buttons share one listener and carry no item
		// index.
		this.position = position;
		menu = new Dialog(getActivity(), R.style.Dialog);
		menu.setContentView(R.layout.network_bookmark_context_menu);
		menu.findViewById(R.id.context_menu_edit_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_delete_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_disconnect_bookmark).setOnClickListener(this);
		((TextView) menu.findViewById(R.id.context_menu_title)).setText(adapter.getItem(position).getName());
		menu.show();
	}

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
			createContextMenu(position);
			// Returning true consumes the long press, so no item click follows on release.
			return true;
		}
	};

	@Override
	public void onDestroy() {
		// Closing and nulling the static handle makes the next openDB call open a fresh one.
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
		// Detaches the listener so sessions that outlive this fragment no longer call into it.
		for(Explorer e: activeSessions){
			e.setStateListener(null);
		}
		stateListener = null;
		super.onDestroy();
	}

	public void deleteBookmark(int position) {
		FTPBookmark b = adapter.getItem(position);
		// Rows are keyed by the rowid loaded in onCreate or returned by insert.
		db.execSQL("delete from " + FTPBookmarksFragment.TABLE + " where rowid=" + b.getId());
		adapter.remove(b);
	}

	@Override
	public void deleteAll() {
		FTPBookmark b;
		// Each row is deleted by its own rowid, so only the listed bookmarks are removed from the
		// table.
		for (int i = 0; i < adapter.getCount(); i++) {
			b = adapter.getItem(i);
			db.execSQL("delete from " + FTPBookmarksFragment.TABLE + " where rowid=" + b.getId());
		}
		adapter.clear();
	}

	@Override
	public void newBookmark() {
		FTPBookmarksFragment.newBookmark(getActivity(), new BookmarkReceiver() {
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user, String pass, String path) {
				// SQLiteDatabase.insert returns -1 when the row cannot be added, such as on a
				// duplicate (server, port, user), so only a positive id adds the item.
				long id = insertToDB(getActivity(), name, type, server, port, user, pass, path);
				if (id > 0) {
					FTPBookmark b = new FTPBookmark((int) id, name, type, server, port, user, pass, path);
					adapter.add(b);
				} else {
					Dialogs.showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
				}
			}
		}, null);
	}

	private void editBookmark(int position) {
		final FTPBookmark book = adapter.getItem(position);
		// The same dialog is reused with the existing bookmark, which fills the fields and sets
		// initialMode for updateDB.
		newBookmark(getActivity(), new BookmarkReceiver() {
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user, String pass, String path) {
				FTPBookmark b = updateDB(getActivity(), book, name, type, server, port, user, pass, path);
				if (b != null) {
					// The rebuilt bookmark keeps the old connection state so an ACTIVE mark
					// survives the edit.
					b.setState(book.getStateCode());
					adapter.replace(b, position);
				} else {
					Dialogs.showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
				}

			}
		}, book);
	}

	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity owner = getActivity();
		// Writes the bookmark into the activity's own intent and returns it as the result, so the
		// caller receives server, port, user, stored pass, path and type.
		Intent i = owner.getIntent();
		FTPBookmark c = (FTPBookmark) parent.getAdapter().getItem(position);
		i.putExtra("request", SolidExplorer.PICK_FTP_BOOKMARK);
		i.putExtra("server", c.getServer());
		i.putExtra("port", c.getPort());
		i.putExtra("user", c.getUsr());
		i.putExtra("pass", c.getPass());
		i.putExtra("path", c.getRemotePath());
		i.putExtra("type", c.getType());
		owner.setResult(Activity.RESULT_OK, i);
		owner.finish();
	}

	public static void newBookmark(final Activity c, BookmarkReceiver r) {
		newBookmark(c, r, null);
	}

	/**
	 * With b null the dialog creates a bookmark; with b set it edits that one, prefilling fields
	 * and choosing the auth mode from its stored pass.
	 */
	private static void newBookmark(final Activity c, final BookmarkReceiver r, final FTPBookmark b) {
		final LinearLayout v = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.dialog_ftp_new_connection, null, false);
		final EditText serverField = (EditText) v.findViewById(R.id.ftp_server);
		final EditText userField = (EditText) v.findViewById(R.id.ftp_user);
		final EditText passField = (EditText) v.findViewById(R.id.ftp_password);
		final SolidSpinner typeSpinner = (SolidSpinner) v.findViewById(R.id.ftp_type);
		final SolidSpinner auth = (SolidSpinner) v.findViewById(R.id.ftp_auth);

		final EditText portField = (EditText) v.findViewById(R.id.ftp_port);
		final EditText pathField = (EditText) v.findViewById(R.id.ftp_remote_path);

		// Resets the shared holders before each dialog so a previous dialog's choice does not leak
		// in.
		mode.mode = AUTH_ASK_FOR_PASS;
		initialMode.mode = -1;
		String[] types = c.getResources().getStringArray(R.array.ftp_types);
		typeSpinner.setAdapter((new SolidSpinner.SolidSpinnerAdapter(c, types)));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every type after the first gets port 990, and the first gets 21. Choosing a type
				// overwrites the port field; a bookmark being edited keeps its port for its own type,
				// which the spinner also reports when it is first laid out.
				if (b != null && position == b.getType()) {
					portField.setText(String.valueOf(b.getPort()));
				} else if (position > 0) {
					portField.setText("990");
				} else {
					portField.setText("21");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		String[] authent = c.getResources().getStringArray(R.array.ftp_authentication);
		auth.setAdapter(new SolidSpinner.SolidSpinnerAdapter(c, authent));
		auth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private void reset() {
				// Every selection first restores all fields and clears the password, then hides
				// what the chosen mode does not use.
				passField.setText(null);
				passField.setVisibility(View.VISIBLE);
				v.findViewById(R.id.ftp_password_label).setVisibility(View.VISIBLE);
				userField.setVisibility(View.VISIBLE);
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				reset();
				mode.mode = position;
				switch (position) {
				case AUTH_ENCRYPT_PASS:
					break;
				case AUTH_NO_PASS:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.ftp_password_label).setVisibility(View.GONE);
					break;
				case AUTH_ANONYMOUS:
					userField.setVisibility(View.GONE);
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.ftp_password_label).setVisibility(View.GONE);
					break;
				case AUTH_ASK_FOR_PASS:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.ftp_password_label).setVisibility(View.GONE);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (b != null) {
			serverField.setText(b.getServer());
			userField.setText(b.getUsr());
			pathField.setText(b.getRemotePath());
			portField.setText(String.valueOf(b.getPort()));
			typeSpinner.setSelection(b.getType());
			// The stored pass encodes the mode: null is ask, "" is no password, the anonymous
			// constant is anonymous, anything else is an encrypted password.
			String pass = b.getPass();
			if (pass == null) {
				mode.mode = AUTH_ASK_FOR_PASS;
			} else if (pass.equals(""))
				mode.mode = AUTH_NO_PASS;
			else if (pass.equals(ANONYMOUS_PASS))
				mode.mode = AUTH_ANONYMOUS;
			else {
				mode.mode = AUTH_ENCRYPT_PASS;
				initialMode.mode = mode.mode;
				// The encrypted value is not shown; the field is left empty, so leaving it empty
				// keeps the old password.
				passField.setHint("Edit to change");
			}
			// Selecting triggers the auth listener, which sets mode.mode again and clears the
			// password field.
			auth.setSelection(mode.mode);
		} else
			auth.setSelection(AUTH_ASK_FOR_PASS);

		Dialogs.DialogDismissListener l = new Dialogs.DialogDismissListener() {
			@Override
			public void dialogDismiss(final Dialog d, int buttonClicked, String input) {
				if (buttonClicked == R.id.dialog_negative_button) {
					d.dismiss();
				} else {
					final int type = typeSpinner.getSelectedItemPosition();
					final String server = serverField.getText().toString();
					if (server.equals("")) {
						Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_server_name);
						return;
					}
					String p = portField.getText().toString();
					if (p.equals("")) {
						Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_port_number);
						return;
					}
					// Input that is not a whole number makes parseInt throw here.
					final int port = Integer.parseInt(p);
					final String user = userField.getText().toString();
					// Anonymous mode hides the user field and later replaces the user with
					// "anonymous", so an empty one is allowed.
					if (user.equals("") && mode.mode != AUTH_ANONYMOUS) {
						Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_user_name);
						return;
					}
					final String pass = passField.getText().toString();
					// A password is required for encrypt mode unless the bookmark already had one;
					// e.g. editing such a bookmark with the field empty passes and keeps the old
					// value.
					if (mode.mode == AUTH_ENCRYPT_PASS && pass.equals("") && initialMode.mode != mode.mode) {
						Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_password);
						return;
					}
					final String path = pathField.getText().toString();

					// Work runs off the UI thread because encryption may block in getPassword or
					// createPassword until the user answers a dialog posted back to the UI thread.
					Thread t = new Thread() {
						String password = null;
						String usr = user;

						@Override
						public void run() {
							switch (mode.mode) {
							case AUTH_ENCRYPT_PASS:
								// Empty input on a bookmark that was already encrypted leaves
								// password null, which updateDB treats as keeping the stored
								// value.
								if (initialMode.mode == AUTH_ENCRYPT_PASS && pass.length() == 0)
									break;
								GlobalSecurity gs = GlobalSecurity.getInstance();
								try {
									password = gs.encrypt(pass, new GlobalSecurity.GlobalSecurityInterface() {
										String pass;
										Object lock = new Object();

										@Override
										public String getPassword() {
											// Posts the prompt to the UI thread, then this worker
											// waits on lock until the dialog's listener stores the
											// input and calls notify.
											c.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Dialogs.showInputDialog(c, R.string.Enter_the_global_password,
															R.string.Input_request, null, true, new Dialogs.DialogDismissListener() {
																@Override
																public void dialogDismiss(Dialog d, int buttonClicked, String input) {
																	synchronized (lock) {
																		pass = input;
																		lock.notify();
																	}
																	d.dismiss();
																}
															});
												}
											});
											synchronized (lock) {
												try {
													lock.wait();
												} catch (InterruptedException e) {
												}
											}
											return pass;
										}

										@Override
										public String createPassword() {
											c.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Dialogs.showPasswordPromptDialog(c, R.string.Enter_the_new_global_password,
															R.string.Create_global_password, new Dialogs.DialogDismissListener() {
																@Override
																public void dialogDismiss(Dialog d, int buttonClicked, String input) {
																	synchronized (lock) {
																		pass = input;
																		lock.notify();
																	}
																	d.dismiss();
																}
															});
												}
											});
											synchronized (lock) {
												try {
													lock.wait();
												} catch (InterruptedException e) {
												}
											}
											return pass;
										}
									});
								} catch (IOException e) {
									// On an I/O failure the worker returns without calling the
									// receiver, so the dialog stays open.
									e.printStackTrace();
									return;
								} catch (final GlobalSecurity.InvalidPasswordException e) {
									// A wrong global password is shown as an alert on the UI
									// thread and nothing is saved.
									c.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Dialogs.showAlertDialog(c, R.string.Error, e.getMessage());
										}
									});
									return;
								}
								break;
							case AUTH_NO_PASS:
								// Empty string marks a bookmark that connects without a password.
								password = "";
								break;
							case AUTH_ANONYMOUS:
								password = ANONYMOUS_PASS;
								usr = "anonymous";
							}

							// Ask mode falls through the switch with password null, which stores a
							// null pass.
							if (r != null)
								c.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										d.dismiss();
										// The server string is passed as both the name and the
										// server.
										r.bookmarkCreated(server, type, server, port, usr, password, path);
									}
								});
						}
					};
					t.start();
				}
			}
		};
		Dialogs.showCustomConfirmDialog(c, R.string.New_FTP_connection, R.string.OK, R.string.Cancel, v, l);
	}

	/**
	 * Returns the new rowid or -1 from SQLiteDatabase.insert; all seven columns are written,
	 * including a null pass.
	 */
	public static long insertToDB(Context c, String name, int type, String server, int port, String user, String pass,
			String path) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("type", type);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		v.put("pass", pass);
		v.put("path", path);
		openDB(c);
		return db.insert(FTPBookmarksFragment.TABLE, null, v);
	}

	private static FTPBookmark updateDB(Context c, FTPBookmark old, String name, int type, String server, int port, String user,
			String pass, String path) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("type", type);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		// Starts from the old pass so the returned bookmark matches the row when the pass column
		// is left out of the update.
		String passwd = old.getPass();
		// A changed mode always writes the new pass; an unchanged encrypt mode writes only a newly
		// encrypted value, while a null pass leaves the stored one in place.
		if (mode.mode != initialMode.mode) {
			passwd = pass;
			v.put("pass", pass);
		} else if (mode.mode == AUTH_ENCRYPT_PASS && pass != null) {
			passwd = pass;
			v.put("pass", pass);
		}
		v.put("path", path);

		openDB(c);
		// A row clashing with another bookmark's (server, port, user) is left as it is.
		int rows = db.updateWithOnConflict(FTPBookmarksFragment.TABLE, v, "rowid=" + old.getId(), null, SQLiteDatabase.CONFLICT_IGNORE);
		// Exactly one updated row means success; zero, as with an ignored key conflict, gives null
		// and the caller shows an error.
		return rows == 1 ? new FTPBookmark(old.getId(), name, type, server, port, user, passwd, path)
				: null;
	}

	/**
	 * Decrypts each stored password with the old key and encrypts it with the current one, all
	 * inside one transaction.
	 */
	public static synchronized void changePasswords() throws IOException, GlobalSecurity.InvalidPasswordException {
		openDB(SolidExplorerApplication.getAppContext());
		// Rows with a null pass ("ask" mode) or the anonymous one hold nothing to re-encrypt.
		Cursor c = db.rawQuery("select rowid, * from " + FTPBookmarksFragment.TABLE + " where pass not null and pass != ?",
				new String[] { ANONYMOUS_PASS });
		GlobalSecurity gs = GlobalSecurity.getInstance();
		try {
			// If any decrypt or encrypt throws, setTransactionSuccessful is skipped and
			// endTransaction rolls back every row changed so far.
			db.beginTransaction();
			if (c.moveToFirst()) {
				do {
					String old = c.getString(6);
					String pass = gs.decryptOldKey(old);
					String newPass = gs.encrypt(pass, null);
					db.execSQL("update " + FTPBookmarksFragment.TABLE + " set " + "pass='" + newPass + "' where rowid=" + c.getInt(0));
				} while (c.moveToNext());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			c.close();
			// The static handle is closed here as well, so the next caller must go through openDB.
			closeDB();
		}
	}

	public static synchronized void deleteBookmarksWithPassword() {
		openDB(SolidExplorerApplication.getAppContext());
		// Empty and anonymous passwords are no saved passwords, so those bookmarks stay.
		db.execSQL("delete from " + FTPBookmarksFragment.TABLE + " where pass not null and pass != ? and pass != ?", new Object[] { "", ANONYMOUS_PASS });
		// Leaves the static handle closed, which the next openDB call reopens.
		closeDB();
	}

	public static void closeDB() {
		if (db != null && db.isOpen())
			db.close();
	}

	/**
	 * Lets callers outside this fragment run the same dialog and decide how to store the result.
	 */
	public interface BookmarkReceiver {
		/*
		 * Called with the parameters of a created or edited bookmark
		 */
		void bookmarkCreated(String name, int type, String server, int port, String usr, String pass, String path);
	}

	/**
	 * A mutable holder, so anonymous listeners and the worker thread can read and change one
	 * shared mode value.
	 */
	static class AuthMode {
		public int mode;

		public AuthMode(int mode) {
			this.mode = mode;
		}
	}
	
	private Explorer.StateListener stateListener = new Explorer.StateListener() {
		@Override
		public void stateChanged(final Explorer e, final int newState) {
			// Moves to the UI thread before touching the adapter, then updates only the first
			// matching bookmark.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for(int i=0; i<adapter.getCount(); i++){
						Bookmark bookmark = adapter.getItem(i);
						if(e.bookmarkEquals(bookmark)){
							bookmark.setState(newState);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
		}
	}; 
	
	private void disconnectBookmark(FTPBookmark b){
		// Stops at the first match, so removing from activeSessions inside the loop ends the
		// iteration at once.
		for(FTPExplorer e: activeSessions){
			if(e.bookmarkEquals(b)){
				e.close();
				activeSessions.remove(e);
				b.setState(Bookmark.INACTIVE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	public void disconnectAll(){
		Bookmark b;
		// For every listed bookmark, the first matching session is closed and dropped and the
		// bookmark turns INACTIVE; the list refreshes once at the end.
		for (int i = 0; i < adapter.getCount(); i++) {
			b = adapter.getItem(i);
			for(Explorer e: activeSessions){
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

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.context_menu_disconnect_bookmark:
			menu.dismiss();
			disconnectBookmark(adapter.getItem(position));
			break;
		case R.id.context_menu_edit_bookmark:
			menu.dismiss();
			editBookmark(position);
			break;
		case R.id.context_menu_delete_bookmark:
			menu.dismiss();
			String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_bookmark);
			// The "%" in the message is replaced with the bookmark's name, and the row is deleted
			// only on the positive button.
			Dialogs.showConfirmDialog(getActivity(),
					msg.replace("%", adapter.getItem(position).getName()),
					R.string.Confirm_delete, new Dialogs.DialogDismissListener() {
				@Override
				public void dialogDismiss(Dialog d, int buttonClicked, String input) {
					d.dismiss();
					if(buttonClicked == R.id.dialog_positive_button)
						deleteBookmark(position);
					menu.dismiss();
				}
			});
			break;
		}
	}
}
