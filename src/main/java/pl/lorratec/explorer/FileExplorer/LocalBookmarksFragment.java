/*
 * Shows the locally stored bookmarks in a draggable list backed by a SQLite table, and lets the
 * user open, rename, delete and reorder them. onCreate loads the rows, ordered by their position
 * column, into a BookmarkAdapter, and onCreateView then attaches that adapter to the
 * TouchListView. Tapping a row hands its path back to the calling activity. A long press opens a
 * small dialog whose buttons reach onClick for edit or delete. A drop runs a chain of two
 * animations whose listeners share the from, to and view fields, and only the last step writes the
 * new order to the table and the adapter. The db handle is static and shared with insertToDB and
 * updateDB, so those helpers work without a fragment instance.
 */
package pl.lorratec.explorer.FileExplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkAdapter;
import pl.lorratec.explorer.bookmarks.BookmarkManagerMenuInterface;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.TouchListView;

public class LocalBookmarksFragment extends Fragment implements View.OnClickListener, BookmarkManagerMenuInterface {

	private TouchListView list;
	private BookmarkAdapter<LocalBookmark> adapter;
	/**
	 * Index of the row whose context menu was last opened. onClick and the delete confirmation
	 * read it after the dialog has closed.
	 */
	private int position;
	Dialog menu;
	private Bitmap animBitmap;
	/**
	 * Source and target indices of the last drop, kept here because the animation callbacks that
	 * finish the move carry no indices of their own.
	 */
	private int from;
	private int to;
	/**
	 * Row views at the drag source and the drop target, hidden while the overlay slides and shown
	 * again when the settle animation ends. dragView is null when the source row is scrolled off
	 * screen, since getChildAt returns null outside the laid-out rows.
	 */
	private View dragView;
	private View dropView;
	/**
	 * The floating copy of the dragged row supplied by TouchListView, which the second animation
	 * moves onto the drop row.
	 */
	private View floatingView;
	/**
	 * Temporary overlay holding a snapshot of the rows that must shift. It is added to
	 * listContainer for one drop and removed after it.
	 */
	private ImageView animateView;
	private ViewGroup listContainer;
	/**
	 * One handle shared by all instances and the static helpers. openDB reopens it when it is null
	 * or closed.
	 */
	private static SQLiteDatabase db;

	public static final String TABLE = "local_bookmarks";

	private TouchListView.DragListener onDragListener = new TouchListView.DragListener() {

		@Override
		public void drag(int from, int to) {

		}
	};

	private TouchListView.DropListener onDropListener = new TouchListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// Dropping a row back onto its own slot needs no animation and no database change.
			if (from == to)
				return;

			floatingView = list.getDragView();

			LocalBookmarksFragment.this.from = from;
			LocalBookmarksFragment.this.to = to;
			// Adapter positions are turned into child indices because getChildAt only counts the
			// rows currently laid out, starting at the first visible one.
			int fromViewIndex = from - list.getFirstVisiblePosition();
			int toViewIndex = to - list.getFirstVisiblePosition();
			dropView = list.getChildAt(toViewIndex);
			dragView = list.getChildAt(fromViewIndex);
			int yTranslation = 0;
			int viewTop = 0;
			int viewBottom = 0;
			int width = list.getWidth();

			// The whole list is drawn into one bitmap so the rows between source and target can
			// slide as a single image instead of being animated one by one.
			animBitmap = Bitmap.createBitmap(width, list.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(animBitmap);
			list.draw(c);
			// Example moving down, from 2 to 5: the strip runs from the bottom of row 2 to the
			// bottom of row 5, holds rows 3 to 5, and slides up one row. Moving up, it runs from
			// the top of the target row to the top of the source row and slides down. A missing
			// source view falls back to the list's top or bottom edge.
			if (from < to) {
				yTranslation = -1;
				viewTop = dragView != null ? dragView.getBottom() : 0;
				viewBottom = dropView.getBottom();
			} else if (from > to) {
				yTranslation = 1;
				viewTop = dropView.getTop();
				viewBottom = dragView != null ? dragView.getTop() : list.getHeight();
			}

			// Crop out just what's between the top and bottom of the swapped
			// views
			animBitmap = Bitmap.createBitmap(animBitmap, 0, viewTop, width, viewBottom - viewTop);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.height = viewBottom - viewTop;
			params.width = width;
			params.topMargin = viewTop;
			animateView = new ImageView(getActivity());
			listContainer.addView(animateView, 1, params);
			animateView.setImageBitmap(animBitmap);

			// The slide distance is one row height plus two pixels, so every row is taken to be as
			// tall as the first visible one.
			int viewHeight = list.getChildAt(0).getHeight() + 2;

			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, yTranslation * viewHeight);
			anim.setDuration(300);
			anim.setAnimationListener(moveAnimListener);
			anim.setFillEnabled(true);
			// Fill-after keeps the overlay at its shifted place until it is removed, so the rows
			// do not jump back before the adapter changes.
			anim.setFillAfter(true);
			animateView.startAnimation(anim);
		}
	};

	private Animation.AnimationListener moveAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// The real rows are hidden under the overlay so their shifted copies do not show
			// twice.
			animateView.setVisibility(View.VISIBLE);
			if (dragView != null)
				dragView.setVisibility(View.INVISIBLE);
			dropView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Second stage: over 200 ms the floating dragged row slides from where it was released
			// to the top of the drop row.
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dropView.getTop() - floatingView.getTop());
			anim.setDuration(200);
			anim.setAnimationListener(settleAnimListener);
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			floatingView.startAnimation(anim);
		}
	};

	private Animation.AnimationListener settleAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only here is the move committed. changePositions must run before adapter.move
			// because it reads rows by their old indices.
			if (dragView != null)
				dragView.setVisibility(View.VISIBLE);
			dropView.setVisibility(View.VISIBLE);
			changePositions(from, to);
			adapter.move(from, to);
			// The overlay stays 100 ms past the animation. setImageBitmap(null) runs before
			// recycle so no view still draws the recycled bitmap, and stopDragging then ends the
			// drag.
			animateView.postDelayed(new Runnable() {

				@Override
				public void run() {
					animateView.setImageBitmap(null);
					listContainer.removeView(animateView);
					animateView = null;
					animBitmap.recycle();
					animBitmap = null;

					list.stopDragging();
				}
			}, 100);
		}

	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A short vibration marks the long press. Returning true keeps the same touch from
			// also firing the item click.
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(25);
			createContextMenu(position);

			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB(getActivity());
		ArrayList<LocalBookmark> localBookmarks = new ArrayList<LocalBookmark>();
		// Rows are read only when the count is above zero. Columns are read by index in table
		// order (id, name, path, position), and the position becomes the bookmark's state string.
		Cursor c = db.rawQuery("select count(*) from local_bookmarks", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		if (count > 0) {
			c = db.rawQuery("select * from local_bookmarks order by position asc", null);
			if (c.moveToFirst()) {
				do {
					LocalBookmark book = new LocalBookmark(c.getInt(0), c.getString(1), c.getString(2));
					book.setState(c.getInt(3) + "");
					localBookmarks.add(book);
				} while (c.moveToNext());
			}
			c.close();
		}
		// The adapter is built once per fragment here, not in onCreateView, so a recreated view
		// reuses the same adapter and items.
		adapter = new BookmarkAdapter<LocalBookmark>(getActivity(), R.layout.local_bookmark_item,
				R.id.bookmark_name, localBookmarks);
	}

	private static void openDB(Context c) {
		// Opens the file in the app's private storage and creates the table when it is missing.
		// The path column is UNIQUE, which updateDB relies on.
		if (db == null || !db.isOpen()) {
			db = c.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists local_bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT UNIQUE, position INTEGER)");
		}
	}

	public static void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.local_bookmark_manager, container, false);

		list = (TouchListView) v.findViewById(R.id.bookmark_list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(parent, view, position, id);
			}
		});

		list.setOnItemLongClickListener(longClickListener);

		list.setDragListener(onDragListener);
		list.setDropListener(onDropListener);

		listContainer = (ViewGroup) v.findViewById(R.id.list_container);

		return v;
	}

	@Override
	public void onDestroy() {
		// Closes the shared handle. The static helpers reopen it through openDB on their next
		// call.
		db.close();
		super.onDestroy();
	}

	/**
	 * The path goes back to whatever started this activity: it is put on the activity's own intent
	 * with request 0, and the activity finishes with RESULT_OK.
	 */
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity owner = getActivity();
		Intent i = owner.getIntent();

		LocalBookmark bookmark = adapter.getItem(position);
		i.putExtra("request", 0);
		i.putExtra("path", bookmark.getPath());
		owner.setResult(Activity.RESULT_OK, i);
		owner.finish();
	}

	private void createContextMenu(int position) {
		// Remembered for onClick, since the dialog's buttons are wired to this fragment and do not
		// carry the row.
		LocalBookmarksFragment.this.position = position;

		menu = new Dialog(getActivity(), R.style.Dialog);
		menu.setContentView(R.layout.local_bookmark_context_menu);
		menu.findViewById(R.id.context_menu_edit_bookmark).setOnClickListener(this);
		menu.findViewById(R.id.context_menu_delete_bookmark).setOnClickListener(this);

		((TextView) menu.findViewById(R.id.context_menu_title)).setText((adapter.getItem(position)).getName());

		menu.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.context_menu_edit_bookmark: {
			menu.dismiss();
			editBookmark(position);
			break;
		}
		case R.id.context_menu_delete_bookmark: {
			menu.dismiss();
			String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_bookmark);
			// The confirmation text has a '%' placeholder that is replaced by the bookmark name.
			// The row is deleted only when the positive button was pressed.
			Dialogs.showConfirmDialog(getActivity(), msg.replace("%", adapter.getItem(position).getName()),
					R.string.Confirm_delete, new Dialogs.DialogDismissListener() {

						@Override
						public void dialogDismiss(Dialog d, int buttonClicked, String input) {
							d.dismiss();
							if (buttonClicked == R.id.dialog_positive_button)
								deleteBookmark(position);
						}
					});
			break;
		}
		default:
			break;
		}
	}

	public static long insertToDB(Context c, String name, String path) {

		openDB(c);
		// The new row's position is one more than the largest id, so with ids 1, 2 and 3 it gets
		// position 4. A duplicate path breaks the UNIQUE rule, and insert then returns -1 instead
		// of a row id.
		Cursor cur = db.rawQuery("select max(id) from local_bookmarks", null);
		cur.moveToFirst();
		int position = cur.getInt(0) + 1;

		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("path", path);
		v.put("position", position);

		return db.insert("local_bookmarks", null, v);
	}

	public static LocalBookmark updateDB(Context c, LocalBookmark old, String name, String path) {

		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("path", path);

		openDB(c);
		// With CONFLICT_IGNORE, a rename onto a path already used by another row changes nothing.
		// Only exactly one updated row counts as success; anything else returns null, and the
		// caller shows an error.
		long res = db.updateWithOnConflict(LocalBookmarksFragment.TABLE, v, "id=" + old.getId(), null, SQLiteDatabase.CONFLICT_IGNORE);
		if (res == 1) {
			return new LocalBookmark(old.getId(), name, path);
		}

		return null;
	}

	private void deleteBookmark(int position) {
		LocalBookmark b = adapter.getItem(position);
		// The row is removed by id. The other rows keep their positions, so their relative order
		// is unchanged.
		db.execSQL("delete from local_bookmarks where id=" + b.getId());
		adapter.remove(b);

		if (menu != null)
			menu.dismiss();
	}

	/**
	 * Opens a dialog prefilled with the name, fully selected, and the path. On OK the table is
	 * updated only if either field changed, and the adapter row is replaced only after the update
	 * succeeds.
	 */
	private void editBookmark(final int position) {
		final LocalBookmark b = adapter.getItem(position);
		final String orgName = b.getName();
		final String orgPath = b.getDescription();

		View v = getActivity().getLayoutInflater().inflate(R.layout.local_bookmark_edit_dialog, null);
		final EditText nameInput = (EditText) v.findViewById(R.id.dialog_input);
		final EditText pathInput = (EditText) v.findViewById(R.id.dialog_input_2);

		nameInput.setText(orgName);
		nameInput.setSelection(0, orgName.length());
		pathInput.setText(orgPath);

		Dialogs.showCustomConfirmDialog(getActivity(), R.string.Edit_bookmark, R.string.OK, R.string.Cancel, v,
				new Dialogs.DialogDismissListener() {

					@Override
					public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
						dialog.dismiss();
						if (buttonClicked == R.id.dialog_positive_button) {
							String name = nameInput.getText().toString();
							String path = pathInput.getText().toString();
							if (!name.equals(orgName) || !path.equals(orgPath)) {
								LocalBookmark book = updateDB(getActivity(), b, name, path);
								if (book != null) {
									adapter.replace(book, position);
								} else {
									Dialogs.showAlertDialog(getActivity(), R.string.Error,
											R.string.Couldnt_update_the_database);
								}
							}
						}
					}
				});
	}

	/**
	 * The moved row first takes the target row's position, then every row it passed moves one step
	 * toward the source. Example with positions 10, 11, 12 and 13 at indices 0 to 3, moving 1 to
	 * 3: the moved row gets 13, and rows 2 and 3 drop to 11 and 12, so ordering by position puts
	 * the moved row last.
	 */
	private void changePositions(int from, int to) {
		LocalBookmark moved = adapter.getItem(from);
		db.execSQL("update local_bookmarks set position=(select position from local_bookmarks where id=?) where id=?", new Object[] { adapter.getItem(to).getId(), moved.getId() });
		if (from != to && from >= 0 && to >= 0) {
			if (to > from) {
				for (int i = from + 1; i <= to; i++) {
					Bookmark b = adapter.getItem(i);
					db.execSQL("update local_bookmarks set position=position-1 where id=" + b.getId());
				}
			} else {
				for (int i = from - 1; i >= to; i--) {
					Bookmark b = adapter.getItem(i);
					db.execSQL("update local_bookmarks set position=position+1 where id=" + b.getId());
				}
			}
		}
	}

	@Override
	public void newBookmark() {

	}

	@Override
	public void deleteAll() {

	}

	@Override
	public void disconnectAll() {

	}
}
