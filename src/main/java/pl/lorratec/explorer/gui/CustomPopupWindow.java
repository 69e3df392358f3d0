/*
 * Wraps a PopupWindow tied to an anchor view. It stores the background and content so that preShow
 * can apply them again before each showing, while subclasses choose the position and show the
 * window. isShowing and dismiss pass straight through to the window.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow shown over the anchor's window. It does not take focus, so keys (MENU, BACK) still
 * go to the activity; a touch outside it dismisses it.
 */
public class CustomPopupWindow {

	protected final View anchor;
	protected final PopupWindow window;
	/**
	 * Gives subclasses the default display size for placing the popup.
	 */
	protected final WindowManager windowManager;
	private View root;
	private Drawable background;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Applies the background and the content; call before each show.
	 */
	protected void preShow() {
		// A transparent drawable is used when no background was set, so the window always has a
		// background.
		window.setBackgroundDrawable(background != null ? background : new ColorDrawable(Color.TRANSPARENT));
		// WRAP_CONTENT is only a starting size; a subclass may replace it with a measured width
		// and height before showing.
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(false);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	public void setContentView(View root) {
		// Stored as well as applied, so that preShow can set it on the window again.
		this.root = root;
		window.setContentView(root);
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void dismiss() {
		window.dismiss();
	}
}
