/*
 * Adapter for the popup that lists the background explorers, one row per stack element, showing
 * each explorer's path and icon. It keeps no copy of the stack, so getCount and getItem read the
 * stack as it is now. The list still has to be told to redraw after a push or pop. A single close
 * listener serves every row.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Stack;

import pl.lorratec.explorer.FileExplorer.FileExplorer;

/**
 * The explorers waiting in the background, read live from the stack: row position is the stack
 * index.
 */
public class PanelPopupAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Stack<Explorer> stack;
	private View.OnClickListener closeListener;

	public PanelPopupAdapter(Context context, Stack<Explorer> stack) {
		inflater = LayoutInflater.from(context);
		this.stack = stack;
	}

	/**
	 * Gets the clicks of each row's close button (R.id.panels_popup_close, a direct child of the
	 * row).
	 */
	public void setCloseListener(View.OnClickListener l) {
		// getView attaches this listener when it binds a row, so rows already shown keep the old
		// listener until they are bound again.
		closeListener = l;
	}

	@Override
	public int getCount() {
		return stack.size();
	}

	@Override
	public Explorer getItem(int position) {
		return stack.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.panels_popup_item, parent, false);
		Explorer e = getItem(position);
		((TextView) row.findViewById(R.id.panels_popup_label)).setText(e.getAbsolutePath());
		((ImageView) row.findViewById(R.id.panels_popup_icon)).setImageResource(e.iconResId);
		View close = row.findViewById(R.id.panels_popup_close);
		// The listener is set again on every bind, so a reused row always carries the current one.
		// The listener receives only the button, not the row position.
		close.setOnClickListener(closeListener);
		// As for the active panel, a local explorer has no close button.
		close.setVisibility(e instanceof FileExplorer ? View.GONE : View.VISIBLE);
		return row;
	}
}
