/*
 * Keeps SMB connection bookmarks in a private SQLite table and shows them in a list fragment whose
 * chosen row is returned to the host activity as result extras. The one add/edit dialog sets the
 * static mode holders from its spinner. On OK it validates the fields, then works out the password
 * on a worker thread and hands the values to a receiver on the UI thread, which inserts or updates
 * the row. All methods share one static database handle that is reopened on demand. The row state
 * comes from the app's open SMB explorers, and disconnect closes matching ones.
 */
package pl.lorratec.explorer.SMBExplorer;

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
import java.util.List;

import jcifs.Config;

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

public class SMBBookmarksFragment extends Fragment implements View.OnClickListener, BookmarkManagerMenuInterface
{
	/**
	 * Values match spinner positions: the listener stores the selected position into mode.mode and
	 * the dialog selects mode.mode, so the entries of R.array.smb_authentication must be in this
	 * order.
	 */
	public static final int AUTH_GUEST = 3;
	public static final int AUTH_ASK_FOR_PASS = 0;
	public static final int AUTH_ENCRYPT_PASS = 1;
	public static final int AUTH_NO_PASS = 2;
	/**
	 * Shared by the fragment and the static helpers; openDB reopens it after closeDB or onDestroy
	 * closes it.
	 */
	private static SQLiteDatabase db;
	public static final String TABLE = "smb_connections";

	/**
	 * Static state written by the dialog's spinner listener and read by the OK handler, its worker
	 * thread and updateDB, so it reflects whichever dialog was opened last.
	 */
	static AuthMode mode = new AuthMode(AUTH_ASK_FOR_PASS);
	/**
	 * Mode the edited bookmark had when the dialog opened; stays -1 unless that bookmark had an
	 * encrypted password, which makes mode.mode differ from it on every other save.
	 */
	static AuthMode initialmode = new AuthMode(-1);
	
	private ListView list;
	private BookmarkAdapter<SMBBookmark> adapter;

	/**The dialog that appears when you long tap on an item.*/
	Dialog menu;
	/**
	 * SMB explorers found when the fragment is created; disconnect removes closed ones so later
	 * matches skip them.
	 */
	private ArrayList<SMBExplorer> activeSessions = new ArrayList<SMBExplorer>();

	/**
	 * Row index of the last long-pressed item, set by createContextMenu before the menu's buttons
	 * can reach onClick.
	 */
	private int position;
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		SolidExplorerApplication app = (SolidExplorerApplication) getActivity().getApplication();
		super.onCreate(savedInstanceState);
		
		// Open sessions come from both of the application's explorer collections.
		for (Explorer e: app.explorerStack) if (e instanceof SMBExplorer)
			activeSessions.add(((SMBExplorer) e));
		for (Explorer e: app.explorer) if (e instanceof SMBExplorer)
			activeSessions.add(((SMBExplorer) e));

		List<SMBBookmark> l = new ArrayList<SMBBookmark>();
		openDB(getActivity());
		// With rowid prepended the columns are 0 rowid, 1 name, 2 server, 3 port, 4 user, 5 pass,
		// 6 share.
		Cursor c = db.rawQuery("select rowid, * from " + TABLE, null);
		if (c.moveToFirst())
		{
			do
			{
				// Column 3, the port, is skipped; the object gets id, name, server, user, pass and
				// share.
				SMBBookmark bookmark = new SMBBookmark(c.getInt(0), c.getString(1), c.getString(2), c.getString(4), c.getString(5), c.getString(6));
				for (SMBExplorer e: activeSessions)
				{
					// A bookmark is marked active when any open session matches it; other rows
					// keep their default state.
					if (e.bookmarkEquals(bookmark))
					{
						bookmark.setState(Bookmark.ACTIVE);
						break;
					}
				}
				
				l.add(bookmark);
			} while (c.moveToNext());
		}
		c.close();
		adapter = new BookmarkAdapter<SMBBookmark>(getActivity(), R.layout.bookmark_item, R.id.bookmark_name, l);
	}

	/**
	 * Lazily opens the private bookmarks.db; the primary key on (server, user, share) makes a
	 * second bookmark with the same three values fail to insert or update.
	 */
	private static void openDB(Context c)
	{
		if (db == null || !db.isOpen())
		{
			db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists " + TABLE + " (name TEXT, server TEXT, port INTEGER, user TEXT, pass TEXT null, share TEXT null, PRIMARY KEY(server, user, share))");
		}
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.net_bookmark_manager_main, container, false);
		list = (ListView) v.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				onListItemClick(parent, view, position, id);
			}
		});
		list.setOnItemLongClickListener(longClickListener);
		return v;
	}

	@Override public void onDestroy()
	{
		// No need for this anymore
		db.close();
		// Nulling the handle makes the next openDB call open a fresh one for the static helpers.
		db = null;
		super.onDestroy();
	}
	
	/**
	 * Returns the picked bookmark through the activity's own intent with RESULT_OK and finishes
	 * it; the port extra is sent as 0 and pass may be null for ask-for-password bookmarks.
	 */
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Activity owner = getActivity();
		Intent i = owner.getIntent();
		
		SMBBookmark c = adapter.getItem(position);
		i.putExtra("request", SolidExplorer.PICK_SMB_BOOKMARK);
		i.putExtra("server", c.getServer());
		i.putExtra("port", 0);
		i.putExtra("user", c.getUser());
		i.putExtra("pass", c.getPass());
		i.putExtra("share", c.getShare());
		owner.setResult(Activity.RESULT_OK, i);
		owner.finish();
	}
	
	public interface BookmarkReceiver
	{
		public void bookmarkCreated(String name, String server, String user, String pass, String path);
	}

	/**
	 * Opens the dialog for a new connection; the receiver gets the values only after validation
	 * and password handling succeed.
	 */
	public static void newBookmark(final Activity c, final BookmarkReceiver r)
	{
		newBookmark(c, r, null);
	}

	/**
	 * With b non-null the fields are prefilled from it and the server search button is disabled.
	 */
	private static void newBookmark(final Activity c, final BookmarkReceiver r, final SMBBookmark b)
	{
		final LinearLayout v = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.dialog_smb_new_connection, null, false);
		final EditText serverField = (EditText) v.findViewById(R.id.smb_server);
		final EditText userField = (EditText) v.findViewById(R.id.smb_user);
		final EditText passField = (EditText) v.findViewById(R.id.smb_password);
		final EditText shareField = (EditText) v.findViewById(R.id.smb_share);
		final SolidSpinner auth = (SolidSpinner) v.findViewById(R.id.smb_auth);
		// Resets the shared static mode holders so state left by an earlier dialog does not carry
		// over.
		mode.mode = AUTH_ASK_FOR_PASS;
		initialmode.mode = -1;
		String[] arr = c.getResources().getStringArray(R.array.smb_authentication);
		auth.setAdapter(new SolidSpinner.SolidSpinnerAdapter(c, arr));
		auth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Every selection first restores both fields and labels and clears the password,
				// then hides what the chosen mode does not use; AUTH_ENCRYPT_PASS hides nothing.
				reset();
				mode.mode = position;
				switch(position)
				{
				case AUTH_ASK_FOR_PASS:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.smb_password_label).setVisibility(View.GONE);
					break;
				case AUTH_NO_PASS:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.smb_password_label).setVisibility(View.GONE);
					break;
				case AUTH_GUEST:
					passField.setVisibility(View.GONE);
					v.findViewById(R.id.smb_password_label).setVisibility(View.GONE);
					userField.setVisibility(View.GONE);
					v.findViewById(R.id.smb_user_label).setVisibility(View.GONE);
					break;
				}
			}
			
			private void reset()
			{
				passField.setText(null);
				passField.setVisibility(View.VISIBLE);
				v.findViewById(R.id.smb_password_label).setVisibility(View.VISIBLE);
				userField.setVisibility(View.VISIBLE);
				v.findViewById(R.id.smb_user_label).setVisibility(View.VISIBLE);
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{}
		});
		if (b != null)
		{	
			serverField.setText(b.getServer());
			userField.setText(b.getUser());
			shareField.setText(b.getShare());
			String pass = b.getPass();
			// The stored password selects the mode: null means ask, empty with user GUEST means
			// guest, other empty means no password, anything else is an encrypted value.
			if (pass == null) mode.mode = AUTH_ASK_FOR_PASS;
			else if (pass.equals(""))
			{
				if (b.getUser().equals("GUEST")) mode.mode = AUTH_GUEST;
				else mode.mode = AUTH_NO_PASS;
			} else
			{
				mode.mode = AUTH_ENCRYPT_PASS;
				// Marks that an encrypted password is already stored, so an empty field means keep
				// it.
				initialmode.mode = mode.mode; // Set initialmode too
				passField.setHint("Edit to change");
			}
			auth.setSelection(mode.mode);
			v.findViewById(R.id.smb_search).setEnabled(false);
		} else
		{
			v.findViewById(R.id.smb_search).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					SearchServersDialog d = new SearchServersDialog(c, R.style.Dialog);
					d.setResultReceiver(new SearchServersDialog.ResultReceiver()
					{
						@Override public void serverChosen(String name)
						{
							serverField.setText(name);
						}
					});
					d.show();
				}
			});
			auth.setSelection(AUTH_ASK_FOR_PASS);
		}
		final Dialogs.DialogDismissListener l = new Dialogs.DialogDismissListener()
		{
			@Override public void dialogDismiss(final Dialog d,
					int buttonClicked, String input)
			{
				// Any button other than negative is treated as OK; on a validation error the alert
				// is shown and this dialog stays open.
				if (buttonClicked == R.id.dialog_negative_button) 
				{
					d.dismiss();
				}
				else
				{
					final String server = serverField.getText().toString();
					if (server.equals("")) Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_computer_name);
					else
					{
						final String user = userField.getText().toString();
						// Guest mode needs no user name because the worker substitutes GUEST.
						if (user.equals("") && mode.mode != AUTH_GUEST) Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_user_name);
						else
						{
							final String pass = passField.getText().toString();
							// An empty password is rejected only when switching to encryption; an
							// already encrypted bookmark may leave it empty.
							if (mode.mode == AUTH_ENCRYPT_PASS && pass.equals("") && initialmode.mode != mode.mode)
								Dialogs.showAlertDialog(c, R.string.Error, R.string.You_did_not_specify_a_password);
							else
							{
								final String path = shareField.getText().toString();
								// Runs off the UI thread because encryption may block waiting for
								// the global password dialog shown on the UI thread.
								new Thread()
								{
									String password;
									String usr = user;
									@Override public void run()
									{
										// Sets password per mode: null for ask, an encrypted
										// string, or empty for no-password and guest; for a kept
										// encrypted password it stays null, which updateDB reads
										// as leave the column alone.
										switch(mode.mode)
										{
										case AUTH_ASK_FOR_PASS:
											password = null;
											break;
										case AUTH_ENCRYPT_PASS:
											// An empty field keeps the stored password
											if (initialmode.mode == AUTH_ENCRYPT_PASS && pass.length() == 0) break;
											GlobalSecurity gs = GlobalSecurity.getInstance();
											try {
												// The callbacks post a dialog to the UI thread and
												// then wait on lock until its listener stores the
												// input and notifies.
												password = gs.encrypt(pass, new GlobalSecurity.GlobalSecurityInterface()
												{
													String passwd;
													Object lock = new Object();
													
													@Override public String getPassword()
													{
														c.runOnUiThread(new Runnable()
														{
															@Override public void run()
															{
																Dialogs.showInputDialog(c, R.string.Enter_the_global_password, R.string.Input_request, null, true, new Dialogs.DialogDismissListener()
																{
																	@Override public void dialogDismiss(Dialog d, int buttonClicked,
																			String input)
																	{
																		synchronized(lock)
																		{
																			passwd = input;
																			lock.notify();
																		}
																		d.dismiss();
																	}
																});
															}
														});
														synchronized(lock)
														{
															try {
																lock.wait();
															} catch (InterruptedException e) {}
														}
														return passwd;
													}
													
													@Override public String createPassword()
													{
														c.runOnUiThread(new Runnable()
														{
															@Override public void run()
															{
																Dialogs.showPasswordPromptDialog(c, R.string.Enter_the_new_global_password, R.string.Create_global_password, new Dialogs.DialogDismissListener()
																{
																	@Override public void dialogDismiss(Dialog d, int buttonClicked,
																			String input)
																	{
																		synchronized(lock)
																		{
																			passwd = input;
																			lock.notify();
																		}
																		d.dismiss();
																	}
																});
															}
														});
														synchronized(lock)
														{
															try {
																lock.wait();
															} catch (InterruptedException e) {}
														}
														return passwd;
													}
												});
											} catch (IOException e) {
												e.printStackTrace();
												return;
											} catch (final GlobalSecurity.InvalidPasswordException e) {
												c.runOnUiThread(new Runnable()
												{
													
													@Override public void run()
													{
														Dialogs.showAlertDialog(c, R.string.Error, e.getMessage());
													}
												});
												return;
											}
											break;
										case AUTH_NO_PASS:
											password = "";
											break;
										case AUTH_GUEST:
											password = "";
											usr = "GUEST";
											break;
										}
										// Dismissing and the receiver call are posted to the UI
										// thread because they touch views and the adapter.
										if (r != null) c.runOnUiThread(new Runnable()
										{
											@Override public void run()
											{
												d.dismiss();
												// The server string is passed as both name and
												// server, so a bookmark's name is its server.
												r.bookmarkCreated(server, server, usr, password, path);
											}
										});
									}
								}.start();
							}
						}
					}
				}
			}
		};
		Dialogs.showCustomConfirmDialog(c, R.string.New_SMB_connection, R.string.OK, R.string.Cancel, v, l);
	}
	
	/**
	 * Insert a new bookmark to the database
	 * @return the row id of the new bookmark
	 */
	public static long insertToDB(Context c, String name, String server, int port, String user, String pass, String path)
	{
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		v.put("pass", pass);
		v.put("share", path);
		openDB(c);
		return db.insert(TABLE, null, v);
	}
	
	/**
	 * Writes pass only when the mode changed or a new encrypted value exists. Example: an
	 * encrypted bookmark resaved with an empty field has mode 1, initial 1 and pass null, so the
	 * stored password stays and passwd is old.getPass().
	 */
	private static SMBBookmark updateDB(Context c, SMBBookmark old, String name, String server, int port, String user, String pass, String path)
	{
		ContentValues v = new ContentValues();
		
		v.put("name", name);
		v.put("server", server);
		v.put("port", port);
		v.put("user", user);
		String passwd = old.getPass();
		// Any mode change rewrites pass, including null when switching to ask-for-password.
		if (mode.mode != initialmode.mode)
		{
			passwd = pass;
			v.put("pass", pass);
		}
		else if (mode.mode == AUTH_ENCRYPT_PASS && pass != null)
		{
			passwd = pass;
			v.put("pass", pass);
		}
		v.put("share", path);
		openDB(c);
		
		// Returns null when the update did not touch exactly one row, as when it clashes with another
		// bookmark's (server, user, share). The new object keeps the old password when the column
		// was not rewritten.
		return (db.updateWithOnConflict(TABLE, v, "rowid="+old.getId(), null, SQLiteDatabase.CONFLICT_IGNORE) == 1 ? new SMBBookmark(old.getId(), name, server, user, passwd, path) : null);
	}
	
	/**
	 * Re-encrypts every stored password from the old key to the current one in one transaction; if
	 * any step throws, endTransaction runs without success and all updates roll back.
	 */
	public synchronized static void changePasswords() throws IOException, GlobalSecurity.InvalidPasswordException
	{
		openDB(SolidExplorerApplication.getAppContext());
		// Column 5 of this cursor is pass because rowid is column 0.
		Cursor c = db.rawQuery("select rowid, * from " + TABLE + " where pass not null", null);
		GlobalSecurity gs = GlobalSecurity.getInstance();
		try
		{
			db.beginTransaction();
			if (c.moveToFirst())
			{
				do {
					String old = c.getString(5);
					String pass = gs.decryptOldKey(old);
					String newPass = gs.encrypt(pass, null);
					db.execSQL("update " + TABLE + " set pass=? where rowid=" + c.getInt(0), new Object[] { newPass });
	
				} while(c.moveToNext());
			}
			db.setTransactionSuccessful();
		} finally
		{
			// The cursor and database are closed on both success and failure.
			db.endTransaction();
			c.close();
			closeDB();
		}
	}
	
	/**
	 * Deletes all bookmarks that have passwords.
	 */
	public synchronized static void deleteBookmarksWithPassword()
	{
		openDB(SolidExplorerApplication.getAppContext());
		// The empty string stored for no-password and guest bookmarks is no password, so those
		// rows stay.
		db.execSQL("delete from " + TABLE + " where pass not null and pass != ?", new Object[] { "" });
		closeDB();
	}
	
	/**
	 * Closing is skipped for a handle that is null or already closed.
	 */
	public static void closeDB()
	{
		if (db != null && db.isOpen()) db.close();
	}

	/**
	 * Uses db directly, so it relies on the handle onCreate opened still being open.
	 */
	public void deleteBookmark(int position)
	{
		SMBBookmark b = adapter.getItem(position);
		db.execSQL("delete from " + TABLE + " where rowid="+b.getId());
		adapter.remove(b);
	}

	/**
	 * Deletes each adapter row by its id before clearing the list, so rows not shown in the
	 * adapter stay in the table.
	 */
	@Override public void deleteAll()
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Bookmark b = adapter.getItem(i);
			db.execSQL("delete from " + TABLE + " where rowid="+b.getId());
		}
		adapter.clear();
	}

	@Override public void newBookmark()
	{
		newBookmark(getActivity(), new BookmarkReceiver()
		{
			@Override public void bookmarkCreated(String name, String server, String user, String pass, String path)
			{
				// The port is always stored as 0.
				long id = insertToDB(getActivity(), name, server, 0, user, pass, path);
				if (id > 0)
				{
					SMBBookmark b = new SMBBookmark((int) id, name, server, user, pass, path);		
					adapter.add(b);
				}
				else Dialogs.showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
			}
		});
		
	}
	
	/**
	 * Opens the dialog prefilled with the bookmark at position and replaces that row with the
	 * updated object.
	 */
	private void editBookmark(final int position)
	{
		final SMBBookmark book = adapter.getItem(position);
		newBookmark(getActivity(), new BookmarkReceiver()
		{
			@Override public void bookmarkCreated(String name, String server, String user, String pass, String path)
			{
				SMBBookmark b = updateDB(getActivity(), book, name, server, 0, user, pass, path);
				if (b != null)
				{
					// The active or inactive state is copied from the old object because the
					// replacement is built fresh.
					b.setState(book.getStateCode());
					adapter.replace(b, position);
				}
				else Dialogs.showAlertDialog(getActivity(), R.string.Error, R.string.Bookmark_already_exists);
			}
		}, book);
		
	}

	/**
	 * For each row, closes the first matching session and marks the row inactive; the break right
	 * after removal stops the loop over the list it just changed.
	 */
	@Override public void disconnectAll()
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Bookmark b = adapter.getItem(i);
			for (Explorer e: activeSessions)
			{
				if (e.bookmarkEquals(b))
				{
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
	 * Handles the context menu buttons for the row stored in position; delete asks for
	 * confirmation first.
	 */
	@Override public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.context_menu_edit_bookmark:
			menu.dismiss();
			editBookmark(position);
			break;
		case R.id.context_menu_delete_bookmark:
			menu.dismiss();
			String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_bookmark);
			// The bookmark's name replaces the % placeholder in the confirmation text.
			Dialogs.showConfirmDialog(getActivity(), msg.replace("%", adapter.getItem(position).getName()), 
					R.string.Confirm_delete, new Dialogs.DialogDismissListener()
			{
				@Override public void dialogDismiss(Dialog d, int buttonClicked,
						String input)
				{
					d.dismiss();
					if (buttonClicked == R.id.dialog_positive_button) deleteBookmark(position);

				}
			});
			break;
		case R.id.context_menu_disconnect_bookmark:
			menu.dismiss();
			disconnectBookmark(adapter.getItem(position));
			break;
		}
	}
	
	/**
	 * A 25 ms vibration signals the long press before the context menu opens.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
			createContextMenu(position);
			// Consumed, so no item click follows on release.
			return true;
		}
	};
	
	/**
	 * Only the first matching session is closed and the list refreshed; with no match nothing
	 * changes.
	 */
	private void disconnectBookmark(SMBBookmark b)
	{
		for (Explorer e: activeSessions)
		{
			if (e.bookmarkEquals(b))
			{
				e.close();
				activeSessions.remove(e);
				b.setState(Bookmark.INACTIVE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Records position for onClick and builds a new menu dialog on each long press, titled with
	 * the bookmark name.
	 */
	private void createContextMenu(int position)
	{
		this.position = position;
		menu = new Dialog(getActivity(), R.style.Dialog);
		menu.setContentView(R.layout.network_bookmark_context_menu);
		menu.findViewById(R.id.context_menu_edit_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_delete_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_disconnect_bookmark).setOnClickListener(this);
		((TextView) menu.findViewById(R.id.context_menu_title)).setText(adapter.getItem(position).getName());
		menu.show();
	}
	
	
	/**
	 * Mutable int box, so the static holders can be changed from the anonymous listener and
	 * thread.
	 */
	static class AuthMode
	{
		public AuthMode(int mode) 
		{
			this.mode = mode;
		}

		public int mode;
	}
	
	/** Some settings */
	static Object netbiosRetryTimeout = Config.setProperty("jcifs.netbios.retryTimeout", String.valueOf(200));
}
