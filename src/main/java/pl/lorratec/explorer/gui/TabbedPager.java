/*
 * Builds one tab per adapter entry in a LinearLayout inside a horizontal scroll view. As a
 * ViewPager page-change listener, it tracks the current page and the fraction scrolled towards the
 * next one. From these, indicator() places the indicator between two tabs, onPageScrolled scrolls
 * the row to centre it, and dispatchDraw paints the bar and the indicator with one paint. It
 * follows a pager only once registered as that pager's listener.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.lorratec.explorer.R;

/**
 * Scrollable row of tabs over a ViewPager, one per page. The tab of the current page is selected
 * and has an indicator under it that follows the pager's scroll and is kept in view; a bar runs
 * along the bottom.
 */
public class TabbedPager extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	public interface SwipeTabsAdapter {
		public TextView getTab(int position, TabbedPager root);

		public int getCount();
	}

	private final LinearLayout strip;
	private final Paint paint = new Paint();
	private final int barHeight;
	private final int indicatorHeight;
	private int position;
	private float offset;

	public TabbedPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabbedPager);
		// Without attributes, the colour is 0xFF33B5E5 and the heights are 2 dp and 4 dp scaled by
		// density; density 2 gives 4 px and 8 px.
		paint.setColor(a.getColor(R.styleable.TabbedPager_bottomBarColor, 0xFF33B5E5));
		barHeight = a.getDimensionPixelSize(R.styleable.TabbedPager_bottomBarHeight, (int) (2 * density));
		indicatorHeight = a.getDimensionPixelSize(R.styleable.TabbedPager_tabIndicatorHeight, (int) (4 * density));
		a.recycle();
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the full width when the tabs together are narrower than the view.
		setFillViewport(true);
		strip = new LinearLayout(context);
		addView(strip);
	}

	public void setAdapter(SwipeTabsAdapter adapter) {
		strip.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			strip.addView(adapter.getTab(i, this));
		// Starts at page 0 without waiting for the pager's first callback. The scroll uses the tab
		// edges as they are now, which are 0 before the first layout.
		onPageScrolled(0, 0, 0);
		onPageSelected(0);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		this.position = position;
		this.offset = offset;
		float[] indicator = indicator();
		if (indicator != null)
			scrollTo((int) ((indicator[0] + indicator[1] - getWidth()) / 2), 0);
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < strip.getChildCount(); i++)
			strip.getChildAt(i).setSelected(i == position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Left and right of the indicator, between the current tab and the next one by the scroll
	 * offset; null without tabs.
	 */
	private float[] indicator() {
		// With no tab at the position, for example before setAdapter or with an empty adapter,
		// this returns null and nothing is scrolled or drawn.
		if (position >= strip.getChildCount())
			return null;
		View tab = strip.getChildAt(position);
		float left = tab.getLeft(), right = tab.getRight();
		if (position + 1 < strip.getChildCount()) {
			View next = strip.getChildAt(position + 1);
			// Example: tab 0 spans 0..100, tab 1 spans 100..250, and an offset of 0.5 gives an
			// indicator at 50..175.
			left += (next.getLeft() - left) * offset;
			right += (next.getRight() - right) * offset;
		}
		return new float[] { left, right };
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int height = getHeight();
		// The bar spans the whole strip width and is drawn after the children, so it lies over the
		// bottom of the tabs.
		canvas.drawRect(0, height - barHeight, strip.getWidth(), height, paint);
		float[] indicator = indicator();
		if (indicator != null)
			canvas.drawRect(indicator[0], height - indicatorHeight, indicator[1], height, paint);
	}
}
