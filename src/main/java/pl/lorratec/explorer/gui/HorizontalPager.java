/*
 * Lays its children out in a row, each a full pager width apart plus the margin, and shows one of
 * them by scrolling. In dual mode the children are half width and the scroll stays at 0, so both
 * are visible. A drag claimed in onInterceptTouchEvent is followed in onTouchEvent. On release,
 * snapToScreen drives the Scroller through the scrollStep runnable, which commits the screen and
 * tells the listener when the scroll ends. currentScreen is the committed screen and nextScreen
 * the target of a running snap. onLayout scrolls back to whichever of the two applies.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import pl.lorratec.explorer.SolidExplorer;

/**
 * Holds the two panels side by side and shows one at a time; a horizontal swipe or snapToScreen
 * switches. In landscape list mode both panels are shown at half width, and touching a panel makes
 * it the current one. Its context must be the SolidExplorer.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		public void onScreenSwitched(int screen);
	}

	/**
	 * Fling speed in pixels per second, as measured by computeCurrentVelocity(1000). A release
	 * faster than this moves one screen in the fling direction, however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private final SolidExplorer host;
	private OnScreenSwitchListener listener;
	private VelocityTracker velocityTracker;
	private MotionEvent downEvent;
	private int currentScreen;
	/**
	 * -1 means no snap is pending. Any other value is the screen a running scroll is heading to;
	 * it becomes currentScreen only when the scroll ends.
	 */
	private int nextScreen = -1;
	private int pageMargin;
	private Drawable marginDrawable;
	private boolean disabled;
	private boolean dual;
	/**
	 * True once a touch has moved horizontally past the slop. While it is true, onLayout leaves
	 * the scroll position alone.
	 */
	private boolean scrolling;
	private float lastX;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = (SolidExplorer) context;
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener l) {
		listener = l;
	}

	public void setPageMargin(int margin) {
		pageMargin = margin;
		requestLayout();
	}

	@SuppressWarnings("deprecation")
	public void setPageMarginDrawable(int resId) {
		marginDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * While disabled (a file is being dragged) the pager neither takes touches nor scrolls.
	 */
	public void disabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Kept until the first layout when called before it. The listener is not told.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		if (animate) {
			snapToScreen(screen);
		} else {
			// Stopping the scroller and clearing nextScreen stop a running snap from moving the
			// pager or overwriting currentScreen later.
			scroller.forceFinished(true);
			nextScreen = -1;
			currentScreen = screen;
			scrollTo(scrollFor(screen), 0);
		}
	}

	/**
	 * Scrolls to the screen; the listener is told when the scroll ends.
	 */
	public void snapToScreen(int screen) {
		// The target is clamped to 0..childCount-1, and the duration in ms is half the distance.
		// Example: from scroll 0 to screen 1 with width 720 and margin 20, delta is 740, so the
		// scroll takes 370 ms.
		nextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = scrollFor(nextScreen) - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) / 2);
		// The pending step is removed first, so only one step loop runs when snaps come one after
		// another.
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	private int scrollFor(int screen) {
		// In dual mode both panels are already visible, so every screen maps to scroll 0.
		return dual ? 0 : screen * (getWidth() + pageMargin);
	}

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			// On each animation frame the view moves to the scroller's position and the step is
			// posted again. Only after the scroller finishes is the target committed and the
			// listener told.
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (nextScreen != -1) {
				currentScreen = nextScreen;
				nextScreen = -1;
				if (listener != null)
					listener.onScreenSwitched(currentScreen);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Dual mode is decided again on every measure, so rotating the device or leaving list mode
		// switches it at the next layout.
		dual = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && host.isInListMode();
		// Example: width 1280 with margin 20 gives two children of 630 px, which together with the
		// margin fill exactly 1280.
		int childWidth = dual ? (width - pageMargin) / 2 : width;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// In single mode, screen i starts at i * (width + margin), which matches the offset
			// that scrollFor returns.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth() + pageMargin;
		}
		// Skipped during a drag or a running animation so the view does not jump. Otherwise this
		// realigns the scroll after a size change or after a setCurrentScreen made while the width
		// was still 0.
		if (!scrolling && scroller.isFinished())
			scrollTo(scrollFor(nextScreen != -1 ? nextScreen : currentScreen), 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (marginDrawable != null) {
			// The drawable fills the margin gap to the right of every child except the last.
			for (int i = 0; i < getChildCount() - 1; i++) {
				int left = getChildAt(i).getRight();
				marginDrawable.setBounds(left, 0, left + pageMargin, getHeight());
				marginDrawable.draw(canvas);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here leaves every touch to the children.
		if (disabled || host.isInDragMode())
			return false;
		if (dual) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && getChildCount() > 1) {
				// The touch picks a panel by which side of the second child's left edge it falls
				// on. Returning false still lets that panel receive the touch itself.
				int screen = ev.getX() < getChildAt(1).getLeft() ? 0 : 1;
				if (screen != currentScreen) {
					currentScreen = screen;
					if (listener != null)
						listener.onScreenSwitched(screen);
				}
			}
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A copy is kept because later moves are measured from the press, and the
				// framework reuses event objects.
				downEvent = MotionEvent.obtain(ev);
				lastX = ev.getX();
				scrolling = false;
				// A touch on a moving pager stops it and stays with the pager.
				return !scroller.isFinished();
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downEvent.getX());
				// A move counts as a horizontal drag only when it passes the slop and is more than
				// twice the vertical distance, so vertical scrolls stay with the list.
				if (dx > touchSlop && dx > 2 * Math.abs(ev.getY() - downEvent.getY())) {
					scrolling = true;
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrolling = false;
				break;
		}
		// Becomes true only once a drag is detected; from then on the rest of the gesture comes to
		// onTouchEvent.
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (disabled || dual)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that reaches here stops any running snap and starts a new gesture.
				scroller.forceFinished(true);
				nextScreen = -1;
				downEvent = MotionEvent.obtain(ev);
				lastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// scrolling may already be true if onInterceptTouchEvent claimed the drag.
				if (!scrolling && Math.abs(ev.getX() - downEvent.getX()) > touchSlop)
					scrolling = true;
				if (scrolling) {
					// The scroll follows the finger and is clamped between the first and last
					// screen. With two children, width 720 and margin 20, the range is 0..740.
					int max = (getChildCount() - 1) * (getWidth() + pageMargin);
					scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getXVelocity();
				// Picks the screen nearest to the view centre. Example: scroll 400, width 720 and
				// margin 20 give (400 + 360) / 740 = 1.
				int screen = (getScrollX() + getWidth() / 2) / (getWidth() + pageMargin);
				// A positive velocity means the finger moved right, which goes back a screen. A
				// fling only ever steps one screen away from currentScreen.
				if (scrolling && velocity > SNAP_VELOCITY && currentScreen > 0)
					screen = currentScreen - 1;
				else if (scrolling && velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1)
					screen = currentScreen + 1;
				else if (!scrolling && ev.getAction() == MotionEvent.ACTION_UP)
					passTap(ev);
				// Runs even without a drag, so the pager always settles on a whole screen.
				snapToScreen(screen);
				scrolling = false;
				// Recycled at the end of every gesture and obtained again on the next touch.
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		// Returning true keeps the later events of the gesture coming here.
		return true;
	}

	/**
	 * Hands a tap the pager took (on a moving pager) to the current list, in its coordinates.
	 */
	private void passTap(MotionEvent up) {
		View list = (View) host.getCurrentList();
		int[] loc = new int[2];
		list.getLocationOnScreen(loc);
		MotionEvent down = MotionEvent.obtain(downEvent);
		// Raw screen coordinates minus the list's position on screen give coordinates local to the
		// list.
		down.setLocation(downEvent.getRawX() - loc[0], downEvent.getRawY() - loc[1]);
		// The tap is passed on only if the press landed within the list's height; presses above or
		// below the list are dropped.
		if (down.getY() >= 0 && down.getY() < list.getHeight()) {
			MotionEvent e2 = MotionEvent.obtain(up);
			e2.setLocation(up.getRawX() - loc[0], up.getRawY() - loc[1]);
			host.passEvents(down, e2);
		}
	}
}
