/*
 * Wraps the caller's content in a scrolling or plain frame that has the theme's popup background.
 * When shown, it measures the frame against the room beside the anchor and places it with
 * showAtLocation in screen coordinates. The one-argument show uses the anchor view's own screen
 * rect.
 */
package pl.lorratec.explorer.gui;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import pl.lorratec.explorer.R;

/**
 * Popup menu placed against its anchor inside an area of the screen: above or below the anchor,
 * on whichever side has more room, or to its left in landscape (toolbar on the right). Content
 * taller than the room scrolls.
 */
public class QuickAction extends CustomPopupWindow {

	private final View content;
	private final ViewGroup frame;

	@SuppressWarnings("deprecation")
	public QuickAction(View anchor, View content) {
		super(anchor);
		this.content = content;
		// A ScrollView would give a list inside the content the height of a single row.
		frame = hasList(content) ? new FrameLayout(anchor.getContext()) : new ScrollView(anchor.getContext());
		frame.addView(content);
		// The theme's popup background, which suits the theme's text colours.
		TypedArray a = anchor.getContext().obtainStyledAttributes(new int[] { android.R.attr.popupBackground });
		frame.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		setContentView(frame);
	}

	private static boolean hasList(View v) {
		// Searches the whole view tree depth first for any list or grid.
		if (v instanceof AbsListView)
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasList(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	public void show(Rect area, boolean landscape) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		// getLocationOnScreen gives the anchor's top-left corner; adding the view's size gives its
		// screen rect.
		show(area, new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight()), landscape);
	}

	/**
	 * @param area screen rect the popup stays in; an empty one means the whole screen
	 * @param anchorRect screen rect the popup points at, e.g. the item of a parent popup
	 */
	@SuppressWarnings("deprecation")
	public void show(Rect area, Rect anchorRect, boolean landscape) {
		preShow();
		if (area.width() <= 0 || area.height() <= 0)
			area = new Rect(0, 0, windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
		// Example: an area from 0 to 1000 and an anchor from 600 to 650 leave 600 px above and 350
		// below, so the popup goes above with at most 600 px. A tie places it below.
		boolean up = anchorRect.top - area.top > area.bottom - anchorRect.bottom;
		int maxHeight = landscape ? area.height() : up ? anchorRect.top - area.top : area.bottom - anchorRect.bottom;
		// AT_MOST lets the frame wrap its content up to the available room. Taller content is held
		// to maxHeight and scrolls inside the ScrollView.
		frame.measure(MeasureSpec.makeMeasureSpec(area.width(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
		int w = frame.getMeasuredWidth(), h = frame.getMeasuredHeight(), x, y;
		if (landscape) {
			// Right edge against the anchor's left, moved right to the area's left edge if the
			// room is too narrow. Vertically it is centred on the anchor and kept inside the area.
			x = Math.max(area.left, anchorRect.left - w);
			y = Math.max(area.top, Math.min(anchorRect.centerY() - h / 2, area.bottom - h));
		} else {
			// Centred on the anchor, then moved so it stays between the area's left and right
			// edges.
			x = Math.max(area.left, Math.min(anchorRect.centerX() - w / 2, area.right - w));
			y = up ? anchorRect.top - h : anchorRect.bottom;
		}
		// The animation follows the up choice even in landscape, where up only compares the room
		// above and below the anchor.
		window.setAnimationStyle(up ? R.style.Animations_PopUpMenu : R.style.Animations_PopDownMenu);
		// The measured size replaces the WRAP_CONTENT that preShow set.
		window.setWidth(w);
		window.setHeight(h);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public View findViewById(int id) {
		// Searches the caller's content, not the frame that wraps it.
		return content.findViewById(id);
	}
}
