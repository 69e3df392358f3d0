/*
 * Cursor adapter that binds search rows into result item views, showing name, path, size, date and
 * an icon.
 */
package pl.lorratec.explorer.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.Utils;

public class SQLResultAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private ThumbnailManager thumbnails;
	private IconFactory icf;
	/**
	 * The adapter's own hash code, fixed at construction and passed with every thumbnail request.
	 */
	private int uid;

	public SQLResultAdapter(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
		icf = IconFactory.getInstance();
		thumbnails = ThumbnailManager.getInstance();
		uid = hashCode();
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		String filepath = c.getString(2);
		CBFile f = new CBFile(filepath);
		TextView name = (TextView) view.findViewById(R.id.label);
		TextView path = (TextView) view.findViewById(R.id.path_label);
		TextView size = (TextView) view.findViewById(R.id.size_list_item);
		TextView time = (TextView) view.findViewById(R.id.date_list_item);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		name.setText(c.getString(1));
		path.setText(filepath);
		size.setText(Utils.getSize(f.length()));
		time.setText(Utils.getFormattedDate(f.lastModified()));
		if(ThumbnailManager.canLoadThumbnail(f))
			thumbnails.displayImage(uid, f, icon);
		else
			icon.setImageDrawable(icf.getDrawable(context, Utils.getExtension((File) f)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with no parent; bindView fills every field afterwards.
		return inflater.inflate(R.layout.search_activity_result_item, null);
	}

}
