/*
 * Searches the tree under one directory for files by name, using two sources: an index database
 * queried through QueryPerformer and a live walk of the file system run by Searcher. Text typed in
 * the input is debounced through a Handler. Each edit cancels the pending runnable and posts a new
 * one, which clears the list and sends the query to QueryPerformer. queryResult turns the index
 * rows into the list and then either passes the same query to Searcher (manual mode) or offers a
 * manual-search link. fileFound adds live hits one at a time, and both callbacks post their view
 * changes to the UI thread. Listed files can be opened, multi-selected, put on the clipboard,
 * deleted, archived or extracted, and progress for these arrives through a ProgressListener
 * registered with the Operation singleton.
 */
package pl.lorratec.explorer.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ClipBoard;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment;
import pl.lorratec.explorer.OpenManager;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SolidExplorer;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.SpaceAnalysis.FileStat;
import pl.lorratec.explorer.comparators.OrderedComparator;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.FileOpProgressDialog;
import pl.lorratec.explorer.gui.MyListView;
import pl.lorratec.explorer.gui.QuickAction;
import pl.lorratec.explorer.gui.SendFileDialog;
import pl.lorratec.explorer.gui.SolidView;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.operations.Summary;
import pl.lorratec.explorer.preferences.IndexingSettings;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.Utils;

public class SearchActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, QueryPerformer.ResultListener, Searcher.SearchListener {

	/**
	 * Queries shorter than this are never run. The text watcher, the match-any toggle and the
	 * manual-search link all check against it.
	 */
	public static final int MIN_QUERY_LENGTH = 2;
	
	/**
	 * Debounce delay in milliseconds passed to postDelayed, so a query runs only after typing
	 * pauses this long.
	 */
	private static final int QUERY_DELAY = 400;

	private TextView dirText;
	private EditText input;
	private ProgressBar prog;
	private View matchInfo;
	private TextView matchCount;
	private MyListView resultsList;
	/**
	 * Null whenever clearList has run. queryResult rebuilds it from index rows and fileFound
	 * creates an empty one lazily. The context menu and selection code call getItem on it without
	 * a null check.
	 */
	private ResultAdapter<CBFile> adapter;
	private TextView manualSearch;

	/**
	 * Replaced as a whole by queryResult on the UI thread and emptied by clearList.
	 */
	private ArrayList<CBFile> results;

	private View selectionBar;

	private QuickAction options;
	private QuickAction organizePopup;

	private Handler mHandler;

	/**
	 * Last runnable posted to mHandler, kept so beforeTextChanged can cancel it before the next
	 * edit schedules another.
	 */
	private Runnable listUpdater;

	private SharedPreferences preferences;

	/**
	 * Readable index database opened in onCreate, shared with QueryPerformer and
	 * dataBaseNeedsUpdate, and closed in onDestroy after the query thread is interrupted.
	 */
	private SQLiteDatabase db;

	private QueryPerformer qp;

	private Searcher searcher;

	/**
	 * Root of the search, taken from the "dir" intent extra or defaulting to external storage.
	 * dataBaseNeedsUpdate may replace it.
	 */
	private CBFile searchDir;

	/**
	 * When true, every index result also starts a file-system search for the same query. It is set
	 * when the index is stale at start or when the manual-search link is tapped, and searchFinish
	 * clears it.
	 */
	private boolean useManualSearch;

	/**
	 * Whether queryResult shows the manual-search link. It starts as the inverse of
	 * useManualSearch, and only tapping the link sets it to false afterwards.
	 */
	private boolean offerManualSearch;

	/**
	 * Handles context-menu choices. The position is the long-pressed row, but several actions act
	 * on the checked items instead when a selection exists.
	 */
	private ContextMenu.MenuItemClickListener mMenuItemClickListener = new ContextMenu.MenuItemClickListener() {

		@Override
		public void menuItemClick(View v, int id, int position) {
			switch (id) {
			case R.id.context_menu_open:
				OpenManager om = new OpenManager(SearchActivity.this);
				om.openWithPrompt(adapter.getItem(position));
				break;

			case R.id.context_menu_send:
				SendFileDialog sfd = new SendFileDialog(SearchActivity.this,
						R.style.Dialog);
				sfd.show(adapter.getItem(position));
				break;

			case R.id.context_menu_bookmark:
				CBFile f = adapter.getItem(position);
				// A result of -1 is reported to the user as a bookmark that already exists. The
				// bookmark database is closed right after the single insert.
				long pos = LocalBookmarksFragment.insertToDB(
						SearchActivity.this, f.getName(), f.getAbsolutePath());
				LocalBookmarksFragment.closeDB();
				if (pos == -1) {
					Dialogs.showAlertDialog(SearchActivity.this,
							R.string.Error, R.string.Bookmark_already_exists);
				} else {
					Toast.makeText(SearchActivity.this,
							f.getName() + " added to bookmarks.",
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.context_menu_cut:
				// With no selection this puts only the pressed row on the clipboard. With a
				// selection it puts all checked rows there and clears the selection.
				selectionToClipboard(position);
				ClipBoard.getInstance().setAction(ClipBoard.CUT);
				Toast.makeText(SearchActivity.this, "Wyciete",
						Toast.LENGTH_SHORT).show();
				break;

			case R.id.context_menu_copy:
				selectionToClipboard(position);
				ClipBoard.getInstance().setAction(ClipBoard.COPY);
				Toast.makeText(SearchActivity.this, "Skopiowano",
						Toast.LENGTH_SHORT).show();
				break;

			case R.id.context_menu_delete:
				// Built with zeros and nulls and used here only for its delete method.
				final FileExplorer fe = new FileExplorer(0, 0, null, null);
				// Once anything is checked, delete acts on all checked items and ignores the
				// pressed row.
				if (resultsList.hasSelectedItems()) {
					int[] ids = resultsList.getCheckedIds();
					// The items are resolved before the dialog opens, so the confirmation deletes
					// what was checked when the menu was used.
					final CBFile[] data = new CBFile[ids.length];
					for (int i = 0; i < ids.length; ++i) {
						data[i] = adapter.getItem(ids[i]);
					}

					String msg = getResources().getString(
							R.string.Are_you_sure_you_want_to_delete_items);
					// The "%" in the resource text becomes the item count, so with three checked
					// items it reads as three.
					Dialogs.showConfirmDialog(SearchActivity.this,
							msg.replace("%", String.valueOf(ids.length)),
							R.string.Confirm_delete,
							new Dialogs.DialogDismissListener() {

								@Override
								public void dialogDismiss(Dialog d,
										int buttonClicked, String input) {
									d.dismiss();
									if (buttonClicked == R.id.dialog_positive_button) {
										fe.delete(data);
										resultsList.deselectAll();
									}
								}
							});

				} else {
					final CBFile file = adapter.getItem(position);
					String msg = getResources().getString(
							R.string.Are_you_sure_you_want_to_delete);
					Dialogs.showConfirmDialog(SearchActivity.this,
							msg.replace("%", file.getName()),
							R.string.Confirm_delete,
							new Dialogs.DialogDismissListener() {

								@Override
								public void dialogDismiss(Dialog d,
										int buttonClicked, String input) {
									d.dismiss();
									if (buttonClicked == R.id.dialog_positive_button) {
										fe.delete(file);
									}
								}
							});
				}
				break;

			case R.id.context_menu_extract:
				// Extracts straight into the search root, not into the folder holding the archive.
				SolidExplorer.extractArchive(SearchActivity.this,
						adapter.getItem(position),
						searchDir.getAbsolutePath());
				break;

			case R.id.context_menu_extract_to:
				f = adapter.getItem(position);
				// The target folder is the name cut at its last dot under the search root. For
				// example, "photos.tar.gz" under /sdcard gives /sdcard/photos.tar.
				String dir = searchDir.getAbsolutePath()
						+ "/"
						+ f.getName().substring(0,
								f.getName().lastIndexOf("."));
				SolidExplorer.extractArchive(SearchActivity.this, f, dir);
				break;

			case R.id.context_menu_archive:
				archiveFiles(position);
				break;

			case R.id.context_menu_props:
				CBFile[] data;
				// Properties cover all checked items, or just the pressed row when nothing is
				// checked.
				if (resultsList.hasSelectedItems()) {
					int[] positions = resultsList.getCheckedIds();
					data = new CBFile[positions.length];
					for (int i = 0; i < positions.length; ++i) {
						data[i] = adapter.getItem(positions[i]);
					}
				} else {
					data = new CBFile[] { adapter.getItem(position) };
				}
				Intent in = new Intent(SearchActivity.this, FileStat.class);
				// FileStat receives its items through a static setter called before the activity
				// starts, not through the intent.
				FileStat.setSource(data);
				startActivity(in);
				break;
			}
		}
	};

	/**
	 * Maps each radio button to sort mode 0 to 3 and saves it under search_sort_mode.
	 * createSortActionItem uses the saved mode as the child index to pre-check, so the order of
	 * the buttons in the layout has to match these numbers.
	 */
	private RadioGroup.OnCheckedChangeListener mSortModeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.file_name_sort:
				resultsList.setSortMode(0);
				preferences.edit()
						.putInt("search_sort_mode", 0)
						.commit();
				break;

			case R.id.file_size_sort:
				resultsList.setSortMode(1);
				preferences.edit()
						.putInt("search_sort_mode", 1)
						.commit();
				break;

			case R.id.file_date_sort:
				resultsList.setSortMode(2);
				preferences.edit()
						.putInt("search_sort_mode", 2)
						.commit();
				break;

			case R.id.file_type_sort:
				resultsList.setSortMode(3);
				preferences.edit()
						.putInt("search_sort_mode", 3)
						.commit();
				break;
			}
		}
	};

	/**
	 * Saves the order under search_sort_order. createSortActionItem uses the stored value directly
	 * as a radio child index, so the order constants must match the button positions.
	 */
	private RadioGroup.OnCheckedChangeListener mSortOrderListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.ascending_sort:
				resultsList.setSortOrder(OrderedComparator.ASCENDING);
				preferences
						.edit()
						.putInt("search_sort_order",
								OrderedComparator.ASCENDING).commit();
				break;

			case R.id.descending_sort:
				resultsList.setSortOrder(OrderedComparator.DESCENDING);
				preferences
						.edit()
						.putInt("search_sort_order",
								OrderedComparator.DESCENDING).commit();
				break;
			}
		}
	};

	/**
	 * Slides the selection bar in on any check and out once the last item is unchecked, keeping
	 * the count label current in both cases.
	 */
	private SolidView.OnCheckListener mOnCheckListener = new SolidView.OnCheckListener() {

		@Override
		public void selected(int position) {
			enterMultiSelect();
			((TextView) selectionBar.findViewById(R.id.selection_count))
					.setText(String.valueOf(resultsList.checkedItemCount()));
		}

		@Override
		public void deselected(int position) {
			if (!resultsList.hasSelectedItems()) {
				exitMultiSelect();
			}
			((TextView) selectionBar.findViewById(R.id.selection_count))
					.setText(String.valueOf(resultsList.checkedItemCount()));
		}
	};

	/**
	 * Passes the match-any flag to both QueryPerformer and Searcher, then reruns the current text
	 * after the usual delay so the list reflects the new mode.
	 */
	private CompoundButton.OnCheckedChangeListener queryTypeToggle = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

			switch (buttonView.getId()) {
			case R.id.match_any:
				qp.matchAnyOccurence(checked);
				searcher.matchAnyOccurence(checked);
				break;
			}

			if (input.getText().length() >= MIN_QUERY_LENGTH) {
				listUpdater = new Runnable() {

					@Override
					public void run() {
						clearList();
						qp.updateQuery(input.getText().toString());
					}
				};
				mHandler.postDelayed(listUpdater, QUERY_DELAY);
				prog.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Pauses thumbnail loading during a fling and resumes it at idle. A touch scroll changes
	 * neither state.
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_FLING) {
				ThumbnailManager.getInstance().pause();
			}

			if (scrollState == SCROLL_STATE_IDLE) {
				ThumbnailManager.getInstance().resume();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Receives file-operation events from the Operation singleton. Each callback that touches
	 * views does so through runOnUiThread.
	 */
	private ProgressListener progressListener = new ProgressListener() {

		@Override
		public void adapterRemove(final CBItem object) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adapter != null && object instanceof CBFile) {
						adapter.remove((CBFile) object);
					}
				}
			});
		}

		@Override
		public void adapterAdd(CBItem object) {
		}

		@Override
		public void currentObject(final CBItem object) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// infoDialog exists only after operationPrepare has run, so this relies on
					// prepare arriving first.
					infoDialog.setCurrent(object.getName());
				}
			});
		}

		@Override
		public void operationProgress(final long total, final long soFar) {
			// Float division gives the percentage: soFar 250 of total 1000 yields 25. With a total
			// of 0 the result is NaN or infinity, which the int cast turns into 0 or
			// Integer.MAX_VALUE.
			final int progress = (int) (soFar * 100.f / total);
			final String s = soFar + " / " + total;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					infoDialog.operationProgress(progress, s);
				}
			});
		}

		@Override
		public void operationProgress(final long speed, final int eta,
				final int percentage) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		@Override
		public void operationStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The description, source and destination come from the singleton's current
					// summary, not from a parameter.
					Summary s = Operation.getInstance().getSummary();
					infoDialog.setTitle(s.description);
					infoDialog.setOperationDescription(s.description);
					infoDialog.setSource(s.source);
					infoDialog.setDest(s.dest);
					infoDialog.hideViews();
				}
			});
		}

		@Override
		public void operationPrepare() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A fresh dialog is created for each operation and stored for the later
					// progress, started, complete and error callbacks.
					infoDialog = new FileOpProgressDialog(SearchActivity.this);
					infoDialog.setOnHideListener(hideListener);
					infoDialog.show();
				}
			});
		}

		@Override
		public void operationComplete(final Summary summary) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Dismisses the dialog and detaches the hide listener once the operation ends.
					infoDialog.dismiss();
					infoDialog.setOnHideListener(null);
					Toast.makeText(SearchActivity.this, "Operation complete",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void fileExists(CBItem src, CBItem old, String message,
				ResultReceiver receiver) {
		}

		// Null until the first operationPrepare. It is reassigned for each operation.
		private FileOpProgressDialog infoDialog;

		private FileOpProgressDialog.OnHideListener hideListener = new FileOpProgressDialog.OnHideListener() {
			@Override
			public void hidden(FileOpProgressDialog d) {
			}
		};

		@Override
		public void operationError(final Summary summary) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Dialogs.showAlertDialog(SearchActivity.this,
							R.string.Error, summary.error);
				}
			});
		}
	};

	/**
	 * Debounces typing: beforeTextChanged cancels the pending runnable and onTextChanged posts a
	 * replacement, so only the last edit within QUERY_DELAY takes effect.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(final CharSequence s, int start, int before,
				int count) {
			// Two or more characters schedule a fresh query. Fewer only schedule a list clear.
			if (s.length() >= MIN_QUERY_LENGTH) {
				listUpdater = new Runnable() {

					@Override
					public void run() {
						clearList();
						qp.updateQuery(s.toString());
					}
				};
				prog.setVisibility(View.VISIBLE);
			} else {
				listUpdater = new Runnable() {

					@Override
					public void run() {
						clearList();
					}
				};
				prog.setVisibility(View.GONE);
			}
			// Both branches post, so a shortened query also replaces the pending search with a
			// plain clear.
			mHandler.postDelayed(listUpdater, QUERY_DELAY);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// For example, typing "ab" and then "abc" within 400 ms cancels the "ab" query, and
			// only "abc" reaches QueryPerformer.
			if (listUpdater != null) {
				mHandler.removeCallbacks(listUpdater);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		preferences = SolidExplorerApplication.getPreferences();

		Intent intent = getIntent();
		String dir = intent.getStringExtra("dir");
		// With no "dir" extra the search starts at the root of external storage.
		if (dir == null) {
			searchDir = new CBFile(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
		} else {
			searchDir = new CBFile(dir);
		}

		// Must run before dataBaseNeedsUpdate, which queries db, and before QueryPerformer is
		// given db.
		openDB();

		// A stale index starts the activity in manual mode. This call may also replace searchDir,
		// which is why dirText and both workers are set up after it.
		useManualSearch = dataBaseNeedsUpdate();

		findViewById(R.id.search_activity_opt_button)
				.setOnClickListener(this);

		resultsList = (MyListView) findViewById(R.id.search_activity_result_list);
		resultsList.setOnItemClickListener(this);
		resultsList.setOnScrollListener(mOnScrollListener);
		resultsList.setOnCheckListener(mOnCheckListener);
		resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				createContextMenu(position);
				return true;
			}
		});

		// Restores the sort mode and order saved by the radio listeners, defaulting to 0 for both.
		resultsList.setSortMode(preferences.getInt("search_sort_mode",
				0));
		resultsList.setSortOrder(preferences.getInt("search_sort_order",
				0));

		input = (EditText) findViewById(R.id.search_activity_input);
		input.addTextChangedListener(mTextWatcher);

		prog = (ProgressBar) findViewById(R.id.search_progress_circle);
		matchInfo = findViewById(R.id.matches_info);
		matchCount = (TextView) findViewById(R.id.matches_count);
		manualSearch = (TextView) findViewById(R.id.manual_search);
		manualSearch.setOnClickListener(this);
		underline(manualSearch);

		dirText = (TextView) findViewById(R.id.search_directory_text);
		dirText.setText(searchDir.getAbsolutePath());

		selectionBar = findViewById(R.id.selection_container);
		selectionBar.findViewById(R.id.selection_select_all)
				.setOnClickListener(this);
		selectionBar.findViewById(R.id.selection_organize).setOnClickListener(
				this);
		selectionBar.findViewById(R.id.selection_deselect).setOnClickListener(
				this);
		selectionBar.findViewById(R.id.selection_select_inverse)
				.setOnClickListener(this);

		// QueryPerformer gets the shared database and the root, and is started here and
		// interrupted in onDestroy.
		qp = new QueryPerformer(searchDir, db, this);
		qp.start();

		// Searcher walks the file system from the same root. onDestroy ends it with finish().
		searcher = new Searcher(searchDir.getAbsolutePath(), this);
		searcher.start();

		// The watcher added above needs mHandler and prog, and the setText below fires it, so both
		// must exist before the intent is handled.
		mHandler = new Handler();

		results = new ArrayList<CBFile>();

		// The link is offered only when manual search is not already on.
		offerManualSearch = !useManualSearch;

		Operation.getInstance().addProgressListener(progressListener);

		// A search intent sets the text, which fires the watcher and schedules the query just as
		// typing would.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			input.setText(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// A view intent carries an index row id as its last path segment. A non-numeric
			// segment makes parseInt throw NumberFormatException.
			int rowid = Integer.parseInt(intent.getData().getLastPathSegment());
			Cursor c = qp.getRow(rowid);
			if (c.moveToFirst()) {
				// column 1 holds the directory, column 0 the file name
				CBFile f = new CBFile(c.getString(1)
						+ c.getString(0));
				openFile(f);
			}
			c.close();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so onResume reads its "dir" extra rather than the one from launch.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The root is recomputed on every resume from the current intent, with the same
		// external-storage default used in onCreate.
		String dir = getIntent().getStringExtra("dir");
		if (dir == null) {
			searchDir = new CBFile(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
		} else {
			searchDir = new CBFile(dir);
		}
		// Both workers must get the new root, or index and live results would come from different
		// trees.
		qp.setRoot(searchDir);
		searcher.setRoot(searchDir);
	}

	private void underline(TextView tv) {
		CharSequence text = tv.getText();
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		tv.setText(content);
	}

	private void openDB() {
		// Opens a new helper only when there is no database yet or it has been closed, so repeated
		// calls are harmless.
		if (db == null || !db.isOpen()) {
			Provider.OpenHelper oh = new Provider.OpenHelper(this);
			db = oh.getReadableDatabase();
		}
	}

	private void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed first so no operation callback reaches this activity after it is
		// destroyed. The database closes last, after both workers are stopped.
		Operation.getInstance().removeProgressListener(progressListener);
		clearList();
		qp.interrupt();
		searcher.finish();
		closeDB();
	}

	public void createContextMenu(int position) {
		final ContextMenu menu = new ContextMenu(this, R.style.Dialog);
		menu.setMenuItemClickListener(mMenuItemClickListener);
		// Passes -1 when anything is checked so the menu is built for several items, though it is
		// still shown for the pressed position.
		prepareContextMenu(menu, resultsList.hasSelectedItems() ? -1 : position);
		menu.show(position);
	}

	private void prepareContextMenu(ContextMenu menu, int pos) {
		// Rename is disabled and the encryption row hidden for every search result, single or
		// multiple.
		menu.toggleItem(R.id.context_menu_rename, false);
		menu.hideRow(R.id.context_menu_encryption_row);
		if (pos < 0) {
			menu.setTitle("Multiple items");
			menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
			menu.hideRow(R.id.context_menu_extract_row);
			menu.toggleItem(R.id.context_menu_open, false);
		} else {
			CBFile f = adapter.getItem(pos);
			menu.setTitle(f.getName());
			if (f.isDirectory()) {
				menu.hideRow(R.id.context_menu_open_send_row);
				menu.hideRow(R.id.context_menu_extract_row);
				menu.toggleItem(R.id.context_menu_open_in_op, false);
			} else {
				menu.hideRow(R.id.context_menu_open_bg_bookmark_row);
				if (!f.isArchive()) {
					menu.hideRow(R.id.context_menu_extract_row);
				} else {
					TextView tv = (TextView) menu
							.findViewById(R.id.context_menu_extract_to);
					// Adds the target folder to the label. For example, "photos.zip" appends "
					// photos/".
					tv.setText(tv.getText()
							+ " "
							+ f.getName().substring(0,
									f.getName().lastIndexOf(".")) + "/");
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selection_select_all:
			resultsList.selectAll();
			break;

		case R.id.selection_select_inverse:
			resultsList.selectInverse();
			break;

		case R.id.selection_deselect:
			resultsList.deselectAll();
			break;

		// The sort popup is laid out within the list's visible area and anchored to the button's
		// rectangle on screen.
		case R.id.sort:
			Rect r = new Rect();
			resultsList.getGlobalVisibleRect(r);

			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(),
					loc[1] + v.getHeight());
			new QuickAction(prog, createSortActionItem()).show(r, anchorRect,
					false);
			break;

		case R.id.settings:
			Intent in = new Intent(this, IndexingSettings.class);
			startActivity(in);
			break;

		case R.id.cut:
			selectionToClipboard(-1);
			ClipBoard.getInstance().setAction(ClipBoard.CUT);
			Toast.makeText(this, "Wyciete", Toast.LENGTH_SHORT).show();
			break;

		case R.id.copy:
			selectionToClipboard(-1);
			ClipBoard.getInstance().setAction(ClipBoard.COPY);
			Toast.makeText(this, "Skopiowano", Toast.LENGTH_SHORT).show();
			break;

		// From the organize menu, delete does nothing unless items are checked.
		case R.id.delete:
			final FileExplorer fe = new FileExplorer(0, 0, null, null);
			if (resultsList.hasSelectedItems()) {
				int[] ids = resultsList.getCheckedIds();
				final CBFile[] data = new CBFile[ids.length];
				for (int i = 0; i < ids.length; ++i) {
					data[i] = adapter.getItem(ids[i]);
				}

				String msg = getResources().getString(
						R.string.Are_you_sure_you_want_to_delete_items);
				Dialogs.showConfirmDialog(this,
						msg.replace("%", String.valueOf(ids.length)),
						R.string.Confirm_delete,
						new Dialogs.DialogDismissListener() {

							@Override
							public void dialogDismiss(Dialog d,
									int buttonClicked, String input) {
								d.dismiss();
								if (buttonClicked == R.id.dialog_positive_button) {
									fe.delete(data);
									resultsList.deselectAll();
								}
							}
						});

			}
			break;

		case R.id.properties:
			if (resultsList.hasSelectedItems()) {
				Intent in2 = new Intent(this, FileStat.class);
				int[] positions = resultsList.getCheckedIds();
				CBFile[] data = new CBFile[positions.length];
				for (int i = 0; i < positions.length; ++i) {
					data[i] = adapter.getItem(positions[i]);
				}

				FileStat.setSource(data);
				startActivity(in2);
			}
			break;

		case R.id.search_activity_opt_button:
			// The options popup is built once and reused, so its checkbox keeps its state between
			// openings.
			if (options == null) {
				options = new QuickAction(v, getOptions());
			}
			r = new Rect();
			resultsList.getGlobalVisibleRect(r);
			options.show(r, false);
			break;

		case R.id.selection_organize:
			r = new Rect();
			resultsList.getGlobalVisibleRect(r);
			// The organize popup is rebuilt on every tap.
			organizePopup = new QuickAction(v, createOrganizeMenu());
			organizePopup.show(r, false);
			break;

		// Turns on file-system search now and for following queries until searchFinish clears it,
		// and hides the link for good.
		case R.id.manual_search:
			dismissManualSearch();
			useManualSearch = true;
			offerManualSearch = false;
			String text = input.getText().toString();
			if (text.length() >= MIN_QUERY_LENGTH) {
				searcher.updateQuery(text);
				prog.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CBFile file = adapter.getItem(position);
		openFile(file);
	}

	private void openFile(CBFile file) {
		// For a directory, a browse broadcast carries the path, then REORDER_TO_FRONT brings an
		// existing main activity forward instead of stacking a new one.
		if (file.isDirectory()) {
			Intent in = new Intent("pl.lorratec.explorer.SolidExplorer.action.BROWSE_TO");
			in.putExtra("dir", file.getAbsolutePath());
			sendBroadcast(in);

			Intent act = new Intent(this, SolidExplorer.class);
			act.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(act);
		} else {
			OpenManager om = new OpenManager(this);
			om.open(file);
		}
	}

	/**
	 * The archive is named after the search root when items are checked, or after the single file
	 * without its extension.
	 */
	private void archiveFiles(int id) {
		String name;
		CBFile[] files;
		if (resultsList.hasSelectedItems()) {
			name = searchDir.getName();
			int[] ids = resultsList.getCheckedIds();
			files = new CBFile[ids.length];
			for (int i = 0; i < ids.length; ++i) {
				files[i] = adapter.getItem(ids[i]);
			}
		} else {
			CBItem f = adapter.getItem(id);
			String ext = Utils.getExtension(f);
			if (ext != null && ext.length() > 0) {
				// replace removes every occurrence of the extension text in the name, not only the
				// trailing one.
				name = f.getName().replace(ext, "");
			} else {
				name = f.getName();
			}
			files = new CBFile[] { adapter.getItem(id) };
		}

		SolidExplorer.archiveFiles(this, files, searchDir.getAbsolutePath(),
				name);
	}

	//position < 0 - selection mode
	private void selectionToClipboard(int position) {
		ClipBoard cb = ClipBoard.getInstance();
		CBItem[] data;

		// A valid position counts only when nothing is checked. Otherwise the checked items are
		// used and the selection is cleared after copying.
		if (position >= 0 && !resultsList.hasSelectedItems()) {
			data = new CBItem[] { adapter.getItem(position) };
		} else {

			int[] positions = resultsList.getCheckedIds();
			data = new CBItem[positions.length];
			for (int i = 0; i < positions.length; ++i) {
				data[i] = adapter.getItem(positions[i]);
			}
			resultsList.deselectAll();
		}
		cb.setData(data);
	}

	private View createSortActionItem() {
		ScrollView container = (ScrollView) getLayoutInflater().inflate(
				R.layout.sort_dialog, null);
		RadioGroup sortType = (RadioGroup) container
				.findViewById(R.id.sort_type);
		((RadioButton) sortType.getChildAt(resultsList.getSortMode()))
				.setChecked(true);
		sortType.setOnCheckedChangeListener(mSortModeListener);

		RadioGroup sortOrder = (RadioGroup) container
				.findViewById(R.id.sort_order);
		((RadioButton) sortOrder.getChildAt(resultsList.getSortOrder()))
				.setChecked(true);
		sortOrder.setOnCheckedChangeListener(mSortOrderListener);

		return container;
	}

	private View createOrganizeMenu() {
		View v = getLayoutInflater().inflate(R.layout.organize_popup, null);
		// The indexes match the hidden entries below: index 3 is paste and index 5 is select, and
		// both are hidden in this popup.
		int[] ids = new int[] { R.id.cut, R.id.copy, R.id.delete, R.id.paste,
				R.id.properties, R.id.select };

		for (int i = 0; i < ids.length; ++i) {
			View vv = v.findViewById(ids[i]);
			vv.setOnClickListener(this);
			if (i == 3 || i == 5) {
				vv.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Builds the options popup content: a match-any checkbox wired to queryTypeToggle, plus the
	 * sort and settings entries handled by onClick.
	 */
	private View getOptions() {
		View v = getLayoutInflater().inflate(R.layout.search_activity_opt_list,
				null);
		((CheckBox) v.findViewById(R.id.match_any))
				.setOnCheckedChangeListener(queryTypeToggle);
		v.findViewById(R.id.sort).setOnClickListener(this);
		v.findViewById(R.id.settings).setOnClickListener(this);
		return v;
	}

	private void offerManualSearch() {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.appear);
		manualSearch.startAnimation(a);
		// Starting the animation before the visibility change lets the link fade in.
		manualSearch.setVisibility(View.VISIBLE);
	}

	private void dismissManualSearch() {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.disappear);
		manualSearch.startAnimation(a);
		// INVISIBLE keeps the link's space in the layout, so the views around it do not shift.
		manualSearch.setVisibility(View.INVISIBLE);
	}

	private void clearList() {
		// The adapter is detached from the list before it is cleared, and set to null so the next
		// fileFound or queryResult builds a fresh one. Multi-select is left even when there was no
		// adapter.
		if (adapter != null) {
			resultsList.setAdapter(null);
			adapter.clear();
			adapter = null;
			results.clear();
			matchInfo.setVisibility(View.INVISIBLE);
			prog.setVisibility(View.GONE);
		}
		exitMultiSelect();
	}

	public void enterMultiSelect() {
		// Checking visibility first means the slide animation plays only on a real change between
		// shown and hidden.
		if (selectionBar.getVisibility() != View.VISIBLE) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_up);
			selectionBar.startAnimation(a);
			selectionBar.setVisibility(View.VISIBLE);
		}
	}

	public void exitMultiSelect() {
		if (selectionBar.getVisibility() == View.VISIBLE) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			selectionBar.startAnimation(a);
			selectionBar.setVisibility(View.GONE);
		}
	}

	/**
	 * A path that no known storage device holds falls back to external storage and rewrites
	 * searchDir. The index counts as stale when this device has no indexes_version row (a path on no
	 * device never has one) or when the stored used-space value differs from the current one.
	 */
	private boolean dataBaseNeedsUpdate() {
		String path = searchDir.getAbsolutePath();
		StorageInfoManager sim = StorageInfoManager.getInstance();
		DeviceInfo d = sim.getStorageDeviceForPath(path);
		if (d == null) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			searchDir = new CBFile(path);
			d = sim.getStorageDeviceForPath(path);
		}
		// Used space is read for the path, which may be the fallback root.
		long space = StorageInfoManager.getStorageDeviceUsedSpace(path);

		Cursor c = db
				.rawQuery(
						"select space from indexes_version where id=?",
						new String[] { d == null ? path : d.getPath() });
		if (!c.moveToFirst()) {
			c.close();
			return true;
		}

		long l = c.getLong(0);
		// Any difference in used space since indexing counts as stale, whether space grew or
		// shrank.
		return space != l;
	}

	@Override
	public void queryResult(Cursor c, final String query) {
		// The list is built on the caller's thread. Rows whose file no longer exists are dropped,
		// so ten rows with two files deleted show a count of 8. An empty cursor leaves the list as
		// it is.
		if (c.moveToFirst()) {
			final ArrayList<CBFile> found = new ArrayList<CBFile>();
			do {
				CBFile file = new CBFile(c.getString(1)
						+ "/" + c.getString(0));
				if (file.exists()) {
					found.add(file);
				}
			} while (c.moveToNext());

			// The list is built on the calling thread and handed over with all view changes on the
			// UI thread, which alone touches results.
			input.post(new Runnable() {
				@Override
				public void run() {
					results = found;
					dirText.setText(searchDir.getAbsolutePath());
					adapter = new ResultAdapter<CBFile>(SearchActivity.this,
							results);
					resultsList.setAdapter(adapter);
					matchInfo.setVisibility(View.VISIBLE);
					matchCount.setText(String.valueOf(results.size()));
					// In manual mode the spinner stays up until searchFinish, since live results
					// are still coming.
					if (!useManualSearch) {
						prog.setVisibility(View.GONE);
					}
				}
			});
		}
		c.close();

		// Manual mode forwards the same query to the file-system search. Otherwise the link is
		// shown while it is still on offer.
		if (useManualSearch) {
			searcher.updateQuery(query);
		} else if (offerManualSearch) {
			input.post(new Runnable() {
				@Override
				public void run() {
					offerManualSearch();
				}
			});
		}
	}

	@Override
	public void fileFound(final CBFile f) {

		// Creates an empty adapter on the first live hit. The contains check skips files the index
		// already listed.
		input.post(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					adapter = new ResultAdapter<CBFile>(SearchActivity.this);
					resultsList.setAdapter(adapter);
					matchInfo.setVisibility(View.VISIBLE);
				}

				if (!adapter.contains(f)) {
					adapter.add(f);
					matchCount.setText(String.valueOf(adapter.getCount()));
				}
			}
		});
	}

	@Override
	public void searchStart() {
	}

	@Override
	public void searchFinish() {
		input.post(new Runnable() {
			@Override
			public void run() {
				// Turning manual mode off means later queries use only the index. Because
				// offerManualSearch is false by then, the link is not offered again.
				prog.setVisibility(View.GONE);
				useManualSearch = false;
			}
		});
	}
}
