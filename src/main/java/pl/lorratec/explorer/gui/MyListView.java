/*
 * Shows a list of items that sorts through a comparator, checks rows through an adapter, and drags
 * rows by their icon. All sorting and checking is done by the attached IconicAdapter; the view
 * only picks the comparator and passes calls on. Touch handling is split across methods:
 * onInterceptTouchEvent records each down and, on an icon, schedules dragWatcher. onTouchEvent
 * then turns the following events into a drag and drop, an icon tap that toggles a check, or
 * normal list handling. A wrapped scroll listener keeps scrollState current, and both touch paths
 * read it.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.comparators.FileDateComparator;
import pl.lorratec.explorer.comparators.FileNameComparator;
import pl.lorratec.explorer.comparators.FileSizeComparator;
import pl.lorratec.explorer.comparators.FileTypeComparator;
import pl.lorratec.explorer.comparators.OrderedComparator;

public class MyListView extends ListView implements SolidView {

  /**
   * Set by dragWatcher when a long press on an icon becomes a drag; while true, moves and the
   * final up go to onDragListener instead of the list.
   */
  private boolean dragMode = false;

  private SolidView.OnDragListener onDragListener;

  /**
   * Handed to onDragStarted when the delayed drag check fires, so the drag starts from the
   * original touch point.
   */
  private MotionEvent downEvent;

  /**
   * Touch point of the last down seen in onInterceptTouchEvent; an up at exactly this point counts
   * as a tap.
   */
  private int lastX;
  private int lastY;
  /**
   * Adapter position under that down, or -1 when it hit no row.
   */
  private int downPosition;

  private ImageView dragIcon;

  /**
   * True when the last down fell between the icon's left and right edges; cleared on every up or
   * cancel.
   */
  private boolean onIcon;

  /**
   * Last scroll state passed to the outside listener, one of the AbsListView SCROLL_STATE values.
   */
  private int scrollState;

  /**
   * Horizontal edges of the touched icon, used by dragWatcher to confirm the press is still on the
   * icon.
   */
  private int leftDragBound;
  private int rightDragBound;

  private Handler mHandler;

  /**
   * Comparator to use during sorting.
   */
  protected OrderedComparator<CBItem> sorter;

  /**
   * Index chosen in setSortMode: 0 name, 1 size, 2 date, 3 type.
   */
  protected int sortMode;
  private AbsListView.OnScrollListener mOnScrollListener;
  private OnCheckListener mOnCheckListener;
  private IconicAdapter adapter;

  public MyListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public MyListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MyListView(Context context) {
    super(context);
    init();
  }

  /**
   * Installs the list's own scroll listener once; setOnScrollListener below only stores the
   * outside listener that this wrapper calls.
   */
  public void init() {
    super.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mOnScrollListener != null) {
          mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A change from idle straight to fling is swallowed, so scrollState stays idle and the
        // outside listener is not told.
        if (MyListView.this.scrollState == SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_FLING) {
          // ignore - for drag purposes
        } else {
          if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
          }
          MyListView.this.scrollState = scrollState;
        }
      }
    });
    mHandler = new Handler();
  }

  @Override
  public void setIconCheckingEnabled(boolean b) {
    //  ignored
  }

  /**
   * Builds a comparator for the new mode with the current direction, so switching from name to
   * size keeps descending order, then sorts again. A mode outside 0-3 keeps the old comparator but
   * still stores the mode.
   */
  @Override
  public void setSortMode(int sortMode) {
    int order = OrderedComparator.ASCENDING;

    if (sorter != null) {
      order = sorter.getOrder();
    }

    switch (sortMode) {
      case 0:
        sorter = new FileNameComparator<>(order);
        break;
      case 1:
        sorter = new FileSizeComparator<>(order);
        break;
      case 2:
        sorter = new FileDateComparator<>(order);
        break;
      case 3:
        sorter = new FileTypeComparator<>(order);
        break;
    }

    this.sortMode = sortMode;
    sort();
  }

  /**
   * Changes only the direction of the current comparator; if setSortMode was never called there is
   * none, and the list is just sorted again.
   */
  @Override
  public void setSortOrder(int order) {
    if (sorter != null) {
      sorter.setOrder(order);
    }

    sort();
  }

  @Override
  public int getSortMode() {
    return sortMode;
  }

  @Override
  public int getSortOrder() {
    return sorter.getOrder();
  }

  @Override
  public void sort() {
    if (adapter != null) {
      adapter.sort(sorter);
    }
  }

  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    mOnScrollListener = l;
  }

  /**
   * Acts only on down events, before the list handles them. A down on a row's icon schedules
   * dragWatcher for 600 ms later. Every event is still passed on.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lastX = x;
        lastY = y;
        downPosition = pointToPosition(x, y);
        // Children are counted from the first visible row, so adapter position 12 with row 10
        // first visible is child 2; a miss gives a null child.
        int position = downPosition - getFirstVisiblePosition();
        View row = getChildAt(position);
        if (row != null) {
          dragIcon = (ImageView) row.findViewById(R.id.icon);
          if (x > dragIcon.getLeft() && x < dragIcon.getRight()) {
            mHandler.postDelayed(dragWatcher, 600);
            onIcon = true;
            leftDragBound = dragIcon.getLeft();
            rightDragBound = dragIcon.getRight();
          }
        }
        break;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A copy: the framework recycles ev once it is handled, and the drag may start later.
        if (downEvent != null)
          downEvent.recycle();
        downEvent = MotionEvent.obtain(ev);
        // Consumes a down that began on an icon, unless the list is flinging, so the list's own
        // press handling is skipped.
        if (onIcon && (x == lastX || y == lastY) && scrollState != SCROLL_STATE_FLING) {
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        mHandler.removeCallbacks(dragWatcher);
        // At either end of the list the state is forced to idle and reported, so the tap check
        // below can pass right after a scroll.
        if (isAtTheBeginning() || isAtTheEnd()) {
          if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
          }
          scrollState = SCROLL_STATE_IDLE;
        }
        // A drop ends a drag. Otherwise, an up at exactly the down point on an icon while the list
        // is idle toggles that row's check.
        if (dragMode && onDragListener != null) {
          onDragListener.onDrop(ev);
          dragMode = false;
          onIcon = false;
          return true;
        } else if (mOnCheckListener != null && scrollState == SCROLL_STATE_IDLE && x == lastX && y == lastY && onIcon) {
          if (!isChecked(downPosition)) {
            addCheckedItemPosition(downPosition);
          } else {
            removeCheckedItem(downPosition);
          }
          onIcon = false;
          return true;
        }
        onIcon = false;
        break;
      case MotionEvent.ACTION_MOVE:
        // During a drag, moves go to the drag listener and are kept from the list so it does not
        // scroll.
        if (dragMode && onDragListener != null) {
          onDragListener.onDrag(ev);
          return true;
        }
        break;
    }
    return super.onTouchEvent(ev);
  }

  private void vibrate(int time) {
    Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    vibe.vibrate(time);
  }

  /**
   * Runs 600 ms after a down on an icon unless an up or cancel removed it first. It starts a drag,
   * with a 25 ms vibration, only if a drag listener is set and the user is not scrolling by touch.
   */
  private Runnable dragWatcher = new Runnable() {

    @Override
    public void run() {
      if (onDragListener != null && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
        if (lastX > leftDragBound && lastX < rightDragBound) {
          onDragListener.onDragStarted(dragIcon, downEvent);
          dragMode = true;
          vibrate(25);
        }
      }
    }

  };

  @Override
  public int getScrollBarOffset() {
    return this.computeVerticalScrollOffset();
  }

  @Override
  public int getScrollBarRange() {
    return this.computeVerticalScrollRange();
  }

  @Override
  public int getScrollBarLength() {
    return this.computeVerticalScrollExtent();
  }

  @Override
  public boolean isAtTheBeginning() {
    return this.computeVerticalScrollOffset() == 0;
  }

  @Override
  public boolean isAtTheEnd() {
    // The bottom is reached when offset plus extent equals range, e.g. offset 600, extent 400,
    // range 1000.
    return this.computeVerticalScrollOffset() + this.computeVerticalScrollExtent() == this.computeVerticalScrollRange();
  }

  @Override
  public void addCheckedItemPosition(int position) {
    if (adapter != null) {
      adapter.addCheckedItemPosition(position);
      if (mOnCheckListener != null) {
        mOnCheckListener.selected(position);
      }
    }
  }

  @Override
  public void removeCheckedItem(Integer position) {
    if (adapter != null) {
      adapter.removeCheck(position);
      if (mOnCheckListener != null) {
        mOnCheckListener.deselected(position);
      }
    }
  }

  @Override
  public boolean hasSelectedItems() {
    return adapter != null && adapter.checkedCount() > 0;
  }

  @Override
  public int checkedItemCount() {
    return adapter == null ? 0 : adapter.checkedCount();
  }

  /**
   * Passes -1 rather than a row position, telling the check listener that many rows changed;
   * selectInverse and deselectAll do the same.
   */
  @Override
  public void selectAll() {
    if (adapter != null) {
      adapter.selectAll();
      if (mOnCheckListener != null) {
        mOnCheckListener.selected(-1);
      }
    }
  }

  @Override
  public void selectInverse() {
    if (adapter != null) {
      adapter.selectInverse();
      if (mOnCheckListener != null) {
        mOnCheckListener.selected(-1);
      }
    }
  }

  @Override
  public boolean isAllSelected() {
    return false; //TODO: implement
  }

  @Override
  public void deselectAll() {
    if (adapter != null) {
      adapter.clearChecks();
      if (mOnCheckListener != null) {
        mOnCheckListener.deselected(-1);
      }
    }
  }

  /**
   * Unlike deselectAll, this clears checks without telling the check listener.
   */
  @Override
  public void clearChecks() {
    if (adapter != null) {
      adapter.clearChecks();
    }
  }

  @Override
  public boolean isChecked(int position) {
    return adapter != null && adapter.isChecked(position);
  }

  @Override
  public int[] getCheckedIds() {
    return adapter == null ? new int[0] : adapter.getCheckedPositions();
  }

  @Override
  public void setSelection(int i) {
    super.setSelection(i);
  }

  @Override
  public int getFirstVisiblePosition() {
    return super.getFirstVisiblePosition();
  }

  /**
   * The adapter must be an IconicAdapter, because checks and sorting go through it. Any other type
   * fails the cast after super.setAdapter has already run.
   */
  @Override
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(adapter);
    this.adapter = (IconicAdapter) adapter;
    clearChecks();
    sort();
  }

  @Override
  public View getParentView() {
    return (View) super.getParent();
  }

  @Override
  public void destroy() {
  }

  @Override
  public boolean isSomethingChecked() {
    return adapter != null && getAdapter().isSomethingChecked();
  }

  @Override
  public void setOnCheckListener(OnCheckListener l) {
    mOnCheckListener = l;
  }

  /**
   * Adds the given positions to the existing checks, without clearing them first or telling the
   * check listener.
   */
  @Override
  public void setCheckedIds(int[] ids) {
    if (adapter != null) {
      for (int id : ids) {
        adapter.addCheckedItemPosition(id);
      }
    }
  }

  @Override
  public ViewGroup getView() {
    return this;
  }

  @Override
  public void setOnDragListener(SolidView.OnDragListener onDragListener) {
    this.onDragListener = onDragListener;
  }

  @Override
  public IconicAdapter getAdapter() {
    return adapter;
  }

}
