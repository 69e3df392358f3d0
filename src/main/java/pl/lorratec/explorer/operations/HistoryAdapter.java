/*
 * Shows operation history as an expandable list: each group row gives one entry's label, its age
 * and a success or warning icon, and its single child is a table of the entry's details. The list
 * is sorted newest first on construction and on every notifyDataSetChanged, and the start of today
 * is recomputed at the same points. Group and child views are recycled through wrapper objects
 * stored in each view's tag, which cache their subview lookups. Delete taps are turned back into a
 * group position and passed to the registered DeleteClickListener.
 */
package pl.lorratec.explorer.operations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.Utils;

public class HistoryAdapter<T extends HistoryEntry> extends BaseExpandableListAdapter {

	private ArrayList<T> items;
	private LayoutInflater inflater;
	/**
	 * Local midnight of the day the list was last sorted; entries older than this show a full date
	 * instead of a relative time.
	 */
	private Date startOfTheDay;
	private DeleteClickListener dcl;
	private Context c;
	/**
	 * Loaded once here and shared by every group row: ok for entries without an error, warn for
	 * entries with one.
	 */
	private Drawable ok;
	private Drawable warn;

	public interface DeleteClickListener {

		void onClick(int position);
	}

	public HistoryAdapter(Context context, ArrayList<T> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		// HistoryEntry orders by descending date, so the newest entry becomes group 0.
		Collections.sort(this.items);
		this.c = context;
		calcDayStart();
		Resources res = c.getResources();
		ok = res.getDrawable(R.drawable.tick);
		warn = res.getDrawable(R.drawable.warning);
	}

	public void setOnDeleteClickListener(DeleteClickListener dcl) {
		this.dcl = dcl;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has exactly one child, so the child position is ignored and the group's label
		// stands for it.
		return items.get(groupPosition).getLabel();
	}

	private void calcDayStart() {
		Calendar c = Calendar.getInstance();
		// Rebuilding the calendar from year, month and day only drops the time of day, leaving
		// 00:00 of today.
		startOfTheDay = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).getTime();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildWrapper wrapper;

		if (convertView == null) {
			ViewGroup vg = new TableLayout(c);
			vg.setPadding(Utils.convertDpToPx(c, 20), Utils.convertDpToPx(c, 5), Utils.convertDpToPx(c, 10),
					Utils.convertDpToPx(c, 5));
			// One table row per possible info pair, so row i can later show the i-th pair of any
			// entry.
			for (int i = 0; i < HistoryEntry.INFO_COUNT; i++) {
				View view = inflater.inflate(R.layout.operations_main_table_row, null);
				vg.addView(view);
			}
			wrapper = new ChildWrapper(vg);
			vg.setTag(wrapper);
			convertView = vg;
		}
		else {
			wrapper = (ChildWrapper) convertView.getTag();
		}

		T info = items.get(groupPosition);
		int i = 0;
		// The entry's map keeps insertion order, so the i-th pair always lands in row i; an entry
		// must hold at most INFO_COUNT pairs, as there are no more rows.
		for (Map.Entry<String, String> p : info.entrySet()) {
			String value = p.getValue();

			// A null value means the detail does not apply, for example no error on a successful
			// operation, so its row is hidden.
			if (value == null) {
				wrapper.getRow(i).setVisibility(View.GONE);
			}
			else {
				// a recycled row may have been hidden before
				wrapper.getRow(i).setVisibility(View.VISIBLE);
				String key = p.getKey();
				wrapper.getLabel(i).setText(key);
				wrapper.getText(i).setText(value);
			}
			i++;
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// All details of an entry are drawn in one table, so every group has a single child.
		return 1;
	}

	@Override
	public T getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupWrapper wrapper;
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.operation_history_list_item, null);
			wrapper = new GroupWrapper(view);
			view.setTag(wrapper);
		}
		else {
			view = convertView;
			wrapper = (GroupWrapper) convertView.getTag();
		}
		T history = items.get(groupPosition);

		wrapper.getLabel().setText(history.getLabel());

		Date d = history.getDate();
		// Anything before today's midnight gets an absolute date; today's entries get a relative
		// text such as "2 hours, 5 minutes ago." or "< 1 minute ago." when the minute part is
		// zero.
		if (d.before(startOfTheDay)) {
			wrapper.getTimeLabel().setText(Utils.getFormattedDate(d.getTime()));
		}
		else {
			Calendar cal = Calendar.getInstance();
			Date now = cal.getTime();
			long h = Utils.hoursBetween(d, now);
			int m = Utils.minutesBetween(d, now);
			StringBuilder time = new StringBuilder();
			// The hour part is left out entirely when zero, so a 40-minute-old entry reads "40
			// minutes ago.".
			if (h > 0) {
				time.append(h);
				time.append(" hours, ");
			}
			if (m > 0) {
				time.append(m);
				time.append(" minutes ago.");
			}
			else {
				time.append("< 1 minute ago.");
			}
			wrapper.getTimeLabel().setText(time.toString());
		}

		// labels[5] is the error detail; any non-null error value marks the entry with the warning
		// icon.
		if (history.get(HistoryEntry.labels[5]) != null) {
			wrapper.getIcon().setImageDrawable(warn);
		}
		else {
			wrapper.getIcon().setImageDrawable(ok);
		}
		// Called only for its side effect: the first call on a wrapper looks up the delete view
		// and attaches its click listener.
		wrapper.getDeleteIcon();
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		// Re-sorting puts newly appended entries at the top, and recomputing midnight keeps the
		// today boundary right when the list is refreshed on a later day.
		Collections.sort(items);
		calcDayStart();
		super.notifyDataSetChanged();
	}

	/**
	 * Holds one group row's subviews, each looked up on first use and then cached for later
	 * rebinds of the recycled view.
	 */
	class GroupWrapper {

		View base;

		TextView label;
		TextView time = null;
		ImageView icon = null;
		ImageView delete = null;

		GroupWrapper(View base) {
			this.base = base;
		}

		TextView getLabel() {
			if (label == null) {
				label = (TextView) base.findViewById(R.id.label);
			}
			return label;
		}

		TextView getTimeLabel() {
			if (time == null) {
				time = (TextView) base.findViewById(R.id.time);
			}
			return time;
		}

		ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) base.findViewById(R.id.icon);
			}
			return icon;
		}

		ImageView getDeleteIcon() {
			if (delete == null) {
				delete = (ImageView) base.findViewById(R.id.stop);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dcl != null) {
							// The row's flat list position is converted to a packed expandable
							// position and then to its group index, which stays correct when
							// groups above are expanded.
							ExpandableListView lv = (ExpandableListView) GroupWrapper.this.base.getParent();
							int position = ExpandableListView.getPackedPositionGroup(
									lv.getExpandableListPosition(lv.getPositionForView(GroupWrapper.this.base)));
							dcl.onClick(position);
						}
					}

				});
			}
			return delete;
		}
	}

	/**
	 * Holds a child table and lazily caches each row's label and text views, indexed by row.
	 */
	class ChildWrapper {

		ViewGroup base;
		TextView[] labels = null;
		TextView[] texts = null;

		ChildWrapper(ViewGroup base) {
			this.base = base;
			// Arrays are sized from the rows already added, so the wrapper must be created after
			// the table is filled.
			int rows = base.getChildCount();
			labels = new TextView[rows];
			texts = new TextView[rows];
		}

		View getRow(int row) {
			return base.getChildAt(row);
		}

		TextView getLabel(int row) {
			if (labels[row] == null) {
				labels[row] = (TextView) base.getChildAt(row).findViewById(R.id.operation_label);
			}
			return labels[row];
		}

		TextView getText(int row) {
			if (texts[row] == null) {
				texts[row] = (TextView) base.getChildAt(row).findViewById(R.id.operation_text);
			}
			return texts[row];
		}
	}
}
