/*
 * Shows a menu whose items sit in the even-indexed children of context_menu_root, with odd-indexed
 * children placed between them. Callers hide rows or disable items, then call show(position).
 * clean then hides the odd children that sit next to hidden rows. A click dismisses the dialog and
 * reports the view, its id and the stored position to the listener.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.lorratec.explorer.R;

public class ContextMenu extends Dialog implements View.OnClickListener {

	private MenuItemClickListener menuClickListener;
	private int position;

	public interface MenuItemClickListener {
		public void menuItemClick(View view, int id, int position);
	}

	public ContextMenu(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public ContextMenu(Context context, int theme) {
		super(context, theme);
		init();
	}

	public ContextMenu(Context context) {
		super(context);
		init();
	}

	private void init() {
		setContentView(R.layout.context_menu);

		ViewGroup root = (ViewGroup) findViewById(R.id.context_menu_root);
		int c = root.getChildCount();
		// Only even-indexed children are treated as groups, and each of their children gets this
		// dialog as its click listener.
		for (int i = 0; i < c; i++) {
			if (i % 2 == 0) {
				ViewGroup v = (ViewGroup) root.getChildAt(i);
				int childCount = v.getChildCount();
				for (int j = 0; j < childCount; j++) {
					if (i % 2 == 0) {
						v.getChildAt(j).setOnClickListener(this);
					}
				}
			}
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.context_menu_title)).setText(title);
	}

	/**
	 * Finds the view by id in this dialog's layout. toggleItem expects the view to exist, while
	 * hideRow ignores ids it cannot find.
	 */
	public void toggleItem(int id, boolean b) {
		findViewById(id).setEnabled(b);
	}

	public void hideRow(int id) {
		View v = findViewById(id);
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/**
	 * Hides odd child 1 when row 0 is hidden, and any odd child i when row i+1 is hidden; with row
	 * 2 hidden, child 1 is hidden.
	 */
	private void clean() {
		ViewGroup root = (ViewGroup) findViewById(R.id.context_menu_root);
		int c = root.getChildCount();
		for (int i = 0; i < c; i++) {
			if (i == 1) {
				ViewGroup v = (ViewGroup) root.getChildAt(0);
				if (v != null && v.getVisibility() != View.VISIBLE)
					root.getChildAt(i).setVisibility(View.GONE);
			}
			if (i % 2 == 1) {
				// For the last odd child, i+1 may be past the end; getChildAt then returns null
				// and the check skips it.
				ViewGroup v = (ViewGroup) root.getChildAt(i + 1);
				if (v != null && v.getVisibility() != View.VISIBLE)
					root.getChildAt(i).setVisibility(View.GONE);
			}
		}

	}

	public void show(int position) {
		clean();
		this.show();
		// The position is read only when an item is clicked, which happens after show returns.
		this.position = position;
	}

	public void setMenuItemClickListener(MenuItemClickListener l) {
		menuClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes before the listener runs, and the listener is optional.
		dismiss();
		if (menuClickListener != null) {
			menuClickListener.menuItemClick(v, v.getId(), position);
		}
	}

}
