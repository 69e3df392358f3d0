/*
 * Main two-panel browser activity. It shows two explorer sessions, local files, archives, FTP,
 * SFTP, SMB or cloud accounts, in a HorizontalPager with one list per panel, and sends taps, long
 * presses, drags, menus and key presses to whichever panel currentView marks as active. Explorers
 * report back through browseListener and connectionListener, and those callbacks wrap their view
 * work in runOnUiThread to swap adapters, rebuild the path bar and fade lists in or out. Hidden
 * sessions live on explorerStack, which is shared with the application object, and
 * replaceExplorer, swapExplorersWithStack and popExplorerFromStack move sessions between that
 * stack and the panels. File operations run through the Operation singleton, whose
 * progressListener drives a progress dialog until the user hides it or the activity pauses.
 */
package pl.lorratec.explorer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import pl.lorratec.explorer.BoxExplorer.BoxExplorer;
import pl.lorratec.explorer.DropboxExplorer.DropboxExplorer;
import pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment;
import pl.lorratec.explorer.FTPExplorer.FTPExplorer;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.FileExplorer.LocalBookmark;
import pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment;
import pl.lorratec.explorer.RARExplorer.RARExplorer;
import pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment;
import pl.lorratec.explorer.SFTPExplorer.SFTPExplorer;
import pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment;
import pl.lorratec.explorer.SMBExplorer.SMBExplorer;
import pl.lorratec.explorer.SpaceAnalysis.FileStat;
import pl.lorratec.explorer.TARExplorer.TARExplorer;
import pl.lorratec.explorer.ZIPExplorer.ZipExplorer;
import pl.lorratec.explorer.archives.Archive;
import pl.lorratec.explorer.archives.Archiver;
import pl.lorratec.explorer.bookmarks.Bookmark;
import pl.lorratec.explorer.bookmarks.BookmarkAdapter;
import pl.lorratec.explorer.bookmarks.BookmarkManager;
import pl.lorratec.explorer.cloud.CloudBookmark;
import pl.lorratec.explorer.cloud.CloudBookmarkCreator;
import pl.lorratec.explorer.cloud.CloudBookmarksFragment;
import pl.lorratec.explorer.comparators.OrderedComparator;
import pl.lorratec.explorer.gui.ArchiveDialog;
import pl.lorratec.explorer.gui.ContextMenu;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.FileExistsDialog;
import pl.lorratec.explorer.gui.FileOpProgressDialog;
import pl.lorratec.explorer.gui.HorizontalPager;
import pl.lorratec.explorer.gui.MyGridView;
import pl.lorratec.explorer.gui.MyImageView;
import pl.lorratec.explorer.gui.MyListView;
import pl.lorratec.explorer.gui.QuickAction;
import pl.lorratec.explorer.gui.SendFileDialog;
import pl.lorratec.explorer.gui.SolidView;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.operations.OperationsActivity;
import pl.lorratec.explorer.operations.ProgressListener;
import pl.lorratec.explorer.operations.Summary;
import pl.lorratec.explorer.preferences.Settings;
import pl.lorratec.explorer.search.SearchActivity;
import pl.lorratec.explorer.search.indexing.IndexingService;
import pl.lorratec.explorer.storageinfo.DeviceInfo;
import pl.lorratec.explorer.storageinfo.StorageInfoManager;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.SntpClient;
import pl.lorratec.explorer.util.Utils;

public class SolidExplorer extends FragmentActivity implements View.OnClickListener, ContextMenu.MenuItemClickListener
{
	/**
	 * Values for dragMode. onDrag(ImageView) sets the value, and onDrop reads it to decide whether
	 * one position or every checked position is copied or cut.
	 */
	public static final int SINGLE_DRAG = 0;
	public static final int MULTIPLE_DRAG = 1;
	/**
	 * MANAGE_BOOKMARKS is the request code for BookmarkManager. The PICK_ values below come back
	 * in the result's "request" extra and choose which *BookmarkManagerResult handler runs in
	 * onActivityResult.
	 */
	public static final int MANAGE_BOOKMARKS = 0;
	public static final int PICK_FTP_BOOKMARK = 1;
	public static final int PICK_SMB_BOOKMARK = 2;
	public static final int PICK_SFTP_BOOKMARK = 3;
	public static final int PICK_DROPBOX_BOOKMARK = 4;
	public static final int PICK_BOX_BOOKMARK = 5;
	public static final int FILE_OPERATION_DIALOG = 0;
	/**
	 * The four item layout ids double as view-mode identifiers. Explorers store one through
	 * setListItemResId, reloadListView switches on it, and getViewModePrefId maps them to the
	 * stored integers 0 to 3.
	 */
	public static final int GRID = R.layout.grid_item;
	public static final int GRID_DETAILED = R.layout.grid_item_detailed;
	public static final int LIST = R.layout.list_item;
	public static final int LIST_DETAILED = R.layout.list_item_detailed;	
	public static final int ACTIVE_PANEL_TAG = -1;
	/**
	 * Panels are always indexed 0 and 1, and every per-panel array in the class is sized to match.
	 */
	public static final int NUMBER_OF_SCREENS = 2;
	/**
	 * One shared view id is given to every row of the storage-device popup. onClick recognizes all
	 * of those rows with a single case and reads the target path from the row's tag.
	 */
	public static final int STORAGE_DEVICES_LIST_ITEM_ID = 0x6789;
	
	/**
	 * Only ACTION_BROWSE_TO is handled in this class. As a broadcast it carries the target in the
	 * "dir" extra; as a launch or new intent it carries it in the "path" extra.
	 */
	public static final String ACTION_FILE_CREATED = "pl.lorratec.explorer.SolidExplorer.action.FILE_CREATED";
	public static final String ACTION_FILE_MOVED = "pl.lorratec.explorer.SolidExplorer.action.FILE_MOVED";
	public static final String ACTION_FILE_DELETED = "pl.lorratec.explorer.SolidExplorer.action.FILE_DELETED";
	public static final String ACTION_BROWSE_TO = "pl.lorratec.explorer.SolidExplorer.action.BROWSE_TO";
	
	/**
	 * Set by the first back press at the top of a local tree. A second press while it is set
	 * finishes the activity, and any other back navigation clears it.
	 */
	private boolean backPressed = false;
	/**
	 * True between onPause and onResume. Progress callbacks skip all UI work while it is set.
	 */
	private boolean activityPaused = false;

	SolidView[] listViews = new SolidView[NUMBER_OF_SCREENS];
	/**
	 * Index of the panel that receives commands. changeActiveView keeps it in step with the pager.
	 */
	public int currentView = 0;
	private View[] selectionBars = new View[2];

	private boolean isInDragMode = false;
	
	View dragView;
	protected int currentListResId = 0;
	/**
	 * True only when a list layout, not a grid, is shown in landscape. In that mode both panels
	 * are visible side by side, so dragging across the middle switches the active panel instead of
	 * snapping the pager.
	 */
	private boolean isInLandscapeListMode;
	private QuickAction morePopup, organizePopup, newPopup,
			viewPopup, sortPopup, panelsPopup, jumpBookmarkPopup, 
			jumpNetworkPopup, jumpPopup, jumpToDevicePopup;
	private int dragMode = SINGLE_DRAG;
	View[] browseProgressViews = new View[2];
	ListFilter[] listFilters = new ListFilter[2];
	HorizontalPager pager;
	private LinearLayout toolbar;
	private View moreButton, jumpButton;
	private RadioButton[] screenIndicators = new RadioButton[2];
	Menu myMenu;

	ClipBoard clipboard = ClipBoard.getInstance(); 
	
	/**
	 * folder is loaded in initLayout and openFolder at each drag start. The drag listener swaps a
	 * hovered folder icon between the two.
	 */
	private Drawable folder, openFolder;
	ImageView[] explorerIcon = new ImageView[2];
	private boolean selectionMode = false;

	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Both references point to objects owned by SolidExplorerApplication, so they outlive this
	 * activity instance. explorer[i] is the session shown in panel i. explorerStack holds the
	 * sessions pushed aside by replaceExplorer or by swaps, with the most recent on top.
	 */
	private Explorer[] explorer;
	private Stack<Explorer> explorerStack;
	/**
	 * For each panel, maps a directory path to the first visible list position saved when the user
	 * left that directory. restorePosition uses the entry once and then removes it.
	 */
	private HashMap<String, Integer>[] listPosHistory = (HashMap<String, Integer>[])new HashMap[2]; 
	private SharedPreferences preferences;
	private ArrayList<Bookmark> bookmarks;
	
	/**
	 * Set when the user hides the progress dialog during an operation. From then on, progress is
	 * reported through notifications and the dialog callbacks return early.
	 */
	private boolean notification;
	private FileExistsDialog fed;
	private FileOpProgressDialog infoDialog;
	/**
	 * Background thread that clears isScrolling after each auto-scroll step. It is created on the
	 * first edge scroll of a drag.
	 */
	Sleeper sleeper;
	
	private HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() 
	{
		@Override
		public void onScreenSwitched(int screen) 
		{
			changeActiveView(screen);
		}
	};
	/**
	 * Throttle for drag handling. It is set when an auto-scroll or a pager snap starts, and
	 * cleared by Sleeper after its delay or by changeActiveView. While it is set, no further
	 * scrolling or folder hover checks take place.
	 */
	private boolean isScrolling = false;
	
	/**
	 * Drives drag and drop within and between panels. onDragStarted sets up the drag view and
	 * geometry; onDrag moves the view, auto-scrolls, switches panels and detects folder targets;
	 * onDrop passes the result to SolidExplorer.onDrop.
	 */
	private SolidView.OnDragListener mOnItemMoveListener = new SolidView.OnDragListener() 
	{
		int halfHeight, halfWidth, vh, vw, barHeight, offset;
		// Scroll bands in list-local y, computed once per drag from the list height.
		private int topBoundSlow, topBoundFast, bottomBoundSlow, bottomBoundFast;
		private int speed;
		private boolean isMoving = false;
		boolean open = false, closed = false; 
		private long lastTime = 0;
		boolean counting = false;
		// Hover time in milliseconds before a folder under the drag opens as a drop target.
		private final int delay = 1000;
		// Source position and panel of the drag, and the folder position last hovered long enough
		// to open.
		int draggedItemPosition = 0, draggedItemPanel, lastItemHoverPosition = 0;
		private boolean dropToFolder = false;
		ImageView lastImg;
		int height, width;

		@Override
		public void onDragStarted(ImageView iv, MotionEvent ev)
		{
			SolidExplorer.this.onDrag(iv);
			int x = (int)ev.getRawX(), y = (int)ev.getRawY(), ly = (int) ev.getY(), lx = (int) ev.getX();
			offset = y - ly;
			barHeight = findViewById(R.id.topbar).getHeight();
			isInDragMode = true;
			draggedItemPanel = currentView;
			// The item under the finger is recorded as the drag source. onDrop uses it, and the
			// hover check never treats it as its own drop target.
			draggedItemPosition = listViews[currentView].pointToPosition(lx, ly);
			// When the touch point falls between items, a point 3 px further right and down is
			// tried once.
			if(draggedItemPosition == AdapterView.INVALID_POSITION) draggedItemPosition = listViews[currentView].pointToPosition(lx + 3, ly + 3);
			vh = listViews[currentView].getHeight();
			vw = listViews[currentView].getWidth();
			halfHeight = height / 2;
			halfWidth = width / 2;
			// Edge bands are relative to the list height. With vh = 800, the slow bands end 200 px
			// from each edge (topBoundSlow 200, bottomBoundSlow 600) and the fast bands end 100 px
			// from each edge (topBoundFast 100, bottomBoundFast 700).
			topBoundSlow = vh / 4;
			topBoundFast = vh / 8;
			bottomBoundSlow = vh - topBoundSlow;
			bottomBoundFast = vh - topBoundFast;				
			dragView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
			width = dragView.getWidth();
			height = dragView.getHeight();
			// The drag view is centred horizontally on the raw x. Vertically it is placed from the
			// list-local y plus the top bar height.
			layout.leftMargin = x - width / 2;
			layout.topMargin = ly - height / 2 + barHeight;
			dragView.setLayoutParams(layout);
			dragView.startAnimation(AnimationUtils.loadAnimation(SolidExplorer.this, R.anim.drag_file));
		}

		@Override
		public void onDrag(MotionEvent ev)
		{
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
			int action = ev.getAction(), x = (int) ev.getRawX(), y = (int) ev.getRawY(), ly = (int) ev.getY();
			if(action == MotionEvent.ACTION_MOVE)
			{
				layout.leftMargin = x - width / 2;
				layout.topMargin = y - height / 2 - barHeight;
				// In landscape list mode both lists are on screen and vw is the width of one list.
				// A raw x beyond vw means the finger is over the right-hand panel, so crossing the
				// middle makes that panel active.
				if(isInLandscapeListMode)
				{
					if(currentView == 0 && x > vw) changeActiveView(1);
					else
					if(currentView == 1 && x < vw) changeActiveView(0);
				}
				else
				{						
					// In the pager layout only one panel is visible. Once the finger comes within
					// a quarter of the drag view's width of either screen side, the pager snaps to
					// the neighbouring panel. isScrolling blocks repeats until changeActiveView
					// clears it.
					if(x + width / 4 > vw && !isScrolling) 
					{
						pager.snapToScreen(1);
						isScrolling = true;
					}
					else
					if(x - width / 4 < 0 && !isScrolling) 
					{// pan one column to the left
						pager.snapToScreen(0);
						isScrolling = true;
					}
				}

				// Auto-scroll near the bottom of the list. With vh = 800, ly = 650 lies past
				// bottomBoundSlow 600 and scrolls 100 px over 500 ms; ly = 750 lies past
				// bottomBoundFast 700 and scrolls 200 px. Nothing happens once the list is at its
				// end.
				if(ly > bottomBoundSlow && !isScrolling)
				{
					if(!listViews[currentView].isAtTheEnd())
					{
						speed = 100;
						if(ly > bottomBoundFast) speed = 200;
						// The first scroll of a drag starts Sleeper; later scrolls wake its
						// waiting thread. Either way isScrolling is cleared again 200 ms later,
						// which paces scrolling to one step per period.
						if(sleeper == null)
						{
							sleeper = new Sleeper(200);
							sleeper.start();
						}
						else
						{
							synchronized(sleeper)
							{
								sleeper.notify();
							}
						}
						listViews[currentView].smoothScrollBy(speed, 500);
						isScrolling = true;
					}
				}
				else
				if(ly < topBoundSlow && !isScrolling && !listViews[currentView].isAtTheBeginning())
				{
					// Mirror of the bottom case with negative speeds, so the list scrolls up. It
					// is skipped once the list is at its beginning.
					speed = -100;
					if(ly < topBoundFast) speed = -200;
					if(sleeper == null)
					{
						sleeper = new Sleeper(200);
						sleeper.start();
					}
					else
					{
						synchronized(sleeper)
						{
							sleeper.notify();
						}
					}
					listViews[currentView].smoothScrollBy(speed, 500);
					isScrolling = true;
				}
				// Folder hover detection runs only while no scroll or snap is in progress, because
				// item positions are still moving during one.
				if(!isScrolling)
				{
					int xPos = x;
					// pointToPosition expects list-local coordinates, so over the right-hand
					// landscape panel the left panel's width is subtracted.
					if(isInLandscapeListMode && x > vw) xPos -= vw;
					int tempPosition = listViews[currentView].pointToPosition(xPos, ly);
					if(tempPosition == AdapterView.INVALID_POSITION) tempPosition = listViews[currentView].pointToPosition(xPos + 5, ly + 4); 
					// Only directories other than the dragged item can become drop targets.
					if(tempPosition != AdapterView.INVALID_POSITION && explorer[currentView].isDirectory(tempPosition) && draggedItemPosition != tempPosition)
					{
						// getChildAt counts visible children only, so the adapter position is
						// shifted by the first visible position. The first child of the item view
						// is taken as its icon.
						int index = tempPosition - listViews[currentView].getFirstVisiblePosition();
						MyImageView img = (MyImageView) ((ViewGroup) listViews[currentView].getChildAt(index)).getChildAt(0);
						Rect r = new Rect();
						img.getGlobalVisibleRect(r);
						// A zero-height strip 80 px wide at the finger; with x = 300 it spans 260
						// to 340. It counts as on the icon when the icon's global rectangle
						// overlaps that span horizontally and contains y vertically.
						Rect dragRect = new Rect(x - 40, y, x + 40, y);
						boolean onIcon = Rect.intersects(r, dragRect);
						// A folder opens only after a dwell. The first event over the icon starts
						// the clock; an event more than delay ms later swaps in the open-folder
						// icon, vibrates for 25 ms and arms dropToFolder with this position as the
						// target.
						if(onIcon && !open)
						{
							long time = System.currentTimeMillis();
							if(!counting)
							{
								counting = true;
								lastTime = time;
							}
							else
							if(time - lastTime > delay)
							{
								img.setImageDrawable(openFolder);
								lastImg = img;
								lastItemHoverPosition = tempPosition;
								open = true;
								closed = false;
								dropToFolder = true;
								counting = false;
								vibrate(25);
							}
						}
						else
						if(!onIcon)
						{
							// Leaving the icon closes it once, with closed preventing repeated
							// drawable changes, and resets the dwell clock.
							if(!closed)
							{
								img.setImageDrawable(folder);
								closed = true;
								open = false;
								dropToFolder = false;
							}
							counting = false;
							lastTime = 0;
						}
						// Moving straight onto a different folder icon while one is open closes
						// the previous icon and disarms the drop. The new folder must then earn
						// its own dwell.
						if(onIcon && tempPosition != lastItemHoverPosition && lastImg != null)
						{
							lastItemHoverPosition = tempPosition;
							lastImg.setImageDrawable(folder);
							closed = true;
							open = false;
							dropToFolder = false;
							counting = false;
							lastTime = 0;
						}
					}
					else
					{ // not over another folder
						// Over a file or empty space, any open folder is closed and dropToFolder
						// is cleared, so a drop lands in the current directory instead.
						if(open)
						{
							open = false;
							closed = true;
							lastImg.setImageDrawable(folder);
							dropToFolder = false;
						}
						counting = false;
						lastTime = 0;
					}
				}
			}
			// The margins changed above take effect only through this call.
			dragView.setLayoutParams(layout);
		}

		@Override
		public void onDrop(MotionEvent ev)
		{
			// Ending the drag hides and releases the drag view and re-enables the pager swiping
			// that onDrag(ImageView) disabled. It also restores the last hovered icon before the
			// drop is handled.
			dragView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.drop_file));
			dragView.setVisibility(View.GONE);
			dragView = null;
			pager.disabled(false);
			isInDragMode = false;
			if(lastImg != null) lastImg.setImageDrawable(folder);
			// lastItemHoverPosition is used as the destination only when dropToFolder is set;
			// otherwise onDrop pastes into the current directory.
			SolidExplorer.this.onDrop(draggedItemPosition, draggedItemPanel, lastItemHoverPosition, dropToFolder);
			Log.d("Explorer", "Puszczone");
		}
	};
	
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
	{
		private ThumbnailManager th = ThumbnailManager.getInstance();
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			Log.d("Explorer", "ScrollState: " + scrollState);
			// Thumbnail loading is paused while the list flings or follows the finger, and resumed
			// when the list comes to rest.
			if(scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) th.pause();
			if(scrollState == SCROLL_STATE_IDLE) th.resume();
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The same listener serves both panel lists and the background list of the panels
			// popup; the parent's id tells them apart. In selection mode a tap toggles the item's
			// check instead of opening it.
			if(parent.getId() == R.id.panels_popup_background_list) panelsPopupListItemClick(position, view);
			else
			if(selectionMode)
			{
				if(listViews[currentView].isChecked(position)) listViews[currentView].removeCheckedItem(position);
				else
				listViews[currentView].addCheckedItemPosition(position);
			}
			else
			listItemClick(position, currentView);
		}
	};

	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A long press always opens the context menu and consumes the event, so no click
			// follows.
			createContextMenu(position);
			return true;
		}
	};

	private View.OnClickListener onPathClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Each path segment's tag holds the full path up to that segment, as built in
			// updatePathView.
			String dir = (String) v.getTag();
			explorer[currentView].browseTo(dir);
		}
	};
	/**
	 * Links the Operation singleton to the progress dialog, posting all dialog work to handler.
	 * The expected order is: operationPrepare creates the dialog, operationStarted fills it in,
	 * the progress callbacks update it, and operationComplete or operationError close it through
	 * finish().
	 */
	private ProgressListener progressListener = new ProgressListener()
	{
		// True from operationPrepare until finish(). Hiding the dialog while it is set hands
		// reporting over to notifications.
		private boolean pending;
		// Set when the summary has no destination. Such operations show item counts instead of
		// byte sizes, and show no speed or time.
		private boolean delete = false;

		@Override
		public void operationStarted()
		{//init the dialog
			if(activityPaused || notification) return;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Summary s = Operation.getInstance().getSummary();
					infoDialog.setTitle(s.description);
					infoDialog.setOperationDescription(s.description);
					infoDialog.setSource(s.source);
					infoDialog.setDest(s.dest);
					// A null destination marks an operation without a target, so the destination
					// rows are hidden.
					if(s.dest == null)
					{
						delete = true;
						infoDialog.hideViews();
					}
					else
					delete = false;
				}
			});
		}

		@Override
		public void operationComplete(Summary summary)
		{
			if(activityPaused) return;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			});
		}

		// Conflict prompt: shows FileExistsDialog with the properties of both files and passes the
		// chosen option and its repeat flag back through the ResultReceiver. Any earlier dialog
		// with the same tag is removed first.
		@Override
		public void fileExists(final CBItem src, final CBItem old, final String msg, final ResultReceiver r)
		{
			// While paused or in notification mode, this class shows no dialog and does not answer
			// r.
			if(activityPaused || notification) return;
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					FileExistsDialog d = new FileExistsDialog();
					d.setNewFile(src.getProperties());
					d.setOldFile(old.getProperties());
					d.setMessage(msg);
					d.setOnOptionChosenListener(new FileExistsDialog.OnOptionChosenListener() 
					{
						@Override
						public void optionChosen(int option, boolean repeat) {
							r.postResult(option, repeat);
						}
					});
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment prev = getSupportFragmentManager().findFragmentByTag("file_exists_dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					d.show(ft, "file_exists_dialog");
				}
			});
		}

		@Override
		public void operationProgress(long total, long soFar)
		{
			if(activityPaused || notification) return;
			// Whole percent: soFar = 512 and total = 2048 give 25. For deletes the text is a count
			// such as 3 / 10; otherwise both values pass through Utils.getSize.
			final int progress = (int) ((float) soFar * 100 / (float) total);
			String s; 
			if(delete)	s = soFar + " / " + total;
			else
			s = Utils.getSize(soFar) + " / " + Utils.getSize(total);
			final String progressText = s;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					infoDialog.operationProgress(progress, progressText);
				}
			});
		}
		
		@Override
		public void operationProgress(long speed, final int eta, int percentage)
		{
			if(activityPaused || notification) return;
			// The speed text is built before posting, and speed and eta are shown only for
			// operations that have a destination.
			final String s = Utils.getSize(speed) + "/s";
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(!delete)
					{
						infoDialog.setSpeed(s);
						infoDialog.setTimeInSeconds(eta);					
					}
				}
			});
		}

		@Override
		public void currentObject(final CBItem object)
		{
			if(activityPaused || notification) return;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					infoDialog.setCurrent(object.getName());
				}
			});
		}

		@Override
		public void adapterAdd(final CBItem object)
		{
			// Index lookups happen before posting. On the UI thread, each panel whose current
			// directory is the item's parent either replaces the entry at the found index or
			// appends the item. Both panels may show the same directory, and each is updated on
			// its own.
			final int pos0 = explorer[0].getAdapter().indexOf(object);
			final int pos1 = explorer[1].getAdapter().indexOf(object);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if((explorer[0].getCurrentDir()).equals(object.getParent()))
					{
						if(pos0 != -1)
						explorer[0].getAdapter().replace(object, pos0);
						else
						explorer[0].getAdapter().add(object);
					}
					if((explorer[1].getCurrentDir()).equals(object.getParent()))
					{
						if(pos1 != -1)
						explorer[1].getAdapter().replace(object, pos1);
						else
						explorer[1].getAdapter().add(object);
					}
				}
			});
		}

		@Override
		public void adapterRemove(final CBItem object)
		{
			// Removal likewise affects only panels whose current directory is the item's parent.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if((explorer[0].getCurrentDir()).equals(object.getParent()))
					explorer[0].getAdapter().remove(object);
					if((explorer[1].getCurrentDir()).equals(object.getParent()))
					explorer[1].getAdapter().remove(object);
				}
			});
		}

		@Override
		public void operationError(final Summary summary)
		{
			// The error alert needs a visible activity in dialog mode. finish() is posted in every
			// case, so the pending and notification flags are always reset.
			if(!activityPaused && !notification)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, summary.error);
					}
				});
			}
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			});
		}

		@Override
		public void operationPrepare()
		{
			// Each new operation starts in dialog mode. hideListener switches it to notifications
			// if the user hides the dialog before it completes.
			Operation.getInstance().useNotification(false);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					infoDialog = new FileOpProgressDialog(SolidExplorer.this);
					infoDialog.setOnHideListener(hideListener);
					infoDialog.show();
					pending = true;
				}
			});
		}
		
		private FileOpProgressDialog.OnHideListener hideListener = new FileOpProgressDialog.OnHideListener()
		{
			@Override
			public void hidden(FileOpProgressDialog d)
			{
				if(pending)
				{
					notification = true;
					Operation.getInstance().useNotification(true);
				}
			}
		};
		
		// pending is cleared before dismiss, so if dismissing reports the dialog as hidden,
		// hideListener does not switch to notifications. notification is reset so the next
		// operation starts in dialog mode.
		private void finish()
		{
			pending = false;
			notification = false;
			infoDialog.dismiss();
			infoDialog.setOnHideListener(null);
		}
	};
	/**
	 * Regular files go to OpenManager. stream hands a remote URL and its MIME type to whichever
	 * activity handles ACTION_VIEW.
	 */
	private Explorer.FileOpener fileOpener = new Explorer.FileOpener()
	{
		public void openFile(CBItem f)
		{
			OpenManager om = new OpenManager(SolidExplorer.this);
			om.open(f);
		}

		public void stream(String url, String mime)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), mime);
			startActivity(i);
		}
	};
	/**
	 * Receives browse events from every explorer, whether shown or stacked. determinePanel maps
	 * the explorer to its panel or to -1; with -1 the view work is skipped, but the explorer's
	 * adapter still receives the new listing.
	 */
	private BrowseListener browseListener = new BrowseListener()
	{
		@Override
		public void browseStarted(final Explorer e)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					int panel = determinePanel(e);
					if(panel != -1)
					dimList(panel);					
				}
			});
		}

		@Override
		public void browseComplete(final Explorer e, final ArrayList<CBItem> objects)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					int panel = determinePanel(e);
					// The first listing builds an IconicAdapter from the explorer's item layout.
					// Later listings detach the adapter, swap in the data and reattach it, so the
					// list rebuilds its rows.
					if(e.getAdapter() == null)
					{
						IconicAdapter<CBItem> adapter = new IconicAdapter<CBItem>(SolidExplorer.this, e.getListItemResId(), objects);
						e.setAdapter(adapter);
						if(panel != -1)
						setAdapter(adapter, panel);
					}
					else
					{
						if(panel != -1) listViews[panel].setAdapter(null);
						e.getAdapter().setNewData(objects);
						if(panel != -1) listViews[panel].setAdapter(e.getAdapter());
					}
					if(panel != -1)
					{
						// Scrolls to the top, rebuilds the path bar, then jumps to any position
						// saved for this directory and fades the list back in. restorePosition
						// must run after setSelection(0) so the saved position wins.
						listViews[panel].setSelection(0);
						updatePathView(panel);
						restorePosition(e.getCurrentDir(), panel);
						restoreList(panel);
					}			
				}
			});
		}

		@Override
		public void browseInterrupted(final Explorer e)
		{
			// An interrupted or failed browse only undoes the dimming started by browseStarted;
			// the old listing stays in place.
			final int panel = determinePanel(e);
			if(panel != -1)
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					restoreList(panel);
				}
			});
		}

		// Confirmation prompts for explorers. The receiver gets true only for the positive button,
		// with a null text.
		@Override
		public void askUser(final String message, final ResultReceiver r)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Dialogs.showConfirmDialog(SolidExplorer.this, message, R.string.Confirmation, new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int buttonClicked, String input)
						{
							d.dismiss();
							// requestInput below works the same way but also passes the typed
							// text.
							r.result(buttonClicked == R.id.dialog_positive_button, null);
						}
					});
				}
			});
		}

		@Override
		public void requestInput(final String message, final ResultReceiver r)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Dialogs.showInputDialog(SolidExplorer.this, message, R.string.Input_request, null, true, new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int buttonClicked, String input)
						{
							d.dismiss();
							r.result(buttonClicked == R.id.dialog_positive_button, input);
						}
					});
				}
			});
		}

		@Override
		public void showMessage(final String message)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Dialogs.showAlertDialog(SolidExplorer.this, R.string.Message, message);
				}
			});
		}

		@Override
		public void browseFailed(final Explorer e, final String message)
		{
			final int panel = determinePanel(e);
			if(panel != -1)
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					restoreList(panel);
					Dialogs.showAlertDialog(SolidExplorer.this, R.string.Message, message);
				}
			});
		}

	};
	/**
	 * An explorer that closes itself is dropped from the panels or the stack, unless the whole
	 * activity is finishing; in that case onDestroy closes the explorers directly.
	 */
	private Explorer.OnCloseListener closeListener = new Explorer.OnCloseListener()
	{
		@Override
		public void onClose(Explorer e)
		{
			if(!isFinishing()) removeExplorer(e);
		}
	};
	/**
	 * A successful connection puts the new explorer into its start panel and pushes that panel's
	 * old explorer onto the stack. A failure shows the message and undoes the dimming done before
	 * connecting.
	 */
	private Explorer.ConnectionListener connectionListener = new Explorer.ConnectionListener()
	{
		@Override
		public void connectionSuccess(final Explorer e)
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					replaceExplorer(e, e.getStartPanel(), true);
				}
			});
		}

		@Override
		public void connectionFailed(final Explorer e, final String message)
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, message);
					restoreList(e.getStartPanel());
				}
			});
		}
	};
	/**
	 * Keeps the selection bar's counter equal to the number of checked items. The bar appears with
	 * the first check and goes away when nothing is checked.
	 */
	private SolidView.OnCheckListener mOnCheckListener = new SolidView.OnCheckListener()
	{
		@Override
		public void selected(int position)
		{
			enterMultiSelect();
			((TextView)selectionBars[currentView].findViewById(R.id.selection_count)).setText(String.valueOf(listViews[currentView].checkedItemCount()));
		}

		@Override
		public void deselected(int position)
		{
			if(!listViews[currentView].hasSelectedItems()) exitMultiSelect();
			((TextView)selectionBars[currentView].findViewById(R.id.selection_count)).setText(String.valueOf(listViews[currentView].checkedItemCount()));
		}
	};
	private ClipBoard.ClipboardListener clipboardListener = new ClipBoard.ClipboardListener()
	{
		@Override
		public void dataSetChanged(int action)
		{
		}
	};
	/**
	 * Filter text and the from-start toggle are passed to the panel adapter's filter. A panel with
	 * no adapter yet ignores them.
	 */
	private ListFilter.ListFilterListener filterListener = new ListFilter.ListFilterListener()
	{
		@Override
		public void filter(CharSequence text, int panel)
		{
			if(explorer[panel].getAdapter() != null) explorer[panel].getAdapter().getFilter().filter(text);
		}

		@Override
		public void modeToggle(boolean fromStart, int panel)
		{
			if(explorer[panel].getAdapter() != null) explorer[panel].getAdapter().filterFromBeginning(fromStart);
		}
	};
	
	/**
	 * Handles ACTION_BROWSE_TO broadcasts by looking for a local file explorer: the active panel
	 * first, then the other panel (which is snapped into view), then the first one on the stack,
	 * which is swapped into the active panel. If none exists, the broadcast is ignored.
	 */
	private BroadcastReceiver fileSystemListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(ACTION_BROWSE_TO))
			{
				String dir = intent.getStringExtra("dir");
				int other = currentView == 0 ? 1 : 0;
				if(explorer[currentView] instanceof FileExplorer) explorer[currentView].browseTo(dir);
				else
				if(explorer[other] instanceof FileExplorer)	
				{
					pager.snapToScreen(other);
					explorer[other].browseTo(dir);
				}
				else
				for(Explorer e: explorerStack)
				{
					if(e instanceof FileExplorer)
					{
						swapExplorersWithStack(e);
						e.browseTo(dir);
						break;
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With readAgain false, defaults are applied only the first time, so the user's choices
		// are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		PreferenceManager.setDefaultValues(this, R.xml.indexing_preferences, false);
		setContentView(R.layout.main);

		preferences = SolidExplorerApplication.getPreferences();
		
		listPosHistory[0] = new HashMap<String, Integer>();
		listPosHistory[1] = new HashMap<String, Integer>();
		
		// explorer and explorerStack are the application's own objects; the two FileExplorer
		// instances created below overwrite its panel slots on every create. They must exist
		// before initPanel, which reads each explorer's item layout and icon.
		explorer = ((SolidExplorerApplication) getApplication()).explorer;
		explorerStack = ((SolidExplorerApplication)getApplication()).explorerStack;
		int list1, list2;
		list1 = preferences.getInt("view_mode_1", 1);
		list2 = preferences.getInt("view_mode_2", 1);
		// Stored view modes 0 to 3 map to LIST, LIST_DETAILED, GRID and GRID_DETAILED. Any value
		// above 3 is reset to 1, the detailed list, and written back.
		if(list1 > 3)
		{
			list1 = 1;
			preferences.edit().putInt("view_mode_1", 1).commit();
		}
		if(list2 > 3)
		{
			list2 = 1;
			preferences.edit().putInt("view_mode_2", 1).commit();
		}
		explorer[0] = new FileExplorer(0, getViewModeFromPrefId(list1), browseListener, closeListener);
		explorer[1] = new FileExplorer(1, getViewModeFromPrefId(list2), browseListener, closeListener);
		bookmarks = ((SolidExplorerApplication) getApplication()).bookmarks;
		handler = new Handler();
		inflater = getLayoutInflater();
		// orientation must be set before initLayout, which derives isInLandscapeListMode from it.
		orientation = getResources().getConfiguration().orientation;
		clipboard.setClipboardListener(clipboardListener);
		initLayout();
		initPanel(0);
		initPanel(1);
		Operation.getInstance().addProgressListener(progressListener);
		
		String home = Environment.getExternalStorageDirectory().getAbsolutePath();
		// On recreation, the panels either reopen the saved directories or reattach the existing
		// adapters, and the saved active panel is restored through setCurrentScreen and
		// changeActiveView.
		if(savedInstanceState != null)
		{
			if(explorer[0].getAbsolutePath() == null)
			{
				// explorers have no state left, browse again to the saved directories
				explorer[0].browseTo(savedInstanceState.getStringArray("currentDirs")[0]);
				explorer[1].browseTo(savedInstanceState.getStringArray("currentDirs")[1]);
			}
			else
			{
				setAdapter(explorer[0].getAdapter(), 0);
				setAdapter(explorer[1].getAdapter(), 1);
				updatePathView(0);
				updatePathView(1);
			}
			currentView = savedInstanceState.getInt("currentView", 0);
			pager.setCurrentScreen(currentView, false);
			changeActiveView(currentView);
		}
		else
		{
			// With remember_last_folder set, the directories saved by onDestroy are reopened.
			// Otherwise the configured start folders are used, each falling back to external
			// storage when it does not exist on disk; the bad preference is removed, so the
			// warning appears only once.
			if(preferences.getBoolean("remember_last_folder", false))
			{
				explorer[0].browseTo(preferences.getString("last_dir_1", home));
				explorer[1].browseTo(preferences.getString("last_dir_2", home));
			}
			else
			{
				String p1 = preferences.getString("default_start_dir_1", home);
				String p2 = preferences.getString("default_start_dir_2", home);
				if(new File(p1).exists())
				explorer[0].browseTo(p1);
				else
				{
					Toast.makeText(this, "The path " + p1 + " is invalid.", Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor e = preferences.edit();
					e.remove("default_start_dir_1");
					e.commit();
					explorer[0].browseTo(home);
				}
				if(new File(p2).exists())
				explorer[1].browseTo(p2);
				else
				{
					Toast.makeText(this, "The path " + p2 + " is invalid.", Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor e = preferences.edit();
					e.remove("default_start_dir_2");
					e.commit();
					explorer[1].browseTo(home);
				}

			}
		}			
		// Registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(ACTION_BROWSE_TO);
		registerReceiver(fileSystemListener, filter);
		// Unless this preference is turned off, IndexingService is started with the "listen"
		// action.
		if(preferences.getBoolean("index_listen_to_mount", true))
		{
			Intent i = new Intent(SolidExplorer.this, IndexingService.class);
			i.setAction("listen");
			startService(i);			
		}
		// An ACTION_VIEW launch opens a supported archive in the active panel; ACTION_BROWSE_TO
		// browses the active panel to the "path" extra.
		Intent intent = getIntent();
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			handleActionView(intent);
		}
		else
		if (ACTION_BROWSE_TO.equals(intent.getAction()))
		{
			explorer[currentView].browseTo(intent.getStringExtra("path"));
		}
		// The expiry check does network I/O, so it runs on its own thread.
		new Thread(networkTimeChecker).start();
	}

	/**
	 * Chooses the archive explorer from the intent's MIME type and opens the data URI as a local
	 * file in the active panel. Unmatched types do nothing, and only URISyntaxException is caught
	 * and logged.
	 */
	private void handleActionView(Intent intent)
	{
		try
		{
			String type = intent.getType();
			// For example, application/zip matches this first test.
			if(type.endsWith("/zip"))
			{
				File f = new File(new URI(intent.getDataString()));
				openZIP(f.getAbsolutePath(), currentView);									
			}
			else if(type.matches("^.*-(?i)(tar|gzip|bzip2)$"))
			{
				// This branch covers MIME types ending in -tar, -gzip or -bzip2 in any letter
				// case, such as application/x-gzip.
				File f = new File(new URI(intent.getDataString()));
				openTAR(f.getAbsolutePath(), currentView);									
			}							
			else if(type.endsWith("rar"))
			{
				File f = new File(new URI(intent.getDataString()));
				openRAR(f.getAbsolutePath(), currentView);				
			}
		} 
		catch(URISyntaxException e)
		{
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Handles view and browse intents the same way as onCreate when the running activity is
	 * brought back. setIntent makes getIntent return this newest intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			handleActionView(intent);
		}
		else
		if (ACTION_BROWSE_TO.equals(intent.getAction()))
		{
			explorer[currentView].browseTo(intent.getStringExtra("path"));
		}
		setIntent(intent);
	}
	
	/**
	 * Saves each panel's directory for remember_last_folder, but only when the panel holds a local
	 * file explorer. It detaches from Operation before the listener is nulled, then closes both
	 * explorers and clears the shared stack so nothing carries over to the next activity instance.
	 */
	@Override
	public void onDestroy()
	{
		SharedPreferences.Editor e = preferences.edit();
		if(explorer[0] instanceof FileExplorer)	e.putString("last_dir_1", explorer[0].getCurrentDir());
		if(explorer[1] instanceof FileExplorer)	e.putString("last_dir_2", explorer[1].getCurrentDir());
		e.commit();
		Operation.getInstance().removeProgressListener(progressListener);
		super.onDestroy();			
		progressListener = null;
		onScreenSwitchListener = null;
		onPathClickListener = null;
		mOnScrollListener = null;
		mOnItemMoveListener = null;
		mOnItemClickListener = null;
		listViews[0].destroy();
		listViews[1].destroy();
		explorer[0].close();
		explorer[1].close();
		browseListener = null;
		if(explorerStack != null) explorerStack.clear();
		unregisterReceiver(fileSystemListener);
		System.gc();
	}
	
	/**
	 * While paused, running operations report through notifications (unless the activity is
	 * finishing) and the dialog is dismissed. activityPaused keeps progress callbacks away from
	 * the UI.
	 */
	protected void onPause()
	{
		super.onPause();
		activityPaused = true;
		if(!isFinishing()) Operation.getInstance().useNotification(true);
		if(infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Read again on every resume, so changes made in Settings apply to both filters.
		boolean filterFromStart = preferences.getBoolean("filter_list_from_start", true);
		listFilters[0].setFilterFromStart(filterFromStart);
		listFilters[1].setFilterFromStart(filterFromStart);
		activityPaused = false;
	}
	
	/**
	 * Looks up the pager and toolbar in the current content view. It runs again after
	 * setContentView in onConfigurationChanged.
	 */
	private void initLayout()
	{
		isInLandscapeListMode = orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
		pager = (HorizontalPager) findViewById(R.id.horizontal_pager);
		pager.setOnScreenSwitchListener(onScreenSwitchListener);
		pager.setPageMargin(8);
		pager.setPageMarginDrawable(R.drawable.panel_separator);
		folder = getResources().getDrawable(R.drawable.folder);
		pager.setCurrentScreen(currentView, false);
		
		toolbar = (LinearLayout) findViewById(R.id.bottom_bar_regular);
		int children = toolbar.getChildCount();
		// Only even-indexed toolbar children (0, 2, 4, ...) get the click listener; odd-indexed
		// ones are skipped.
		for(int i = 0; i < children; i++) if((i  % 2) == 0) toolbar.getChildAt(i).setOnClickListener(this);
		moreButton = toolbar.findViewById(R.id.toolbar_button_menu);
		// The screen indicators only display which panel is active; changeActiveView checks them.
		screenIndicators[0] = (RadioButton) findViewById(R.id.screen_0);
		screenIndicators[0].setClickable(false);
		screenIndicators[1] = (RadioButton) findViewById(R.id.screen_1);
		screenIndicators[1].setClickable(false);
	}

	/**
	 * Builds a fresh list or grid for the panel's current item layout and connects it to the
	 * shared listeners. The view id is the panel number, and sort mode and order come from
	 * per-panel keys such as sort_mode_0.
	 */
	private SolidView reloadListView(int panel)
	{
		SolidView list = null;
		int listType = explorer[panel].getListItemResId();
		switch (listType)
		{
			case LIST_DETAILED:
				list = (MyListView) getLayoutInflater().inflate(R.layout.list_view, null);
				// List layouts in landscape turn on side-by-side drag handling; both grid cases
				// turn it off.
				if(orientation == Configuration.ORIENTATION_LANDSCAPE) isInLandscapeListMode = true;
				else
				isInLandscapeListMode = false;
				break;

			case LIST:
				list = (MyListView) getLayoutInflater().inflate(R.layout.list_view, null);
				if(orientation == Configuration.ORIENTATION_LANDSCAPE) isInLandscapeListMode = true;
				else
				isInLandscapeListMode = false;
				break;

			case GRID:
				list = (MyGridView) getLayoutInflater().inflate(R.layout.grid_view, null);
				isInLandscapeListMode = false;
				break;

			case GRID_DETAILED:
				// The detailed grid is fixed at two columns.
				list = (MyGridView) getLayoutInflater().inflate(R.layout.grid_view, null);
				((MyGridView)list).setNumColumns(2);
				isInLandscapeListMode = false;
				break;				
		}
		list.setId(panel);
		// Plain grid items get no icon-based checking.
		if(listType == GRID) list.setIconCheckingEnabled(false);
		list.setOnCheckListener(mOnCheckListener);
		list.setOnItemClickListener(mOnItemClickListener);
		list.setOnScrollListener(mOnScrollListener);
		list.setOnItemLongClickListener(mOnItemLongClickListener);
		list.setOnDragListener(mOnItemMoveListener);
		list.setSortMode(preferences.getInt("sort_mode_" + panel, 0));
		list.setSortOrder(preferences.getInt("sort_order_" + panel, 0));
		return list;
	}
	
	/**
	 * Inflates one panel, with its list, progress circle, filter bar and selection bar, and adds
	 * it to the pager at index panel. The explorer icon carries the panel number as its tag and
	 * opens the panels popup when clicked.
	 */
	public void initPanel(int panel)
	{
		ViewGroup panelContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.explorer_panel, pager, false);
		explorerIcon[panel] = (ImageView) panelContainer.findViewById(R.id.explorer_icon);		
		
		ViewGroup listContainer = (ViewGroup) panelContainer.findViewById(R.id.list_container);
		SolidView list = reloadListView(panel);
		listContainer.addView((View)list, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));		
		listViews[panel] = list;
		
		browseProgressViews[panel] = panelContainer.findViewById(R.id.browsing_progress_circle);
		listFilters[panel] = new ListFilter(panelContainer.findViewById(R.id.text_filter_container), panel, filterListener);
		selectionBars[panel] = panelContainer.findViewById(R.id.selection_container);
		selectionBars[panel].findViewById(R.id.selection_deselect).setOnClickListener(this);
		selectionBars[panel].findViewById(R.id.selection_select_all).setOnClickListener(this);
		selectionBars[panel].findViewById(R.id.selection_select_inverse).setOnClickListener(this);
		pager.addView(panelContainer, panel);
		explorerIcon[panel].setImageResource(explorer[panel].iconResId);
		explorerIcon[panel].setTag(panel);	
		explorerIcon[panel].setOnClickListener(this);
	}

	/**
	 * Inverse of getViewModeFromPrefId: list 0, detailed list 1, grid 2, detailed grid 3. Unknown
	 * layouts map to 1.
	 */
	private int getViewModePrefId(int mode)
	{
		int i = 1;
			switch(mode)
			{
				case R.layout.list_item:
					i = 0;
					break;
				case R.layout.list_item_detailed:
					i = 1;
					break;
				case R.layout.grid_item:
					i = 2;
					break;
				case R.layout.grid_item_detailed:
					i = 3;
					break;				
			}
		return i;
	}
	
	/**
	 * Unknown stored ids fall back to the detailed list.
	 */
	private int getViewModeFromPrefId(int id)
	{
		int i = LIST_DETAILED;
			switch(id)
			{
				case 0:
					i = LIST;
					break;
				case 1:
					i = LIST_DETAILED;
					break;
				case 2:
					i = GRID;
					break;
				case 3:
					i = GRID_DETAILED;
					break;				
			}
		return i;
	}
	
	/**
	 * Current screen orientation. It decides landscape list mode and whether popups are shown in
	 * their landscape form.
	 */
	public int orientation;
	/**
	 * Rebuilds the layout for the new orientation while keeping the panel views. The old panels
	 * are fetched while pager still refers to the old pager, and removed from it so they have no
	 * parent. They are then added to the new pager that initLayout finds.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.main);
		orientation = newConfig.orientation;
		View view0 = pager.getChildAt(0);
		View view1 = pager.getChildAt(1);
		pager.removeAllViews();
		initLayout();
		pager.addView(view0);
		pager.addView(view1);
		pager.setCurrentScreen(currentView, false);
		changeActiveView(currentView);
	}

	/**
	 * The two absolute paths and the active panel are what onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle b)
	{
		b.putStringArray("currentDirs", new String[]
		{
				explorer[0].getAbsolutePath(), explorer[1].getAbsolutePath()
		});
		b.putInt("currentView", currentView);
		Log.d("Explorer", "onSaveInstanceState");
	}

	/**
	 * Any return from BookmarkManager empties the cached bookmark list, so the next bookmarks
	 * popup reloads it from the database. On success the "request" extra picks the action: 0
	 * browses the active panel to "path", and each PICK_ value opens the matching remote session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == MANAGE_BOOKMARKS)
		{
			bookmarks.clear();
			if(resultCode == RESULT_OK)
			{
				int type = data.getIntExtra("request", 0);
				switch (type)
				{
					case 0:
						String path = data.getStringExtra("path");
						if(path != null) explorer[currentView].browseTo(path);
						break;
					case PICK_FTP_BOOKMARK:
						FTPBookmarkManagerResult(data);
						break;
					case PICK_SMB_BOOKMARK:
						SMBBookmarkManagerResult(data);
						break;
					case PICK_SFTP_BOOKMARK:
						SFTPBookmarkManagerResult(data);
						break;
					case PICK_DROPBOX_BOOKMARK:
						DropboxBookmarkManagerResult(data);
						break;
					case PICK_BOX_BOOKMARK:
						BoxBookmarkManagerResult(data);
						break;
				}
			}
		}
	}

	/**
	 * Reuses a session before opening a new one. If a panel is already connected to the same
	 * server, user and port, the pager snaps to it. A matching stacked session is swapped into the
	 * active panel. Otherwise a new FTPExplorer connects and connectionListener places it on
	 * success. The port defaults to 21.
	 */
	private void FTPBookmarkManagerResult(final Intent data)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String server = data.getStringExtra("server"), user = data.getStringExtra("user");
				int port = data.getIntExtra("port", 21);
				FTPExplorer f;
				for(int i = 0; i < explorer.length; i++)
				{
					if(explorer[i] instanceof FTPExplorer)
					{
						f = (FTPExplorer) explorer[i];
						if(f.getServer().equals(server) && f.getUser().equals(user) && f.getPort() == port)
						{
							pager.snapToScreen(i);
							return;
						}
					}
				}
				for(Explorer e: explorerStack)
				{
					if(e instanceof FTPExplorer)
					{
						f = (FTPExplorer) e;
						if(f.getServer().equals(server) && f.getUser().equals(user) && f.getPort() == port)
						{
							swapExplorersWithStack(e);
							return;
						}
					}
				}
				dimList(currentView);
				FTPExplorer e = new FTPExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
				e.connect(server, port, data.getIntExtra("type", 0), user, data.getStringExtra("pass"), data.getStringExtra("path"), connectionListener);
			}
		});
	}
	
	/**
	 * Same search-then-connect flow as the FTP handler, with the port defaulting to 22.
	 */
	private void SFTPBookmarkManagerResult(final Intent data)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String server = data.getStringExtra("server"), user = data.getStringExtra("user");
				int port = data.getIntExtra("port", 22);
				SFTPExplorer f;
				for(int i = 0; i < explorer.length; i++)
				{
					if(explorer[i] instanceof SFTPExplorer)
					{
						f = (SFTPExplorer) explorer[i];
						if(f.getServer().equals(server) && f.getUser().equals(user) && f.getPort() == port)
						{
							pager.snapToScreen(i);
							return;
						}
					}
				}
				for(Explorer e: explorerStack)
				{
					if(e instanceof SFTPExplorer)
					{
						f = (SFTPExplorer) e;
						if(f.getServer().equals(server) && f.getUser().equals(user) && f.getPort() == port)
						{
							swapExplorersWithStack(e);
							return;
						}
					}
				}
				dimList(currentView);
				SFTPExplorer e = new SFTPExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
				e.connect(server, port, user, data.getStringExtra("pass"), data.getStringExtra("path"), connectionListener);
			}
		});	
	}
	
	/**
	 * SMB sessions are matched by server and user only, then follow the same flow.
	 */
	private void SMBBookmarkManagerResult(Intent data)
	{
		String server = data.getStringExtra("server"), user = data.getStringExtra("user"),
				pass = data.getStringExtra("pass"), share = data.getStringExtra("share");
		SMBExplorer f;
		for(int i = 0; i < explorer.length; i++)
		{
			if(explorer[i] instanceof SMBExplorer)
			{
				f = (SMBExplorer) explorer[i];
				if(f.getServer().equals(server) && f.getUser().equals(user))
				{
					pager.snapToScreen(i);
					return;
				}
			}
		}
		for(Explorer e: explorerStack)
		{
			if(e instanceof SMBExplorer)
			{
				f = (SMBExplorer) e;
				if(f.getServer().equals(server) && f.getUser().equals(user))
				{
					swapExplorersWithStack(e);
					return;
				}
			}
		}
		dimList(currentView);
		SMBExplorer e = new SMBExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
		e.connect(server, user, pass, share, connectionListener);
	}
	
	/**
	 * Cloud sessions are matched through explorerEquals on the token key, then follow the same
	 * flow.
	 */
	private void  DropboxBookmarkManagerResult(Intent data)
	{
		String key = data.getStringExtra("tokenKey"), secret = data.getStringExtra("tokenSecret");
		DropboxExplorer f;
		for(int i = 0; i < explorer.length; i++)
		{
			if(explorer[i] instanceof DropboxExplorer)
			{
				f = (DropboxExplorer) explorer[i];
				if(f.explorerEquals(key))
				{
					pager.snapToScreen(i);
					return;
				}
			}
		}
		for(Explorer e: explorerStack)
		{
			if(e instanceof DropboxExplorer)
			{
				f = (DropboxExplorer) e;
				if(f.explorerEquals(key))
				{
					swapExplorersWithStack(e);
					return;
				}
			}
		}
		dimList(currentView);
		DropboxExplorer e = new DropboxExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
		browseListener.browseStarted(e);
		e.connect(key, secret, connectionListener);		
	}
	
	private void  BoxBookmarkManagerResult(Intent data)
	{
		String key = data.getStringExtra("tokenKey");
		BoxExplorer f;
		for(int i = 0; i < explorer.length; i++)
		{
			if(explorer[i] instanceof BoxExplorer)
			{
				f = (BoxExplorer) explorer[i];
				if(f.explorerEquals(key))
				{
					pager.snapToScreen(i);
					return;
				}
			}
		}
		for(Explorer e: explorerStack)
		{
			if(e instanceof BoxExplorer)
			{
				f = (BoxExplorer) e;
				if(f.explorerEquals(key))
				{
					swapExplorersWithStack(e);
					return;
				}
			}
		}
		dimList(currentView);
		BoxExplorer e = new BoxExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
		browseListener.browseStarted(e);
		e.connect(key, connectionListener);		
	}

	/**
	 * Exchanges the active panel's explorer with one from the stack. The chosen one is taken out
	 * and the current one goes on top. The panel then shows the chosen session's existing adapter,
	 * path bar, saved position and icon without browsing again.
	 */
	private void swapExplorersWithStack(Explorer inStack)
	{
		explorerStack.removeElement(inStack);
		explorerStack.add(explorer[currentView]);
		explorer[currentView] = inStack;
		setAdapter(explorer[currentView].getAdapter(), currentView);
		updatePathView(currentView);
		restorePosition(inStack.getCurrentDir(), currentView);
		explorerIcon[currentView].setImageResource(explorer[currentView].iconResId);
	}
	
	/**
	 * Builds the organize popup, and the order of ids decides enabling. Indexes 0 to 2 (cut, copy,
	 * delete) need checked items; 3 (paste) needs clipboard data; 4 (properties) needs checked
	 * items or a current directory object. Select and select all stay enabled.
	 */
	private View createOrganizeMenu()
	{
		View v = inflater.inflate(R.layout.organize_popup, null);
		int[] ids = new int[]{R.id.cut, R.id.copy, R.id.delete, R.id.paste, R.id.properties, R.id.select, R.id.select_all};
		View item;
		boolean noselection;
		if(listViews[currentView].hasSelectedItems())
		noselection = false;
		else
		noselection = true;
		for(int i = 0; i < ids.length; i++)
		{
			item = v.findViewById(ids[i]);
			item.setOnClickListener(this);
			if(i < 3 && noselection) item.setEnabled(false);
			else
			if(i == 3 && !ClipBoard.getInstance().hasData()) item.setEnabled(false);
			else
			if(i == 4 && noselection && explorer[currentView].getCurrentDirObj() == null) item.setEnabled(false);
		}
		((CheckBox)v.findViewById(R.id.organize_popup_select_checkbox)).setChecked(selectionMode);
		return v;
	}
	
	/**
	 * Shows the active session at the top and the stacked sessions below it. The active row hides
	 * its close button when the panel holds a local file explorer. Taps on background rows reach
	 * mOnItemClickListener, which swaps the chosen session in through panelsPopupListItemClick.
	 */
	private View createPanelList(int panel)
	{
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.panels_popup, null);
		// Popup width is the list width minus 60 px.
		container.setLayoutParams(new ViewGroup.LayoutParams(listViews[currentView].getWidth() - 60, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		View active = container.findViewById(R.id.active_panel_item);
		((TextView)active.findViewById(R.id.panels_popup_label)).setText(explorer[panel].getAbsolutePath());
		((ImageView)active.findViewById(R.id.panels_popup_icon)).setImageResource(explorer[panel].iconResId);
		if(explorer[panel] instanceof FileExplorer)
		active.findViewById(R.id.panels_popup_close).setVisibility(View.GONE);
		else
		active.findViewById(R.id.panels_popup_close).setOnClickListener(this);
		active.setOnClickListener(this);

		
		ListView list = (ListView) container.findViewById(R.id.panels_popup_background_list);
		container.findViewById(R.id.panels_popup_close_all).setOnClickListener(this);
		PanelPopupAdapter a = new PanelPopupAdapter(this, explorerStack);
		a.setCloseListener(this);
		list.setAdapter(a);
		list.setOnItemClickListener(mOnItemClickListener);
		if(explorerStack.isEmpty()) container.findViewById(R.id.panels_popup_background_label).setVisibility(View.GONE);
		return container;
	}

	/**
	 * Lists a root entry, then each storage device, with a divider before each device. Every row
	 * shares STORAGE_DEVICES_LIST_ITEM_ID and carries its path as a tag for onClick. Icons come
	 * from the StorageIcons styled array: index 0 for the root, the device's menu icon index
	 * otherwise.
	 */
	private View createStorageDevicesList()
	{
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);	
		l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		try
		{
			List<DeviceInfo> devices = StorageInfoManager.getInstance().getStorageDevices();
			View v = inflater.inflate(R.layout.iconic_list_item, l, false);
			v.setId(STORAGE_DEVICES_LIST_ITEM_ID);
			v.setTag("/");
			v.setOnClickListener(this);
			((TextView)v.findViewById(R.id.label)).setText("System root");
			TypedArray ta = obtainStyledAttributes(R.styleable.StorageIcons);
			((ImageView)v.findViewById(R.id.icon)).setImageDrawable(ta.getDrawable(0));
			l.addView(v);
			for(int i = 0, n = devices.size(); i < n; i++)
			{
				l.addView(inflater.inflate(R.layout.divider, l, false));				
				DeviceInfo info = devices.get(i);
				View deviceItem = inflater.inflate(R.layout.iconic_list_item, l, false);
				deviceItem.setTag(info.getPath());
				deviceItem.setId(STORAGE_DEVICES_LIST_ITEM_ID);
				deviceItem.setOnClickListener(this);
				((TextView)deviceItem.findViewById(R.id.label)).setText(info.getName());
				((ImageView)deviceItem.findViewById(R.id.icon)).setImageDrawable(ta.getDrawable(info.getMenuIconResource()));
				l.addView(deviceItem);
			}			
		} catch(IOException e)
		{
			// If listing the devices throws IOException, the layout is returned empty.
			e.printStackTrace();
		}
		return l;		
	}
	
	/**
	 * The radio child index follows the same order as the stored view modes, with the plain list
	 * (0) as the default. Picking a mode rebuilds the active panel through switchViewMode and
	 * closes both popups 100 ms later.
	 */
	private View createViewActionItem()
	{
		View container = inflater.inflate(R.layout.view_popup, null);
		RadioGroup r = (RadioGroup)container.findViewById(R.id.switch_view_radio);
		int child = 0;
		switch(explorer[currentView].getListItemResId())
		{
			case R.layout.grid_item:
				child = 2;
				break;
			case R.layout.grid_item_detailed:
				child = 3;
				break;
			case R.layout.list_item_detailed:
				child = 1;
				break;
		}
		((RadioButton) r.getChildAt(child)).setChecked(true);
		r.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				switch(checkedId)
				{
					case R.id.list_view_radio:
						switchViewMode(R.layout.list_item);
						break;
					case R.id.list_view_detailed_radio:
						switchViewMode(R.layout.list_item_detailed);
						break;
					case R.id.grid_view_radio:
						switchViewMode(R.layout.grid_item);
						break;
					case R.id.grid_view_detailed_radio:
						switchViewMode(R.layout.grid_item_detailed);
						break;
				}
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						viewPopup.dismiss();
						morePopup.dismiss();
					}
				}, 100);
			}
		});
		return container;		
	}
	
	/**
	 * The radio child index equals the sort mode: 0 name, 1 size, 2 date, 3 type. Each change is
	 * applied to the active list and saved under that panel's sort key.
	 */
	private View createSortActionItem()
	{
		View container = inflater.inflate(R.layout.sort_dialog, null);
		RadioGroup sortType = (RadioGroup) container.findViewById(R.id.sort_type); 
		((RadioButton) sortType.getChildAt(listViews[currentView].getSortMode())).setChecked(true);
		sortType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.file_name_sort:
						listViews[currentView].setSortMode(0);
						preferences.edit().putInt("sort_mode_" + currentView, 0).commit();
						break;
						
					case R.id.file_size_sort:
						listViews[currentView].setSortMode(1);
						preferences.edit().putInt("sort_mode_" + currentView, 1).commit();
						break;
						
					case R.id.file_date_sort:
						listViews[currentView].setSortMode(2);
						preferences.edit().putInt("sort_mode_" + currentView, 2).commit();
						break;
						
					case R.id.file_type_sort:
						listViews[currentView].setSortMode(3);
						preferences.edit().putInt("sort_mode_" + currentView, 3).commit();
						break;						
				}
			}
		});
		// The stored sort order value is likewise used directly as the child index of the order
		// group.
		RadioGroup sortOrder = (RadioGroup) container.findViewById(R.id.sort_order);
		((RadioButton) sortOrder.getChildAt(listViews[currentView].getSortOrder())).setChecked(true);
		sortOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.ascending_sort:
						listViews[currentView].setSortOrder(OrderedComparator.ASCENDING);
						preferences.edit().putInt("sort_order_" + currentView, OrderedComparator.ASCENDING).commit();
						break;
						
					case R.id.descending_sort:
						listViews[currentView].setSortOrder(OrderedComparator.DESCENDING);
						preferences.edit().putInt("sort_order_" + currentView, OrderedComparator.DESCENDING).commit();
						break;
				}
			}

		});
		return container;
	}
	
	/**
	 * Connects each jump target to onClick.
	 */
	private View createJumpActionItem(View root)
	{
		View l = inflater.inflate(R.layout.jump_dialog, (ViewGroup) findViewById(R.id.root_container), false);
		l.findViewById(R.id.jump_to_device).setOnClickListener(this);
		l.findViewById(R.id.jump_to_photos).setOnClickListener(this);
		l.findViewById(R.id.jump_to_downloads).setOnClickListener(this);
		l.findViewById(R.id.jump_to_network).setOnClickListener(this);
		l.findViewById(R.id.jump_to_bookmark).setOnClickListener(this);
		return l;		
	}
	
	private View createOptionsMenu()
	{
		View v = inflater.inflate(R.layout.more_popup, null);
		v.findViewById(R.id.search).setOnClickListener(this);
		v.findViewById(R.id.view).setOnClickListener(this);
		v.findViewById(R.id.sort).setOnClickListener(this);
		v.findViewById(R.id.operations).setOnClickListener(this);
		v.findViewById(R.id.manage_bookmarks).setOnClickListener(this);
		v.findViewById(R.id.settings).setOnClickListener(this);
		v.findViewById(R.id.exit).setOnClickListener(this);
		return v;
	}
	
	/**
	 * Appends every row of local_bookmarks, ordered by position, to the shared bookmarks list,
	 * creating the table first if it is missing. Columns are read by index: 0 id, 1 name, 2 path.
	 * Callers load only when the list is empty, so rows are not doubled.
	 */
	private void loadBookmarkList()
	{
		SQLiteDatabase db = openOrCreateDatabase("bookmarks.db", SQLiteDatabase.OPEN_READWRITE, null);
		db.execSQL("create table if not exists local_bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT UNIQUE, position INTEGER)");
		Cursor c = db.rawQuery("select * from local_bookmarks order by position asc", null);
		if(c.moveToFirst())
		{
			do
			{
				bookmarks.add(new LocalBookmark(c.getInt(0), c.getString(1), c.getString(2)));
			}
			while(c.moveToNext());
		}
		c.close();
		db.close();
	}
	
	/**
	 * Bookmarks the item at the given list position. The path column is UNIQUE, and a -1 from
	 * insertToDB is treated as an existing bookmark. On success the cache is cleared for reloading
	 * and the item name replaces % in the toast.
	 */
	private void addToBookmarks(int id)
	{
		CBItem f = explorer[currentView].getFileAtPosition(id);
		long pos = LocalBookmarksFragment.insertToDB(this, f.getName(), f.getAbsolutePath());
		LocalBookmarksFragment.closeDB();
		if(pos == -1)
		{
			Dialogs.showAlertDialog(this, R.string.Error, R.string.Bookmark_already_exists);
		}
		else
		{
			bookmarks.clear();
			String msg = getResources().getString(R.string.Added_to_bookmarks);
			Toast.makeText(this, msg.replace("%", f.getName()), Toast.LENGTH_SHORT).show();
		}
	}	
	
	private View createNewMenu()
	{
		View v = inflater.inflate(R.layout.new_menu_popup_list, (ViewGroup) findViewById(R.id.root_container), false);
		v.findViewById(R.id.new_file_button).setOnClickListener(this);
		v.findViewById(R.id.new_folder_button).setOnClickListener(this);
		v.findViewById(R.id.new_ftp_button).setOnClickListener(this);
		v.findViewById(R.id.new_sftp_button).setOnClickListener(this);
		v.findViewById(R.id.new_smb_button).setOnClickListener(this);
		v.findViewById(R.id.new_cloud_button).setOnClickListener(this);
		return v;
	}
	
	/**
	 * Flow for a new FTP connection: the bookmark dialog collects the details, the bookmark is
	 * saved, and a new explorer connects. connectionListener then places it in the active panel.
	 */
	private void openFtpSession()
	{
		FTPBookmarksFragment.newBookmark(this, new FTPBookmarksFragment.BookmarkReceiver()
		{
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user, String pass, String path)
			{
				FTPBookmarksFragment.insertToDB(SolidExplorer.this, name, type, server, port, user, pass, path);
				FTPBookmarksFragment.closeDB();
				FTPExplorer e = new FTPExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
				e.connect(server, port, type, user, pass, path, connectionListener);
			}
		});
	}
	
	private void openSftpSession()
	{
		SFTPBookmarksFragment.newBookmark(this, new SFTPBookmarksFragment.BookmarkReceiver()
		{
			@Override
			public void bookmarkCreated(String name, int type, String server, int port, String user, String pass, String path)
			{
				SFTPBookmarksFragment.insertToDB(SolidExplorer.this, name, type, server, port, user, pass, path);
				SFTPBookmarksFragment.closeDB();
				SFTPExplorer e = new SFTPExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
				e.connect(server, port, user, pass, path, connectionListener);
			}
		});
	}
	
	private void openSmbSession()
	{
		SMBBookmarksFragment.newBookmark(this, new SMBBookmarksFragment.BookmarkReceiver()
		{
			@Override
			public void bookmarkCreated(String name, String server, String user, String pass, String path)
			{
				// SMB bookmarks are stored with port 0.
				SMBBookmarksFragment.insertToDB(SolidExplorer.this, name, server, 0, user, pass, path);
				SMBBookmarksFragment.closeDB();
				SMBExplorer e = new SMBExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
				e.connect(server, user, pass, path, connectionListener);
			}
		});
	}
	
	/**
	 * Box bookmarks connect with the key alone; any other non-null bookmark is treated as a
	 * Dropbox bookmark and connects with key and secret. Each bookmark is saved before connecting.
	 * A null bookmark shows the cannot-connect message and undoes the dimming.
	 */
	private void openCloudSession()
	{
		CloudBookmarkCreator cbc = new CloudBookmarkCreator();
		cbc.show(getSupportFragmentManager(), new CloudBookmarkCreator.CloudBookmarkReceiver()
		{
			@Override
			public void bookmarkCreated(CloudBookmark b)
			{
				if(b != null && b.getType() == CloudBookmark.BOX)
				{
					BoxExplorer e = new BoxExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
					browseListener.browseStarted(e);
					CloudBookmarksFragment.insert(b);
					CloudBookmarksFragment.closeDB();
					e.connect(b.getKey(), connectionListener);
				}
				else
				if(b != null)
				{
					DropboxExplorer e = new DropboxExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
					browseListener.browseStarted(e);
					CloudBookmarksFragment.insert(b);
					CloudBookmarksFragment.closeDB();
					e.connect(b.getKey(), b.getSecretKey(), connectionListener);							
				}
				else
				{
					String msg = getResources().getString(R.string.Cannot_connect_to);
					Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, msg.replace("%", "Dropbox"));
					restoreList(currentView);
				}
			}
		});
	}
	
	/**
	 * With checked items, the explorer prepares the menu for a multiple selection by receiving
	 * position -1; the menu is still shown for the pressed position.
	 */
	public void createContextMenu(int position)
	{
		ContextMenu menu = new ContextMenu(this, R.style.Dialog);
		menu.setMenuItemClickListener(this);
		explorer[currentView].prepareContextMenu(menu, listViews[currentView].hasSelectedItems() ? -1 : position);
		menu.show(position);
	}

	/**
	 * Handles context menu choices for the active panel. Actions that can work on several items
	 * check hasSelectedItems first and otherwise use position.
	 */
	@Override
	public void menuItemClick(View v, int id, final int position)
	{
		switch (id)
		{
			case R.id.context_menu_open:
				OpenManager om = new OpenManager(this);
				om.openWithPrompt(explorer[currentView].getFileAtPosition(position));
				break;
				
			case R.id.context_menu_send:
				SendFileDialog sfd = new SendFileDialog(this, R.style.Dialog);
				// Each selected entry is cast to CBFile before sending.
				if(listViews[currentView].hasSelectedItems())
				{
					int[] ids = listViews[currentView].getCheckedIds();
					CBFile[] files = new CBFile[ids.length];
					for(int i = 0; i < ids.length; i++) files[i] = (CBFile) explorer[currentView].getFileAtPosition(ids[i]);
					sfd.show(files);
				}
				else
				sfd.show((CBFile)explorer[currentView].getFileAtPosition(position));
				break;
				
			// Browses the other panel's explorer to this item's path.
			case R.id.context_menu_open_in_op:
				int otherPanel = currentView == 0 ? 1 : 0;
				explorer[otherPanel].browseTo(explorer[currentView].getAbsolutePath(position));
				break;
				
			case R.id.context_menu_bookmark:
				addToBookmarks(position);
				break;
				
			case R.id.context_menu_cut:
				if(listViews[currentView].hasSelectedItems()) explorer[currentView].cut(listViews[currentView].getCheckedIds());
				else
				explorer[currentView].cut(position);
				break;
			
			case R.id.context_menu_copy:
				copy(position);					
				break;
		
			// Blank input shows an error. An unchanged name does nothing. A false result from
			// rename means the name already exists. Local panels are browsed again after a
			// successful rename.
			case R.id.context_menu_rename:
				Dialogs.showInputDialog(this, R.string.Enter_the_name, R.string.Rename_a_file, explorer[currentView].getFileName(position), false, new Dialogs.DialogDismissListener()
				{
					@Override
					public void dialogDismiss(Dialog d, int button, String input)
					{
						if(button == R.id.dialog_positive_button)
						{
							if(input.length() < 1)
								Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, R.string.Input_was_left_blank);
							else
							{
								CBItem f = explorer[currentView].getFileAtPosition(position);
								if(!input.equals(f.getName()))
								{
									d.dismiss();
									try
									{
										if(!explorer[currentView].rename(position, input))
										{
											String msg = getResources().getString(R.string.File_named_already_exists);
											Dialogs.showAlertDialog(SolidExplorer.this, R.string.File_exists, msg.replace("%", input));
										}
										else
										if(explorer[currentView] instanceof FileExplorer)
										{
											explorer[currentView].rebrowse();
										}
									} catch(Explorer.ExplorerException e)
									{
										e.printStackTrace();
										Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, e.getMessage());
									}
								}
							}
						}
						else
						d.dismiss();
					}
				});
				break;
				
			// Deletion always asks first. The message shows the count for a selection or the name
			// for a single item, and the selection is cleared after a confirmed multiple delete.
			case R.id.context_menu_delete:
				if(listViews[currentView].hasSelectedItems())
				{
					final int[] ids = listViews[currentView].getCheckedIds();
					String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_items);
					Dialogs.showConfirmDialog(this, msg.replace("%", String.valueOf(ids.length)), R.string.Confirm_delete, new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int button, String input)
						{
							d.dismiss();
							if(button == R.id.dialog_positive_button)
							{
								explorer[currentView].delete(ids);
								listViews[currentView].deselectAll();
							}
						}
					});
				}
				else
				{
					String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete);
					Dialogs.showConfirmDialog(this, msg.replace("%", explorer[currentView].getFileName(position)), R.string.Confirm_delete,
						new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int button, String input)
						{
							d.dismiss();
							if(button == R.id.dialog_positive_button) explorer[currentView].delete(position);
						}
					});
				}
				break;
				
			case R.id.context_menu_extract:
				extractArchive(this, (CBFile) explorer[currentView].getFileAtPosition(position), explorer[currentView].getCurrentDir());
				break;
				
			// Extracts into a folder named after the archive minus its last extension; for
			// example, photos.tar.gz goes to photos.tar inside the current directory.
			case R.id.context_menu_extract_to:
				CBFile archive = (CBFile) explorer[currentView].getFileAtPosition(position);
				String dir = explorer[currentView].getCurrentDir() + "/" + archive.getName().substring(0, archive.getName().lastIndexOf("."));
				extractArchive(this, archive, dir);					
				break;
				
			// Archives can only be created from the local file explorer. A selection gets the name
			// from getDirName; a single item gets its own name with the extension text removed.
			case R.id.context_menu_archive:
				String name;
				CBFile[] files;
				if(explorer[currentView] instanceof FileExplorer)
				{
					if(listViews[currentView].hasSelectedItems())
					{
						name = explorer[currentView].getDirName();
						int[] ids = listViews[currentView].getCheckedIds();
						files = new CBFile[ids.length];
						for(int i = 0; i < ids.length; i++) files[i] = (CBFile) explorer[currentView].getFileAtPosition(ids[i]);					
					}
					else
					{
						CBItem f = explorer[currentView].getFileAtPosition(position);
						String ext = Utils.getExtension(f);
						if(ext != null && ext.length() > 0)
						name = f.getName().replace(ext, "");
						else
						name = f.getName();
						files = new CBFile[]{(CBFile) explorer[currentView].getFileAtPosition(position)};
					}
					archiveFiles(this, files, explorer[currentView].getCurrentDir(), name);
				}
				else
				Dialogs.showAlertDialog(this, R.string.Error, R.string.You_cant_create_an_archive_here);
				break;
			
			case R.id.context_menu_props:
				if(listViews[currentView].hasSelectedItems()) showFilesInfo(listViews[currentView].getCheckedIds());
				else
				showFileInfo(position);
				break;
		}
	}
	
	/**
	 * Asks for name, type, compression and password, then hands the files to the matching
	 * Archiver, which creates the archive in dir. Failures show an alert on the given context.
	 */
	public static void archiveFiles(final Context c, final CBFile[] files, final String dir, final String archiveName)
	{
		ArchiveDialog d = new ArchiveDialog(c, R.style.Dialog);
		d.show(archiveName, new ArchiveDialog.Return()
		{
			@Override
			public void data(String name, int type, int compr, String pass)
			{
				try
				{
					Archiver ar = Archiver.getArchiver(type);
					ar.setCompression(compr);
					ar.create(files, dir, name, pass);
				} catch(Archive.ArchiveException e)
				{
					Dialogs.showAlertDialog(c, R.string.Error, e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The Archiver is chosen from the file. For a password-protected archive the user is asked for
	 * the password, and extraction runs only on the positive button; other archives extract with a
	 * null password.
	 */
	public static void extractArchive(Context c, final CBFile file, final String dir)
	{
		try
		{
			final Archiver am = Archiver.getArchiver(file);
			if(am.isPasswordProtected(file.getAbsolutePath()))
			{
				Dialogs.showInputDialog(c, R.string.Enter_the_password, R.string.Encrypted_archive, null, true, new Dialogs.DialogDismissListener()
				{
					@Override
					public void dialogDismiss(Dialog d, int button, String input)
					{
						d.dismiss();
						if(button == R.id.dialog_positive_button)
							am.extract(file, input, dir);
					}
				});
			}
			else
			am.extract(file, null, dir);
		} catch (Archive.ArchiveException e)
		{
			Dialogs.showAlertDialog(c, R.string.Error, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * A negative position comes from the organize popup. The checked items are copied, then both
	 * panels' checks are cleared.
	 */
	private void copy(int position)
	{
		if(position < 0 || listViews[currentView].hasSelectedItems())
		{
			explorer[currentView].copy(listViews[currentView].getCheckedIds());
			listViews[0].deselectAll();
			listViews[1].deselectAll();
		}
		else
		explorer[currentView].copy(position);
	}
	
	/**
	 * Unlike copy, the multiple-item path fills the clipboard directly with the checked items and
	 * the CUT action.
	 */
	private void cut(int position)
	{
		if(position < 0 || listViews[currentView].hasSelectedItems())
		{
			clipboard.setData(explorer[currentView].getFilesAtPositions(listViews[currentView].getCheckedIds()));
			clipboard.setAction(ClipBoard.CUT);
			listViews[0].deselectAll();
			listViews[1].deselectAll();
		}
		else
		explorer[currentView].cut(position);		
	}
	
	/**
	 * The properties screen gets the info extra, plus the source items through FileStat.setSource.
	 */
	private void showFileInfo(int position)
	{
		Intent i = new Intent(this, FileStat.class);
		i.putExtra("info", explorer[currentView].getFileInfo(position));
		FileStat.setSource(new CBItem[]{explorer[currentView].getFileAtPosition(position)});
		startActivity(i);
	}
	
	private void showFilesInfo(int[] positions)
	{
		Intent in = new Intent(this, FileStat.class);
		CBItem[] data = new CBItem[positions.length];
		for(int i = 0; i < positions.length; i++) data[i] = explorer[currentView].getFileAtPosition(positions[i]);
		in.putExtra("info", explorer[currentView].getFilesInfo(positions));
		FileStat.setSource(data);
		startActivity(in);
	}

	/**
	 * Handles a drop. A drop inside the source panel that is not on a folder does nothing. Within
	 * one panel, copy or move follows drop_in_panel_action. Across panels it follows
	 * drop_to_second_panel_action when the explorers pass instanceEquals; otherwise it always
	 * copies. Both settings default to move.
	 */
	private void onDrop(int srcPosition, int srcPanel, int dstPosition, boolean toFolder)
	{
		if(srcPanel != currentView || toFolder)
		{
			boolean copy = false;
			if(srcPanel == currentView)
				copy = preferences.getString("drop_in_panel_action", "move").equals("copy") ? true : false;
			else
			if(explorer[srcPanel].instanceEquals(explorer[currentView]))
				copy = preferences.getString("drop_to_second_panel_action", "move").equals("copy") ? true : false;
			else copy = true;
			// The source panel fills the clipboard. The active panel pastes 150 ms later, into the
			// hovered folder or into its current directory (-1).
			if(dragMode == MULTIPLE_DRAG)
			{
				if(copy)
					explorer[srcPanel].copy(listViews[srcPanel].getCheckedIds());
				else
					explorer[srcPanel].cut(listViews[srcPanel].getCheckedIds());
			}
			else
			{
				if(copy)
					explorer[srcPanel].copy(srcPosition);
				else
					explorer[srcPanel].cut(srcPosition);
			}
			if(toFolder)
				explorer[currentView].pasteDelayed(dstPosition, 150);
			else
				explorer[currentView].pasteDelayed(-1, 150);
		}
	}
	
	/**
	 * Changes the active panel's item layout and saves it under view_mode_1 or view_mode_2 for
	 * panel 0 or 1. The list view is rebuilt in place of the old one, given a new adapter, and the
	 * previously checked items are checked again.
	 */
	private void switchViewMode(int currentList)
	{
		SharedPreferences.Editor e = preferences.edit();
		e.putInt("view_mode_" + (currentView + 1), getViewModePrefId(currentList)).commit();
		int[] ids = listViews[currentView].getCheckedIds();
		explorer[currentView].setListItemResId(currentList);
		SolidView list = reloadListView(currentView);
		ViewGroup listContainer = (ViewGroup)(pager.getChildAt(currentView).findViewById(R.id.list_container));
		listContainer.removeViewAt(0);
		listContainer.addView((View)list, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listViews[currentView] = list;
		listViews[currentView].setAdapter(explorer[currentView].getNewAdapter(this));
		listViews[currentView].setCheckedIds(ids);
	}
	
	/**
	 * ZIP and RAR explorers open at once and replace the panel, keeping the old session on the
	 * stack. Construction errors show an alert.
	 */
	private void openZIP(String path, int panel)
	{		
		try
		{
			Explorer e = new ZipExplorer(panel, path, explorer[panel].getListItemResId(), browseListener, closeListener);
			replaceExplorer(e, panel, true);		
		}
		catch(Explorer.ExplorerException e)
		{
			e.printStackTrace();
			Dialogs.showAlertDialog(this, R.string.Error, e.getMessage());
		}
	}

	/**
	 * TAR archives are decompressed and read first, with a progress dialog. The explorer replaces
	 * the panel only when reading completes. On a read error the dialog closes and the panel is
	 * unchanged.
	 */
	private void openTAR(final String path, final int panel)
	{
		final TARExplorer e = new TARExplorer(panel, path, explorer[panel].getListItemResId(), browseListener, closeListener);
		e.decompressAndRead(new TARExplorer.ReadProgressListener()
		{
			@Override
			public void readStart()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						infoDialog = new FileOpProgressDialog(SolidExplorer.this);
						infoDialog.setTitle("Reading TAR entries");
						infoDialog.setOperationDescription("Reading TAR entries");
						infoDialog.setSource(path);
						infoDialog.show();
					}
				});
			}

			@Override
			public void readProgress(final long total, final long progress)
			{
				runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Whole percent of bytes read; for example, 300 of 1200 gives 25.
					final int p = (int)((float)progress * 100 / (float)total);
					infoDialog.operationProgress(p, null);
				}
			});
			}
			
			@Override
			public void readComplete()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						infoDialog.dismiss();
						replaceExplorer(e, panel, true);
					}
				});
			}
			
			@Override
			public void readError(String msg)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						infoDialog.dismiss();
					}
				});				
			}
		});
	}
	
	private void openRAR(String path, int panel)
	{
		try
		{
			Explorer e = new RARExplorer(panel, path, explorer[panel].getListItemResId(), browseListener, closeListener);
			replaceExplorer(e, panel, true);
		}
		catch(Explorer.ExplorerException e)
		{
			Dialogs.showAlertDialog(this, R.string.Error, e.getMessage());
			e.printStackTrace();
		}		
	}
	
	/**
	 * A tap on an entry stops filtering and multi-select. Directories are opened after saving the
	 * scroll position, .zip, .rar and tar variants open as archives, and anything else goes to
	 * fileOpener.
	 */
	protected void listItemClick(int position, int panel)
	{
		listFilters[currentView].stopFilter();
		exitMultiSelect();
		if(explorer[panel].isDirectory(position))
		{
			savePosition(explorer[panel].getCurrentDir(), panel);
			explorer[panel].browseTo(position);
		}
		else
		if(explorer[panel].getFileName(position).endsWith(".zip"))
		{		
			openZIP(explorer[panel].getAbsolutePath(position), panel);
		}
		else
		if(explorer[panel].getFileName(position).endsWith(".rar"))
		{
			openRAR(explorer[panel].getAbsolutePath(position), currentView);
		}
		else
		if(explorer[panel].getFileName(position).matches("^.*\\.(?i)(tar.gz|tgz|tar|tar.bz2)$"))
		{
			// The tar test ignores letter case after the last matched dot, so backup.TAR.GZ,
			// data.tgz and data.tar.bz2 all match.
			openTAR(explorer[panel].getAbsolutePath(position), currentView);
		}
		else
		explorer[panel].openFile(position, fileOpener);
	}
	
	/**
	 * Shows a new explorer in the panel. With putOnStack, the current explorer's scroll position
	 * is saved and it goes onto the stack. The list then dims and the new explorer starts browsing
	 * at -1; browseComplete shows the result.
	 */
	private void replaceExplorer(Explorer e, int panel, boolean putOnStack)
	{
		if(putOnStack)
		{
			savePosition(explorer[panel].getCurrentDir(), panel);
			explorerStack.add(explorer[panel]);
		}
		dimList(panel);
		explorer[panel] = e;
		explorer[panel].browseTo(-1);
		explorerIcon[panel].setImageResource(explorer[panel].iconResId);
	}

	/**
	 * An explorer shown in a panel is replaced by the top of the stack, and with an empty stack
	 * the panel is left as it is. A stacked explorer is simply removed.
	 */
	private void removeExplorer(Explorer e)
	{
		for(int i = 0; i < 2; i++)
		{
			if(explorer[i] == e)
			{
				popExplorerFromStack(i);
				return;
			}
		}
		for(Explorer ex: explorerStack)
		{
			if(ex == e)
			{
				explorerStack.remove(e);
				return;
			}
		}
	}
	
	private void popExplorerFromStack(int panel)
	{
		if(!explorerStack.isEmpty())
		{
			Explorer e = explorerStack.pop();
			explorer[panel] = e;
			setAdapter(explorer[panel].getAdapter(), panel);
			updatePathView(panel);
			restorePosition(e.getCurrentDir(), panel);
			explorerIcon[panel].setImageResource(explorer[panel].iconResId);
		}
	}
	
	/**
	 * Rebuilds the clickable path bar. The path is split into segments whose tags build up the
	 * full path; with /mnt/sdcard as a device, /mnt/sdcard/DCIM/Camera gives DCIM and Camera,
	 * tagged /mnt/sdcard/DCIM and /mnt/sdcard/DCIM/Camera. A local path on no known device starts
	 * with a root button tagged /.
	 */
	protected void updatePathView(int view)
	{
		LinearLayout l = (LinearLayout) pager.getChildAt(view).findViewById(R.id.topbar_path);
		String absPath, devicePath = null;
		l.removeAllViews();
		absPath = explorer[view].getAbsolutePath();
		TextView b = (TextView) inflater.inflate(R.layout.path_text, l, false);
		b.setOnClickListener(onPathClickListener);
		ImageView sep;
		DeviceInfo device = StorageInfoManager.getInstance().getStorageDeviceForPath(absPath);
		Drawable icon;
		if(device != null)
		{
			devicePath = device.getPath();
			// A path on a known storage device starts with the device's icon button; that button
			// shows the device's name only when the path is exactly the device root.
			absPath = absPath.substring(devicePath.length());
			if(absPath.length() == 0)
			b.setText(device.getName());
			b.setTag(devicePath);
			icon = getResources().getDrawable(device.getIconResource());
			icon.setBounds(new Rect(0, 0, Utils.convertDpToPx(this, 25), Utils.convertDpToPx(this, 25)));
			b.setCompoundDrawables(icon, null, null, null);
			b.setCompoundDrawablePadding(7);
			sep = (ImageView) inflater.inflate(R.layout.path_separator, l, false);
			l.addView(b);
			l.addView(sep);
		}
		else
		if(explorer[view] instanceof FileExplorer)
		{
			// The root text appears only when the path is just /.
			if(absPath.length() == 1) b.setText(R.string.System_root);
			b.setTag("/");
			icon = getResources().getDrawable(R.drawable.root);
			icon.setBounds(new Rect(0, 0, Utils.convertDpToPx(this, 25), Utils.convertDpToPx(this, 25)));
			b.setCompoundDrawables(icon, null, null, null);
			b.setCompoundDrawablePadding(7);
			sep = (ImageView) inflater.inflate(R.layout.path_separator, l, false);
			l.addView(b);
			l.addView(sep);
		}
		String[] path = absPath.split("/");
		String tag = devicePath == null ? "" : devicePath;
		for(int i = 0; i < path.length; i++)
		{
			// Empty pieces from leading or doubled slashes are skipped.
			if(!path[i].equals(""))
			{
				tag += "/" + path[i];
				b = (TextView) inflater.inflate(R.layout.path_text, l, false);
				b.setOnClickListener(onPathClickListener);
				b.setText(path[i]);
				b.setTag(tag);
				sep = (ImageView) inflater.inflate(R.layout.path_separator, l, false);
				l.addView(b);
				l.addView(sep);
			}
		}
		
		// Scrolls the bar to its right end after 250 ms, once the new segments are laid out, so
		// the deepest folder stays visible.
		final HorizontalScrollView v = (HorizontalScrollView) pager.getChildAt(view).findViewById(R.id.topbar_scroll);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				v.fullScroll(View.FOCUS_RIGHT);
			}
		}, 250);
	}
	
	private void vibrate(int time)
	{
		Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibe.vibrate(time);
	}
	
	/**
	 * A long press on back exits at once with a short vibration.
	 */
	public boolean onKeyLongPress(int code, KeyEvent e)
	{
		boolean handled = true;
		if(code == KeyEvent.KEYCODE_BACK)
		{
			vibrate(30);
			finish();
		}
		else
		if(code == KeyEvent.KEYCODE_SEARCH)
		{
			vibrate(20);
			Toast.makeText(this, "Search long press", Toast.LENGTH_SHORT).show();
		}
		else
		handled = super.onKeyLongPress(code, e);
		return handled;
	}
	
	/**
	 * Search and letter keys start the panel filter with the key event. Menu toggles the more
	 * popup, creating a new one only when none exists or none is showing.
	 */
	public boolean onKeyDown(int code, KeyEvent e)
	{
		boolean handled = true;
		if(code == KeyEvent.KEYCODE_SEARCH ||
		  (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z))
		{
			listFilters[currentView].startFilter(e);
		}
		else
		if(code == KeyEvent.KEYCODE_MENU)
		{
			if(null == morePopup || !morePopup.isShowing())
			morePopup = new QuickAction(moreButton, createOptionsMenu());
			if(morePopup.isShowing()) morePopup.dismiss();
			else
			{ 	  
				Rect area = new Rect();
				pager.getGlobalVisibleRect(area);
				morePopup.show(area, orientation == Configuration.ORIENTATION_LANDSCAPE);
			}  
		}
		else
		handled = super.onKeyDown(code, e);
		return handled;
	}
	
	/**
	 * Back first ends filtering, then goes up one level. At the top of a local tree it needs two
	 * presses to exit; at the top of any other session it closes that session.
	 */
	@Override
	public void onBackPressed()
	{
		if(listFilters[currentView].isFiltering()) listFilters[currentView].stopFilter();
		else
		{
			if(!explorer[currentView].upOneLevel())
			{
				if(explorer[currentView] instanceof FileExplorer)
				{
					if(backPressed)
					{
						finish();
						return;
					}
					else
					{
						Toast.makeText(this, "Press once again to exit", Toast.LENGTH_SHORT).show();
						backPressed = true;
						return;
					}
				}
				else explorer[currentView].close();
			}
			backPressed = false;
		}
	}
	
	/**
	 * Also clears isScrolling, so a pager snap started during a drag ends the scroll throttle when
	 * the switch completes.
	 */
	public void changeActiveView(int view)
	{
		currentView = view;
		screenIndicators[view].setChecked(true);
		isScrolling = false;
	}

	/**
	 * Prepares the drag view when a drag starts and blocks pager swiping until onDrop. With more
	 * than one checked item it builds a stack of up to four icons; otherwise it copies the touched
	 * icon's drawable.
	 */
	public void onDrag(ImageView icon)
	{
		pager.disabled(true);
		SolidView lv = listViews[currentView];
		if(lv.checkedItemCount() > 1)
		{ 
			// multiple drag
			dragView = findViewById(R.id.multiple_drag_view);
			IconFactory icons = IconFactory.getInstance();
			ThumbnailManager th = ThumbnailManager.getInstance();
			ImageView[] dragIcons = new ImageView[]
			{	(ImageView)dragView.findViewById(R.id.multiple_drag_icon1), (ImageView)dragView.findViewById(R.id.multiple_drag_icon2),
				(ImageView)dragView.findViewById(R.id.multiple_drag_icon3), (ImageView)dragView.findViewById(R.id.multiple_drag_icon4)};
			int[] positions = lv.getCheckedIds();
			CBItem f;
			String key;
			for(int i = 0; i < positions.length && i < 4; i++)
			{
				f = explorer[currentView].getFileAtPosition(positions[i]);
				key = Utils.getExtension(f);
				// A null extension is drawn as a folder. Extensions matching the image, video and
				// apk pattern show a thumbnail; the rest use the IconFactory icon for the
				// extension.
				if(key == null)
				{
					dragIcons[i].setImageDrawable(icons.getDrawable(this, "dir"));
					dragIcons[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);						
				}
				else
				if(key.matches("^.*\\.(?i)(jpg|gif|png|bmp|jpeg|apk|avi|mp4|3gp)$"))
				{
					dragIcons[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
					dragIcons[i].setImageDrawable(new BitmapDrawable(th.getBitmap(this, currentView, explorer[currentView].getAbsolutePath(positions[i]))));
				}
				else
				{
					dragIcons[i].setImageDrawable(icons.getDrawable(this, key));
					dragIcons[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			dragMode = MULTIPLE_DRAG;
		}
		else
		{ 
			// single drag
			dragView = findViewById(R.id.drag_icon);
			((ImageView)dragView).setImageDrawable(icon.getDrawable());
			((ImageView)dragView).setScaleType(icon.getScaleType());
			dragMode = SINGLE_DRAG;
		}
		// Negative right and bottom margins let the drag view be placed past the parent's edges.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
		layout.alignWithParent = true;
		layout.bottomMargin = -100;
		layout.rightMargin = -100;
		openFolder = getResources().getDrawable(R.drawable.folder_open);
	}
	
	/**
	 * Pacer for drag auto-scroll. It sleeps time ms, clears isScrolling, then waits until onDrag
	 * notifies it, repeating for the life of the thread. Interrupts are swallowed and the loop
	 * continues.
	 */
	class Sleeper extends Thread
	{
		int time;

		public Sleeper(int time)
		{
			this.time = time;
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(time);
					isScrolling = false;
					synchronized(this)
					{
						wait();
					}
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}

	public boolean isInDragMode()
	{
		return isInDragMode;
	}
	
	/**
	 * Replays two motion events on the active list 1 ms later.
	 */
	public void passEvents(final MotionEvent e1, final MotionEvent e2)
	{
		listViews[currentView].postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				listViews[currentView].dispatchTouchEvent(e1);
				listViews[currentView].dispatchTouchEvent(e2);
			}
		}, 1);
	}

	/**
	 * True for both list layouts and for the detailed grid; only the plain grid gives false.
	 */
	public boolean isInListMode()
	{
		int list = explorer[currentView].getListItemResId();
		return (list == LIST || list == LIST_DETAILED || list == GRID_DETAILED) ? true : false;
	}
	
	/**
	 * Panel index of a shown explorer, or -1 when the explorer is stacked or not yet placed.
	 */
	private int determinePanel(Explorer e)
	{
		int panel = -1;
		if(explorer[0] == e) panel = 0;
		else
		if(explorer[1] == e) panel = 1;
		return panel;
	}
	
	/**
	 * Saved positions are used once: applied, then forgotten.
	 */
	private void restorePosition(String dir, int panel)
	{
		if(listPosHistory[panel].get(dir) != null)
		{
			listViews[panel].setSelection(listPosHistory[panel].get(dir));
			listPosHistory[panel].remove(dir);					
		}
	}
	
	/**
	 * Keyed by directory path for each panel; a later save for the same path overwrites the
	 * earlier one.
	 */
	private void savePosition(String path, int panel)
	{
		listPosHistory[panel].put(path, listViews[panel].getFirstVisiblePosition());
	}
	
	public SolidView getCurrentList()
	{
		return listViews[currentView];
	}

	public SolidView getListAt(int view)
	{
		return listViews[view];
	}

	public int getCurrentListResId()
	{
		return currentListResId;
	}

	public void setAdapter(IconicAdapter a, int panel)
	{
		listViews[panel].setAdapter(a);		
	}
	
	/**
	 * Fades the list out and replaces it with the progress circle when the animation ends. Skipped
	 * when the circle is already visible, so repeated calls do not restart the fade.
	 */
	private void dimList(final int panel)
	{
		if(browseProgressViews[panel].getVisibility() == View.GONE)
		{
			Animation a = AnimationUtils.loadAnimation(this, R.anim.disappear);
			a.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{}

				@Override
				public void onAnimationRepeat(Animation animation)
				{}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					listViews[panel].setVisibility(View.INVISIBLE);
					browseProgressViews[panel].setVisibility(View.VISIBLE);
				}
			});
			listViews[panel].startAnimation(a);
		}
	}
	
	/**
	 * Cancels any pending fade-out, then fades the list back in and hides the progress circle at
	 * the end.
	 */
	private void restoreList(final int panel)
	{
		if(listViews[panel].getAnimation() != null) listViews[panel].getAnimation().cancel();
		Animation a = AnimationUtils.loadAnimation(this, R.anim.appear);
		a.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{}

			@Override
			public void onAnimationRepeat(Animation animation)
			{}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				listViews[panel].setVisibility(View.VISIBLE);
				browseProgressViews[panel].setVisibility(View.GONE);
			}
		});
		listViews[panel].startAnimation(a);
	}

	/**
	 * Slides the active panel's selection bar in; does nothing if it is already visible.
	 */
	public void enterMultiSelect()
	{
		if(selectionBars[currentView].getVisibility() != View.VISIBLE)
		{
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_up);
			selectionBars[currentView].startAnimation(a);
			selectionBars[currentView].setVisibility(View.VISIBLE);			
		}
	}

	/**
	 * Leaving multi-select also turns off tap-to-select mode, but only if the bar was showing.
	 */
	public void exitMultiSelect()
	{
		if(selectionBars[currentView].getVisibility() == View.VISIBLE)
		{
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			selectionBars[currentView].startAnimation(a);
			selectionBars[currentView].setVisibility(View.GONE);
			selectionMode = false;
		}
	}

	/**
	 * Central click handler for toolbar buttons, popups, the selection bar and the panels popup.
	 * Most popups are dismissed shortly after their action starts.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.selection_select_all:
				listViews[currentView].selectAll();
				break;
				
			case R.id.selection_select_inverse:
				listViews[currentView].selectInverse();
				break;
				
			case R.id.selection_deselect:
				listViews[currentView].deselectAll();
				break;

			// The panels popup is anchored to the icon and uses the active list's visible area.
			case R.id.explorer_icon:				
				Rect r = new Rect();
				listViews[currentView].getGlobalVisibleRect(r);
				panelsPopup = new QuickAction(v, createPanelList(currentView));
				panelsPopup.show(r, false);
				break;
		
			// Sub-popups are anchored to jumpButton, with the tapped item's screen rectangle
			// passed as the anchor area.
			case R.id.jump_to_device:
				{
					View view = createStorageDevicesList();
					Rect area = new Rect(), anchorRect;
					pager.getGlobalVisibleRect(area);
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
					jumpToDevicePopup = new QuickAction(jumpButton, view);
					jumpToDevicePopup.show(area, anchorRect, orientation == Configuration.ORIENTATION_LANDSCAPE);
					break;
				}
			case R.id.jump_to_photos:
				jumpToDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
				dismissPopup(jumpPopup);
				break;
				
			case R.id.jump_to_downloads:
				jumpToDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
				dismissPopup(jumpPopup);
				break;
				
			// A storage row's tag is its path. Both the device popup and the jump popup are closed
			// 20 ms later.
			case STORAGE_DEVICES_LIST_ITEM_ID:
			{
				String path = (String) v.getTag();
				jumpToDirectory(path);
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						jumpToDevicePopup.dismiss();
						jumpPopup.dismiss();
					}
				}, 20);
				break;
			}
			case R.id.jump_to_network:
				{
					LinearLayout networkMenu = (LinearLayout) inflater.inflate(R.layout.jump_dialog_network, null);
					networkMenu.findViewById(R.id.jump_to_ftp).setOnClickListener(this);
					networkMenu.findViewById(R.id.jump_to_sftp).setOnClickListener(this);
					networkMenu.findViewById(R.id.jump_to_lan).setOnClickListener(this);
					networkMenu.findViewById(R.id.jump_to_cloud).setOnClickListener(this);
					Rect area = new Rect(), anchorRect;
					pager.getGlobalVisibleRect(area);
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
					jumpNetworkPopup = new QuickAction(jumpButton, networkMenu);
					jumpNetworkPopup.show(area, anchorRect, orientation == Configuration.ORIENTATION_LANDSCAPE);
					break;
				}
			case R.id.jump_to_bookmark:
				{
					ViewGroup bookmarksMenu = (ViewGroup) inflater.inflate(R.layout.bookmarks_popup, null);
					// Bookmarks are loaded from the database when the cache is empty. If the list
					// is still empty, the empty label is shown instead of the list.
					if(bookmarks.isEmpty()) loadBookmarkList();
					ListView list = (ListView)bookmarksMenu.findViewById(R.id.popup_bookmark_list);
					if(bookmarks.isEmpty())
					{
						list.setVisibility(View.GONE);
						bookmarksMenu.findViewById(R.id.popup_bookmark_empty).setVisibility(View.VISIBLE);
					}
					else
					{					
						list.setAdapter(new BookmarkAdapter(v.getContext(), R.layout.bookmark_popup_item, R.id.bookmark_name, bookmarks));
						list.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// A bookmark's description is used as the path to browse.
								explorer[currentView].browseTo(((Bookmark) parent.getAdapter().getItem(position)).getDescription());
								dismissPopup(jumpBookmarkPopup);
								dismissPopup(jumpPopup);
							}
						});
					}
					Rect area = new Rect(), anchorRect;
					pager.getGlobalVisibleRect(area);
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
					jumpBookmarkPopup = new QuickAction(jumpButton, bookmarksMenu);
					jumpBookmarkPopup.show(area, anchorRect, orientation == Configuration.ORIENTATION_LANDSCAPE);
					break;
				}

			// Network jumps open BookmarkManager on a single fragment, and the picked bookmark
			// comes back through onActivityResult.
			case R.id.jump_to_ftp:
				{
					Intent intent = new Intent(v.getContext(), BookmarkManager.class);
					intent.setAction("single");
					intent.putExtra("fragment_name", FTPBookmarksFragment.class.getName());
					startActivityForResult(intent, MANAGE_BOOKMARKS);
					dismissPopup(jumpNetworkPopup);
					dismissPopup(jumpPopup);
				}
				break;
				
			case R.id.jump_to_sftp:
				{
					Intent intent = new Intent(v.getContext(), BookmarkManager.class);
					intent.setAction("single");
					intent.putExtra("fragment_name", SFTPBookmarksFragment.class.getName());
					startActivityForResult(intent, MANAGE_BOOKMARKS);
					dismissPopup(jumpNetworkPopup);
					dismissPopup(jumpPopup);
				}
				break;
				
			case R.id.jump_to_cloud:
				{
					Intent intent = new Intent(v.getContext(), BookmarkManager.class);
					intent.setAction("single");
					intent.putExtra("fragment_name", CloudBookmarksFragment.class.getName());
					startActivityForResult(intent, MANAGE_BOOKMARKS);
					dismissPopup(jumpNetworkPopup);
					dismissPopup(jumpPopup);
				}
				break;					

			case R.id.jump_to_lan:
				{
					Intent intent = new Intent(v.getContext(), BookmarkManager.class);
					intent.setAction("single");
					intent.putExtra("fragment_name", SMBBookmarksFragment.class.getName());
					startActivityForResult(intent, MANAGE_BOOKMARKS);
					dismissPopup(jumpNetworkPopup);
					dismissPopup(jumpPopup);
				}
				break;
				
			case R.id.toolbar_button_new:
				Rect r2 = new Rect();
				pager.getGlobalVisibleRect(r2);
				newPopup = new QuickAction(v, createNewMenu());
				newPopup.show(r2, orientation == Configuration.ORIENTATION_LANDSCAPE);
				break;
				
			case R.id.toolbar_button_organize:				
				Rect r3 = new Rect();
				pager.getGlobalVisibleRect(r3);
				organizePopup = new QuickAction(v, createOrganizeMenu());
				organizePopup.show(r3, orientation == Configuration.ORIENTATION_LANDSCAPE);
				break;

			case R.id.toolbar_button_filter:
				listFilters[currentView].startFilter(null);
				break;
					
			// jumpButton and moreButton are captured on first use as popup anchors.
			case R.id.toolbar_button_jump:
				if(jumpButton == null) jumpButton = v;
				Rect r4 = new Rect();
				pager.getGlobalVisibleRect(r4);
				jumpPopup = new QuickAction(v, createJumpActionItem(v));
				jumpPopup.show(r4, orientation == Configuration.ORIENTATION_LANDSCAPE);
				break;

			case R.id.toolbar_button_menu:
				if(moreButton == null) moreButton = v;
				Rect r5 = new Rect();
				pager.getGlobalVisibleRect(r5);
				morePopup = new QuickAction(v, createOptionsMenu());
				morePopup.show(r5, orientation == Configuration.ORIENTATION_LANDSCAPE);
				break;

			// Search starts in the active panel's directory only when that panel holds a local
			// file explorer. REORDER_TO_FRONT brings a running search screen forward instead of
			// starting a new one.
			case R.id.search:
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						morePopup.dismiss();
					}
				}, 100);
				Intent intent = new Intent(this, SearchActivity.class);
				if(explorer[currentView] instanceof FileExplorer)
					intent.putExtra("dir", explorer[currentView].getCurrentDir());
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;				

				case R.id.view:				
					Rect r7 = new Rect();
					listViews[currentView].getGlobalVisibleRect(r7);
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
					viewPopup = new QuickAction(moreButton, createViewActionItem());
					viewPopup.show(r7, anchorRect, orientation == Configuration.ORIENTATION_LANDSCAPE);
					break;

				case R.id.sort:				
					Rect r8 = new Rect();
					listViews[currentView].getGlobalVisibleRect(r8);
					int[] loc1 = new int[2];
					v.getLocationOnScreen(loc1);
					Rect anchorRect1 = new Rect(loc1[0], loc1[1], loc1[0] + v.getWidth(), loc1[1] + v.getHeight());
					sortPopup = new QuickAction(moreButton, createSortActionItem());
					sortPopup.show(r8, anchorRect1, orientation == Configuration.ORIENTATION_LANDSCAPE);
					break;
					
				case R.id.operations:
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							morePopup.dismiss();
						}
					}, 100);
					intent = new Intent(this, OperationsActivity.class);
					startActivity(intent);
					break;
					
				case R.id.manage_bookmarks:
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							morePopup.dismiss();
						}
					}, 100);
					intent = new Intent(this, BookmarkManager.class);
					startActivityForResult(intent, MANAGE_BOOKMARKS);
					break;
					
				case R.id.settings:
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							morePopup.dismiss();
						}
					}, 100);
					intent = new Intent(this, Settings.class);
					startActivity(intent);
					break;
					
				case R.id.exit:
					finish();
					break;
					
				// New folder: the name is appended to the current directory. An existing name
				// shows a message and leaves the input dialog open; otherwise the folder is
				// created and added to the adapter without browsing again.
				case R.id.new_folder_button:
				{
					Dialogs.showInputDialog(this, R.string.Enter_the_name, R.string.New_folder, null, false, new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int button, String input)
						{
							String path = explorer[currentView].getCurrentDir() + "/" + input;
							if(button == R.id.dialog_positive_button)
							{
								CBItem f = explorer[currentView].getFileInstance(path, null);
								if(f.exists())
								{
									String msg = getResources().getString(R.string.File_named_already_exists);
									Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, msg.replace("%", f.getName()));
								}
								else
								{
									d.dismiss();
									try
									{
										if(!f.mkdir())
											Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, R.string.Can_not_create_the_directory);
										else
											explorer[currentView].getAdapter().add(f);
									} catch(Explorer.ExplorerException e)
									{
										e.printStackTrace();
										Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, e.getMessage());
									}
								}
							}
							else
								d.dismiss();
						}
					});
					dismissPopup(newPopup);
					break;
				}
				// New file follows the same rules as new folder, using mkfile.
				case R.id.new_file_button:
				{
					Dialogs.showInputDialog(this, R.string.Enter_the_name, R.string.New_file, null, false, new Dialogs.DialogDismissListener()
					{
						@Override
						public void dialogDismiss(Dialog d, int button, String input)
						{
							String path = explorer[currentView].getCurrentDir() + "/" + input;
							if(button == R.id.dialog_positive_button)
							{
								CBItem f = explorer[currentView].getFileInstance(path, null);
								if(f.exists())
								{
									String msg = getResources().getString(R.string.File_named_already_exists);
									Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, msg.replace("%", f.getName()));
								}
								else
								{
									d.dismiss();
									try
									{
										if(!f.mkfile())
											Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, R.string.Can_not_create_the_file);
										else
											explorer[currentView].getAdapter().add(f);
									} catch(Explorer.ExplorerException e)
									{
										e.printStackTrace();
										Dialogs.showAlertDialog(SolidExplorer.this, R.string.Error, e.getMessage());
									}
								}
							}
							else
								d.dismiss();
						}
					});
					dismissPopup(newPopup);
					break;
				}
					
				case R.id.new_ftp_button:
				{
					openFtpSession();
					dismissPopup(newPopup);
					break;
				}
				case R.id.new_sftp_button:
				{
					openSftpSession();
					dismissPopup(newPopup);
					break;
				}
				case R.id.new_smb_button:
				{
					openSmbSession();
					dismissPopup(newPopup);
					break;
				}
				case R.id.new_cloud_button:
				{
					openCloudSession();
					dismissPopup(newPopup);
					break;
				}
				// Organize actions pass -1, so copy and cut work on the checked items.
				case R.id.cut:
					cut(-1);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;
					
				case R.id.copy:
					copy(-1);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;
					
				// Passing -1 pastes into the current directory.
				case R.id.paste:
					explorer[currentView].paste(-1);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;
					
				// Delete from the organize popup works only on checked items; with none it just
				// closes the popup.
				case R.id.delete:					
					final int[] ids = listViews[currentView].getCheckedIds();
					if(ids.length > 0)
					{
						String msg = getResources().getString(R.string.Are_you_sure_you_want_to_delete_items);
						Dialogs.showConfirmDialog(this, msg.replace("%", String.valueOf(ids.length)), R.string.Confirm_delete,
								new Dialogs.DialogDismissListener()
						{
							@Override
							public void dialogDismiss(Dialog d, int button, String input)
							{
								d.dismiss();
								if(button == R.id.dialog_positive_button)
								{
									explorer[currentView].delete(ids);
									listViews[currentView].deselectAll();
								}
							}
						});
					}
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;
					
				case R.id.properties:		
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					if(listViews[currentView].hasSelectedItems()) showFilesInfo(listViews[currentView].getCheckedIds());
					else
					showFileInfo(-1);
										
					break;
					
				// Toggles tap-to-select mode for mOnItemClickListener; the organize checkbox shows
				// it the next time the popup opens.
				case R.id.select:
					selectionMode = !selectionMode;
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;
					
				case R.id.select_all:
					listViews[currentView].selectAll();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							organizePopup.dismiss();
						}
					}, 20);
					break;					
					
				// Close all: stacked non-local sessions are first collected into a separate list,
				// so the closing loop walks that list rather than explorerStack. The active
				// session is closed too if it is not local, and the popup header then reads the
				// panel's explorer again for its label and icon.
				case R.id.panels_popup_close_all:
					final List<Explorer> delete = new ArrayList<Explorer>();
					for(Explorer el: explorerStack)
						if(!(el instanceof FileExplorer)) delete.add(el);
					if(!(explorer[currentView] instanceof FileExplorer))
					{
						explorer[currentView].close();
						((TextView)panelsPopup.findViewById(R.id.panels_popup_label)).setText(explorer[currentView].getAbsolutePath());
						((ImageView)panelsPopup.findViewById(R.id.panels_popup_icon)).setImageResource(explorer[currentView].iconResId);
						panelsPopup.findViewById(R.id.panels_popup_close).setVisibility(View.GONE);
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							for(Explorer el: delete) el.close();
							delete.clear();
							ListView lv = (ListView) (panelsPopup.findViewById(R.id.panels_popup_background_list));
							PanelPopupAdapter a = (PanelPopupAdapter) lv.getAdapter();
							a.notifyDataSetChanged();
							panelsPopup.findViewById(R.id.panels_popup_background_label).setVisibility(View.GONE);
						}
					});
					
					break;

				case R.id.active_panel_item:
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							panelsPopup.dismiss();
						}
					}, 20);
					break;
					
				// A close button in the active row closes the panel's session and refreshes the
				// row. In a background row it closes the stacked session at that list position.
				case R.id.panels_popup_close:
				{
					View item = (View) v.getParent();
					if(item.getId() == R.id.active_panel_item)
					{
						explorer[currentView].close();
						((TextView)item.findViewById(R.id.panels_popup_label)).setText(explorer[currentView].getAbsolutePath());
						((ImageView)item.findViewById(R.id.panels_popup_icon)).setImageResource(explorer[currentView].iconResId);
						if(explorer[currentView] instanceof FileExplorer)
							item.findViewById(R.id.panels_popup_close).setVisibility(View.GONE);
						else
							item.findViewById(R.id.panels_popup_close).setOnClickListener(this);
						ListView lv = (ListView) (panelsPopup.findViewById(R.id.panels_popup_background_list));
						((PanelPopupAdapter)lv.getAdapter()).notifyDataSetChanged();
					}
					else
					{
						ListView lv = (ListView) item.getParent();
						PanelPopupAdapter a = (PanelPopupAdapter) lv.getAdapter();
						int position = lv.getPositionForView(item);
						a.getItem(position).close();
						a.notifyDataSetChanged();
						if(a.isEmpty())
							panelsPopup.findViewById(R.id.panels_popup_background_label).setVisibility(View.GONE);
					}
					break;
				}
		}
	}

	/**
	 * Background rows map by position to explorerStack elements.
	 */
	private void panelsPopupListItemClick(int position, View view)
	{
		swapExplorersWithStack(explorerStack.elementAt(position));
		panelsPopup.dismiss();
	}

	/**
	 * Dismissal runs 100 ms later on the pager's message queue.
	 */
	private void dismissPopup(final QuickAction popup)
	{
		pager.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				popup.dismiss();
			}
		}, 100);
	}
	
	/**
	 * Jumps to a local directory in the active panel. A non-local panel is pushed onto the stack
	 * and replaced by the first stacked local explorer, or by a new FileExplorer if there is none.
	 */
	private void jumpToDirectory(String dir)
	{
		if(!(explorer[currentView] instanceof FileExplorer))
		{
			for(Explorer e: explorerStack)
			{
				if(e instanceof FileExplorer)
				{
					explorerStack.removeElement(e);
					explorerStack.add(explorer[currentView]);
					explorer[currentView] = e;
					explorer[currentView].browseTo(dir);
					explorerIcon[currentView].setImageResource(explorer[currentView].iconResId);
					return;
				}
			}
			Explorer e = new FileExplorer(currentView, explorer[currentView].getListItemResId(), browseListener, closeListener);
			explorerStack.add(explorer[currentView]);
			explorer[currentView] = e;
			explorer[currentView].browseTo(dir);
			explorerIcon[currentView].setImageResource(explorer[currentView].iconResId);
		}
		else
		explorer[currentView].browseTo(dir);
	}
	
    /**
     * Expiry check on a background thread. The current time comes from an SNTP server and is
     * stored; if that fails, the stored time is used, raised to the device clock when the clock is
     * later. Past the fixed cutoff, an alert appears, and dismissing it finishes the activity.
     */
    private Runnable networkTimeChecker = new Runnable() 
    {
		@Override
		public void run() 
		{
			long time = 0, timeout;
			Calendar c = Calendar.getInstance();
			c.set(2012, 3, 24, 20, 00); // April 24 2012, 20:00
			timeout = c.getTimeInMillis();
			try 
			{
				time = SntpClient.getServerTime("0.pl.pool.ntp.org");
				preferences.edit().putLong("time", time).commit();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// The fallback keeps the stored value from going backwards: with 1000 stored and a
			// clock of 900, 1000 is used; with a clock of 1200, 1200 is stored and used.
			if(time == 0)
			{
				time = preferences.getLong("time", 0);
				long current = System.currentTimeMillis();
				if(time < current)
				{
					time = current;
					preferences.edit().putLong("time", current).commit();
				}				
			}
			if(time > timeout)
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Dialogs.showAlertDialog(SolidExplorer.this, R.string.Beta_expired, R.string.Expiration_message, new Dialogs.DialogDismissListener() 
						{
							@Override
							public void dialogDismiss(Dialog dialog, int buttonClicked, String input) 
							{
								finish();
							}
						});
					}
				});
			}
		}
	};
}
