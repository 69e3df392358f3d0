/*
 * Extends GridView into a SolidView that sorts, checks and drags items held by an IconicAdapter. A
 * touch that goes down on an item's icon is recorded in onInterceptTouchEvent, which stores the
 * down point and icon bounds and schedules dragWatcher. onTouchEvent then decides on release
 * whether to drop a drag, toggle the item's check, replay a plain click, or let GridView handle
 * it. scrollState is kept by an internal scroll listener that wraps the caller's listener, and the
 * touch branches read it. Check state lives in the adapter; this view forwards changes and tells
 * the OnCheckListener the position, or -1 for bulk changes.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.comparators.FileDateComparator;
import pl.lorratec.explorer.comparators.FileNameComparator;
import pl.lorratec.explorer.comparators.FileSizeComparator;
import pl.lorratec.explorer.comparators.FileTypeComparator;
import pl.lorratec.explorer.comparators.OrderedComparator;

public class MyGridView extends GridView implements SolidView {


    /**
     * 0 name, 1 size, 2 date, 3 type, as mapped in setSortMode.
     */
    protected int sortMode;
    protected OrderedComparator<CBItem>	sorter;
    private IconicAdapter adapter;
    private OnCheckListener mOnCheckListener;
    private OnScrollListener mOnScrollListener;
    private boolean iconCheckingEnabled = true;
    /**
     * Last state recorded by the internal scroll listener; also forced to IDLE on release at
     * either scroll edge.
     */
    private int scrollState;
    /**
     * Copy of the last ACTION_DOWN, handed to onDragStarted when a drag begins.
     */
    private MotionEvent downEvent;
    private Handler mHandler;
    /**
     * lastX/lastY hold the down point seen by onInterceptTouchEvent; the release branches compare
     * against them for exact equality. downPosition is the adapter position under that point.
     */
    private int lastX, lastY, downY, downPosition;
    private boolean dragMode;
    private ImageView dragIcon;
    /**
     * True when the last down landed inside the icon bounds; every release branch resets it.
     */
    private boolean onIcon;
    /**
     * Grid coordinates: the icon's offset in its row plus the row's offset, e.g. row left 100 and
     * icon left 8, width 48 give bounds 108..156 (exclusive).
     */
    private int leftDragBound, rightDragBound, topDragBound, bottomDragBound;
    private SolidView.OnDragListener onDragListener;
    // Starts dragging when the touch is still held on the icon after the long-press delay
    private Runnable dragWatcher = new Runnable() {
      @Override
      public void run() {
        // lastX/lastY change only on ACTION_DOWN. The check therefore rests on where the touch
        // went down, while the scroll-state test blocks a drag during a touch scroll.
        if (onDragListener != null && scrollState != SCROLL_STATE_TOUCH_SCROLL &&
              lastX>leftDragBound && lastX<rightDragBound && lastY>topDragBound && lastY<bottomDragBound) {
          onDragListener.onDragStarted(dragIcon, downEvent);
          dragMode = true;
          vibrate(25);
        }
      }
    };

    public MyGridView(Context context) {
        super(context);
        init();
    }

    public MyGridView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public MyGridView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    public void init () {
      // Installed through super because the overridden setOnScrollListener only stores the
      // caller's listener, which this wrapper forwards to.
      super.setOnScrollListener(new OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          if (mOnScrollListener != null)
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
          // A jump from IDLE straight to FLING is swallowed: it is neither forwarded nor recorded.
          if (MyGridView.this.scrollState == SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_FLING)
            return;
          if (mOnScrollListener != null)
            mOnScrollListener.onScrollStateChanged(view, scrollState);
          MyGridView.this.scrollState = scrollState;
        }
      });
      // Created on the constructing thread; it runs dragWatcher there.
      mHandler = new Handler();
    }

    @Override
    public void setSortMode (int mode) {
        // Keeps the current order across a mode change; ASCENDING if no sorter exists yet.
        int order;
        if (sorter != null)
            order = sorter.getOrder();
        else
            order = OrderedComparator.ASCENDING;

        // An unknown mode keeps the old sorter but is still stored in sortMode.
        switch (mode) {
            case 0:
                sorter = new FileNameComparator<CBItem>(order);
                break;

            case 1:
                sorter  = new FileSizeComparator<CBItem>(order);
                break;

            case 2:
                sorter = new FileDateComparator<CBItem>(order);
                break;

            case 3:
                sorter = new FileTypeComparator<CBItem>(order);
                break;
        }
        sort();
        sortMode = mode;
    }

    @Override
    public void setSortOrder (int order) {
        if (sorter != null)
            sorter.setOrder(order);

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
        if (adapter != null)
            adapter.sort(sorter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        lastX = x;
        lastY = y;
        // pointToPosition gives -1 off any item, and getChildAt returns null for an out-of-range
        // index, so such downs skip icon tracking.
        downPosition = pointToPosition(x, y);
        View row = getChildAt(downPosition-getFirstVisiblePosition());
        if (row != null) {
          // Each grid item view must contain an ImageView with id icon.
          dragIcon = (ImageView) row.findViewById(R.id.icon);
          leftDragBound = dragIcon.getLeft() + row.getLeft();
          rightDragBound = leftDragBound + dragIcon.getWidth();
          topDragBound = dragIcon.getTop() + row.getTop();
          bottomDragBound = topDragBound + dragIcon.getHeight();

          if (x > leftDragBound && x < rightDragBound && y > topDragBound && y < bottomDragBound) {
            // 600 ms long-press delay; releasing or cancelling the touch removes the callback
            // before it fires.
            mHandler.postDelayed(dragWatcher, 600);
            onIcon = true;
          }
        }
      }
    // Always defers to GridView, so this method only records state and never steals the gesture
    // itself.
    return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A copy: the framework recycles ev once it is handled, and the drag may start later.
                if (downEvent != null)
                    downEvent.recycle();
                downEvent = MotionEvent.obtain(ev);
                downY = (int) ev.getY();
                Log.d("Explorer", "Down");
                // Consuming the down keeps GridView from seeing it, which is why the click branch
                // below has to synthesize a down/up pair.
                if (onIcon && (x == lastX || y == lastY) && scrollState == SCROLL_STATE_IDLE) {
                    Log.d("Explorer", "Down onIcon");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Drops a pending drag start so that a quick release cannot begin a drag
                // afterwards.
                mHandler.removeCallbacks(dragWatcher);

                Log.d("Explorer", "Up, downY=" + downY + ", upY=" + y + ", onIcon=" + onIcon);
                // At either edge the state is forced to IDLE and the listener is told, so the
                // IDLE-gated branches below can run.
                if (isAtTheBeginning() || isAtTheEnd()) {
                    if (mOnScrollListener != null)
                        mOnScrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
                    scrollState = SCROLL_STATE_IDLE;
                }

                if (dragMode && onDragListener != null) {
                    onDragListener.onDrop(ev);
                    dragMode = false;
                    onIcon = false;
                    Log.d("Explorer", "Up from drag");
                    return true;
                } else
                if (iconCheckingEnabled && mOnCheckListener != null && scrollState == SCROLL_STATE_IDLE &&
                      x == lastX && y == lastY && onIcon) {
                    if (isChecked(downPosition))
                        removeCheckedItem(downPosition);
                    else
                        addCheckedItemPosition(downPosition);

                    onIcon = false;
                    Log.d("Explorer", "Up from check");
                    return true;
                } else
                if (onIcon && downY == y) {
                    Log.d("Explorer", "Up click");
                    long now = System.currentTimeMillis();
                    Log.d("Explorer", "sending event " + x + " x " + y);
                    // This local downEvent shadows the field of the same name.
                    MotionEvent downEvent = MotionEvent.obtain(now, System.currentTimeMillis() , MotionEvent.ACTION_DOWN, x, y, 0);
                    MotionEvent upEvent = MotionEvent.obtain(now, System.currentTimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                    super.onTouchEvent(downEvent);
                    super.onTouchEvent(upEvent);
                    onIcon = false;
                    return true;
                } else {
                    Log.d("Explorer", "Up normalny");
                    onIcon = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, moves go only to the drag listener, so the grid does not scroll.
                if (dragMode && onDragListener != null) {
                    onDragListener.onDrag(ev);
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Vibrator.vibrate needs the VIBRATE permission.
     */
    private void vibrate(int ms) {
        Vibrator vibe = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(ms);
    }


    // SolidView Implementation

    @Override
    public int getScrollBarOffset () {
        return computeVerticalScrollOffset();
    }

    @Override
    public int getScrollBarRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getScrollBarLength() {
        return computeVerticalScrollExtent();
    }

    @Override
    public boolean isAtTheBeginning() {
        return (computeVerticalScrollOffset()==0);
    }

    @Override
    public boolean isAtTheEnd() {
        // At the end when the visible extent reaches the range, e.g. offset 400 + extent 600 ==
        // range 1000.
        return (computeVerticalScrollOffset() + computeVerticalScrollExtent() == computeVerticalScrollRange());
    }

    public void addCheckedItemPosition (int position) {
        if (adapter != null) {
            adapter.addCheckedItemPosition(position);
            if (mOnCheckListener != null)
                mOnCheckListener.selected(position);
        }
    }

    public void removeCheckedItem(Integer item) {
        if (adapter != null) {
            adapter.removeCheck(item);
            if (mOnCheckListener != null)
                mOnCheckListener.deselected(item);
        }
    }

    public boolean hasSelectedItems () {
        return (adapter != null && adapter.checkedCount()>0);
    }

    public int checkedItemCount() {
        return (adapter == null) ? 0 : adapter.checkedCount();
    }

    /**
     * Bulk changes report -1 rather than a position.
     */
    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll();
            if (mOnCheckListener != null)
                mOnCheckListener.selected(-1);
        }
    }

    public void selectInverse() {
        if (adapter != null) {
            adapter.selectInverse();
            if (mOnCheckListener != null)
                mOnCheckListener.selected(-1);
        }
    }

    public boolean isAllSelected() {return false;}

    public void deselectAll() {
        if (adapter != null) {
            adapter.clearChecks();
            if (mOnCheckListener != null)
                mOnCheckListener.deselected(-1);
        }
    }

    /**
     * Unlike deselectAll, this does not notify the check listener.
     */
    public void clearChecks() {
        if (adapter != null)
            adapter.clearChecks();
    }

    public boolean isChecked (int position) {
        return (adapter != null && adapter.isChecked(position));
    }

    /**
     * Returns an empty array when no adapter is set.
     */
    public int[] getCheckedIds() {
        return (adapter == null) ? new int[0] : adapter.getCheckedPositions();
    }

    @Override
    public void setSelection(int i) {
        super.setSelection(i);
    }

    @Override
    public int getFirstVisiblePosition() {
        return super.getFirstVisiblePosition();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be an IconicAdapter or the cast throws; old checks are cleared and the
        // current sorter is applied.
        this.adapter = (IconicAdapter) adapter;
        clearChecks();
        sort();
    }

    public View getParentView() {
        return (View) super.getParent();
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isSomethingChecked () {
        return (adapter != null && getAdapter().isSomethingChecked());
    }

    @Override
    public void setOnCheckListener(OnCheckListener listener) {
        this.mOnCheckListener = listener;
    }

    @Override
    public void setCheckedIds(int[] ids) {
        // Adds to the existing checks without clearing them and without notifying the listener.
        if (adapter != null)
            for (int i: ids)
                adapter.addCheckedItemPosition(i);
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    @Override
    public void setOnDragListener(SolidView.OnDragListener l) {
        onDragListener = l;
    }

    @Override
    public IconicAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setChoiceMode(int mode) {
    }

  /**
   * Turns off only the tap-to-check branch; drag and click replay still work.
   */
  @Override
  public void setIconCheckingEnabled(boolean enable) {
    iconCheckingEnabled = enable;
  }


}
