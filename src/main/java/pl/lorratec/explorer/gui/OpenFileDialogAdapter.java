/*
 * Adapter that shows each PackageItemInfo, such as a resolved activity, as a row with the label
 * and icon that the package manager loads for it.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.lorratec.explorer.R;

/**
 * Rows of an application's icon and label.
 */
public class OpenFileDialogAdapter<T extends PackageItemInfo> extends ArrayAdapter<T> {

	private final LayoutInflater inflater;
	private final PackageManager pm;

	public OpenFileDialogAdapter(Context context, List<T> items) {
		super(context, R.layout.iconic_list_item, items);
		inflater = LayoutInflater.from(context);
		// Kept so that labels and icons can be loaded when rows are bound.
		pm = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.iconic_list_item, parent, false);
		// Both the label and the icon are loaded from the package manager on every bind, so a
		// reused row has both replaced.
		T item = getItem(position);
		((TextView) row.findViewById(R.id.label)).setText(item.loadLabel(pm));
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.loadIcon(pm));
		return row;
	}
}
