/*
 * Declares what SolidExplorer needs from either panel view, so that one code path drives both list
 * and grid. It covers sort settings and sorting, scroll-bar measures, checked items, listeners for
 * checking and for icon drags, and the adapter.
 */
package pl.lorratec.explorer.gui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import pl.lorratec.explorer.IconicAdapter;

/**
 * A file panel list (MyListView or MyGridView): checking by icon, dragging by icon, sorting. The
 * View methods at the end are the ones SolidExplorer calls through this type.
 */
public interface SolidView {

	/**
	 * These mirror AbsListView.OnScrollListener's scroll states, so callers can compare states
	 * through this type.
	 */
	public static final int SCROLL_STATE_IDLE = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	public static final int SCROLL_STATE_TOUCH_SCROLL = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	public static final int SCROLL_STATE_FLING = AbsListView.OnScrollListener.SCROLL_STATE_FLING;

	/**
	 * position is -1 for a change of many rows at once.
	 */
	public interface OnCheckListener {
		public void selected(int position);

		public void deselected(int position);
	}

	public interface OnDragListener {
		public void onDragStarted(ImageView icon, MotionEvent downEvent);

		public void onDrag(MotionEvent ev);

		public void onDrop(MotionEvent ev);
	}

	public void setIconCheckingEnabled(boolean enable);

	public void setSortMode(int mode);

	public void setSortOrder(int order);

	public int getSortMode();

	public int getSortOrder();

	public void sort();

	public int getScrollBarOffset();

	public int getScrollBarRange();

	public int getScrollBarLength();

	public boolean isAtTheBeginning();

	public boolean isAtTheEnd();

	public void addCheckedItemPosition(int position);

	public void removeCheckedItem(Integer position);

	public boolean hasSelectedItems();

	public int checkedItemCount();

	public void selectAll();

	public void selectInverse();

	public boolean isAllSelected();

	public void deselectAll();

	public void clearChecks();

	public boolean isChecked(int position);

	public int[] getCheckedIds();

	public void setCheckedIds(int[] ids);

	public View getParentView();

	public void destroy();

	public boolean isSomethingChecked();

	public void setOnCheckListener(OnCheckListener l);

	public ViewGroup getView();

	public void setOnDragListener(OnDragListener l);

	/**
	 * The return type is narrower than the framework's ListAdapter, so an implementing view needs
	 * its own getAdapter that returns its IconicAdapter.
	 */
	public IconicAdapter getAdapter();

	/**
	 * The signatures from here to the end match methods of View, AdapterView and AbsListView, so a
	 * list or grid subclass that implements this interface already has them.
	 */
	public void setAdapter(ListAdapter adapter);

	public void setSelection(int position);

	public int getFirstVisiblePosition();

	public int pointToPosition(int x, int y);

	public void smoothScrollBy(int distance, int duration);

	public View getChildAt(int index);

	public void setOnScrollListener(AbsListView.OnScrollListener l);

	public void setOnItemClickListener(AdapterView.OnItemClickListener l);

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l);

	public void setId(int id);

	public int getWidth();

	public int getHeight();

	public boolean getGlobalVisibleRect(Rect r);

	public void setVisibility(int visibility);

	public Animation getAnimation();

	public void startAnimation(Animation animation);

	public boolean postDelayed(Runnable action, long delayMillis);

	public boolean dispatchTouchEvent(MotionEvent event);
}
