/*
 * Lets the user reorder rows by dragging a row's grabber. onInterceptTouchEvent claims a press
 * that lands on a grabber and calls startDragging, which paints the row into a bitmap, floats it
 * as an ImageView in the parent and hides the row. onTouchEvent then moves that image with the
 * finger, reports each new row under it to the DragListener and, on release, either hands the move
 * to the DropListener or ends the drag itself. Since dragView lives until stopDragging, a drop
 * listener has to call stopDragging when done.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import pl.lorratec.explorer.R;

/**
 * ListView whose rows are reordered by dragging their grabber (the view with the grabber id). The
 * dragged row floats as an image in the list's parent, which must lay the list out at its top
 * left, so the image's top is in list coordinates.
 */
public class TouchListView extends ListView {

	public interface DragListener {
		public void drag(int from, int to);
	}

	/**
	 * Called only when the row moved. The floating view (getDragView) stays until stopDragging.
	 */
	public interface DropListener {
		public void drop(int from, int to);
	}

	private final int grabberId;
	private final int dragBackground;
	private DragListener dragListener;
	private DropListener dropListener;
	private ImageView dragView;
	/**
	 * Adapter position of the dragged row, or -1 when no drag is in progress; onTouchEvent uses -1
	 * to pass events on to ListView.
	 */
	private int dragPos = -1;
	/**
	 * Last valid position the finger was over; if it still equals dragPos at release, the row did
	 * not move.
	 */
	private int hoverPos;
	/**
	 * Distance from the press to the row's top, kept so the image does not jump: a press at y 135
	 * on a row whose top is 120 gives 15, and a move to y 200 puts the image's top at 185.
	 */
	private int grabOffset;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.grabber);
		dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		a.recycle();
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public View getDragView() {
		return dragView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dragView == null) {
			int y = (int) ev.getY();
			int position = pointToPosition((int) ev.getX(), y);
			if (position != INVALID_POSITION) {
				ViewGroup row = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null) {
					Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
					// Maps the grabber's bounds from its own coordinates into the row's, and the
					// offset below moves them into the list's, where the touch point is.
					row.offsetDescendantRectToMyCoords(grabber, r);
					r.offset(row.getLeft(), row.getTop());
					if (r.contains((int) ev.getX(), y)) {
						startDragging(row, position, y);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDragging(View row, int position, int y) {
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		dragView = new ImageView(getContext());
		dragView.setBackgroundColor(dragBackground);
		dragView.setImageBitmap(bitmap);
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(row.getWidth(), row.getHeight());
		lp.topMargin = row.getTop();
		((ViewGroup) getParent()).addView(dragView, lp);
		grabOffset = y - row.getTop();
		dragPos = hoverPos = position;
		row.setVisibility(INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == -1)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dragView.getLayoutParams();
				lp.topMargin = y - grabOffset;
				// Moves the image at once by the change in top, while the margin is kept in step
				// so a later layout of the parent puts it at the same place.
				dragView.offsetTopAndBottom(lp.topMargin - dragView.getTop());
				int position = pointToPosition((int) ev.getX(), y);
				if (position != INVALID_POSITION && position != hoverPos) {
					hoverPos = position;
					if (dragListener != null)
						dragListener.drag(dragPos, position);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int from = dragPos;
				// Cleared before any listener runs, so later events go to ListView even though the
				// image stays until stopDragging.
				dragPos = -1;
				if (from == hoverPos || dropListener == null || ev.getAction() == MotionEvent.ACTION_CANCEL)
					stopDragging();
				else
					dropListener.drop(from, hoverPos);
				break;
		}
		return true;
	}

	/**
	 * Removes the floating view and shows every row again.
	 */
	public void stopDragging() {
		if (dragView != null) {
			((ViewGroup) dragView.getParent()).removeView(dragView);
			dragView = null;
		}
		dragPos = -1;
		// Every child is made visible, not only the row hidden at the start, since that row may no
		// longer be the child it was.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(VISIBLE);
	}
}
