/*
 * List adapter for search results that adds a path line to IconicAdapter's rows. getView lets the
 * base class build or reuse the row, then fills the path label with the item's absolute path.
 * getNewWrapper supplies the subclass wrapper, so the tag read back in getView has the path
 * accessor.
 */
package pl.lorratec.explorer.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;

public class ResultAdapter<T extends CBFile> extends IconicAdapter<T> {

	public ResultAdapter(Context context) {
		super(context, R.layout.search_activity_result_item);
	}
	
	public ResultAdapter(Context c, List<T> items) {
		super(c, R.layout.search_activity_result_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		ResultAdapter<T>.MViewWrapper wrapper = (MViewWrapper) row.getTag();
		wrapper.getPathLabel().setText(getItem(position).getAbsolutePath());
		return row;
	}

	@Override
	protected ResultAdapter<T>.MViewWrapper getNewWrapper(View base) {
		return new MViewWrapper(base);
	}

	class MViewWrapper extends IconicAdapter<T>.ViewWrapper {
		View base;
		TextView pathLabel = null;

		MViewWrapper(View base) {
			super(base);
			this.base = base;
		}

		/**
		 * Looks the label up once per row view and keeps it for later rebinds of the same view.
		 */
		TextView getPathLabel() {
			if(pathLabel == null)
				pathLabel = (TextView) base.findViewById(R.id.path_label);
			return pathLabel;
		}
	}
}
