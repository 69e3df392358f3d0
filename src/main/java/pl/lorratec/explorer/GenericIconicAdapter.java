/*
 * Adapter for rows that are all inflated from one layout, with the label and icon taken by
 * position from two parallel arrays. The row count comes from labels alone, so icons needs at
 * least as many entries. getItem returns the label string, and the item id is the position.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a label and an icon; labels[i] goes with icons[i].
 */
public class GenericIconicAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] labels;
	private final int[] icons;
	/**
	 * Resource ids: layout is inflated for each new row, and iconId and labelId are looked up
	 * inside that row.
	 */
	private final int layout, iconId, labelId;

	public GenericIconicAdapter(Context context, String[] labels, int[] icons, int layout, int iconId, int labelId) {
		inflater = LayoutInflater.from(context);
		this.labels = labels;
		this.icons = icons;
		this.layout = layout;
		this.iconId = iconId;
		this.labelId = labelId;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused when the list offers one, and both views are set on every call,
		// so a reused row never keeps another row's text or icon.
		if (row == null)
			row = inflater.inflate(layout, parent, false);
		((TextView) row.findViewById(labelId)).setText(labels[position]);
		((ImageView) row.findViewById(iconId)).setImageResource(icons[position]);
		return row;
	}
}
