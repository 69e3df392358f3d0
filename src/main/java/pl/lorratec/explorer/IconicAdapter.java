/*
 * Backs a list or grid of CBItem rows, with items holding what is shown and all holding the full
 * set, so the text filter can narrow items and later rebuild it from all. getView inflates or
 * reuses a row, caches its child views in a ViewWrapper, shows either a ThumbnailManager thumbnail
 * or an IconFactory icon, and for extended layouts caches size and date strings by item name.
 * Checked rows are tracked by position in checkedIDs, so checks stay with positions, not items,
 * when the list is sorted or filtered. The adapter's hashCode tags its thumbnail requests, and
 * clear uses that tag to release only this adapter's entries.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.FileExplorer.RootFile;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.Utils;

public class IconicAdapter<T extends CBItem> extends BaseAdapter {
	IconFactory factory = IconFactory.getInstance();
	private List<T> items;
	private List<T> all;
	private Context context;
	LayoutInflater inflater;
	public ThumbnailManager th;
	int listItemResId;
	private HashSet<Integer> checkedIDs = new HashSet<Integer>();
	boolean extended = false;
	HashMap<String, String> sizes;
	HashMap<String, String> dates;
	private IconicAdapter<T>.ObjectFilter filter;
	private boolean permInsteadOfDate = true;
	private int uid;
	int replacedPosition = -1;
	
	public IconicAdapter(Context context, int listItemResId) {
		items = new ArrayList<T>();
		all = new ArrayList<T>();
		init(context, listItemResId);
	}
	
	/**
	 * The given list becomes items itself, while all gets its own list holding the same elements,
	 * so later add and remove calls change the caller's list and leave all alone.
	 */
	public IconicAdapter(Context context, int listItemResId, List<T> objects) {
		this.items = objects;
		this.all = new ArrayList<T>();
		init(context, listItemResId);
		all.addAll(objects);
	}
	
	private void init(Context context, int listItemResId) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.th = ThumbnailManager.getInstance();
		this.listItemResId = listItemResId;
		// Any layout other than the plain list and grid rows is treated as extended and shows size
		// and date columns, which need the two caches.
		if(listItemResId != R.layout.list_item &&
				listItemResId != R.layout.grid_item) {
			sizes = new HashMap<String, String>();
			dates = new HashMap<String, String>();
			extended = true;
		}
		// Separates this adapter's thumbnail requests from those of other adapters in
		// ThumbnailManager.
		this.uid = hashCode();
		permInsteadOfDate = SolidExplorerApplication.getPreferences().getBoolean("show_permissions", true);
	}
	
	public List<T> getItems() {
		return all;
	}
	
	/**
	 * clear releases the old items and empties all, then all is refilled from objects while items
	 * becomes the caller's list; show_permissions is read again so a changed preference applies on
	 * the next bind.
	 */
	public void setNewData(List<T> objects) {
		clear();
		items = objects;
		all.addAll(objects);
		permInsteadOfDate = SolidExplorerApplication.getPreferences().getBoolean("show_permissions", true);
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
        return items.size();
    }

	@Override
    public T getItem(int position) {
        return items.get(position);
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        IconicAdapter<T>.ViewWrapper wrapper;

        // A fresh row stores its wrapper as the tag and a recycled row reuses it, so every layout
        // passed as listItemResId needs the child ids the wrapper looks up.
        if (row == null) {
            row = inflater.inflate(listItemResId, parent, false);
            wrapper = getNewWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper) row.getTag();
        }
        T f = getItem(position);
        String name = f.getName();
        if(f.isExternalStorage())
        	wrapper.getLabel().setText(R.string.SD_card);
        else if(f.isInternalStorage())
        	wrapper.getLabel().setText(R.string.Internal_memory);
        else
        	wrapper.getLabel().setText(name);
        ImageView icon = wrapper.getIcon();
        icon.setTag(name);
        if(extended) {
        	String size = sizes.get(name);
        	String date = dates.get(name);
        	// Cached strings are keyed by name, and replacedPosition forces a rebuild for the row
        	// swapped in by replace: after an item at position 3 is replaced, its size is computed
        	// again instead of the cached one.
        	if(size == null || position == replacedPosition) {
        		if(f.isFile())
        			size = Utils.getSize(f.length());
				else
					size = new String("<DIR>");
				sizes.put(name, size);
        	}
        	if(date == null || position == replacedPosition) {
        		// Only RootFile items can show permissions; every other item shows its formatted
        		// modification date even when the preference is on.
        		if(permInsteadOfDate && f instanceof RootFile)
        			date = ((RootFile)f).getPermissions();
        		else
        			date = Utils.getFormattedDate(f.lastModified());
				dates.put(name, date);
				// Cleared after both strings are rebuilt, so the replaced row uses the cache again
				// from its next bind.
				replacedPosition = -1;
        	}
        	wrapper.getSizeLabel().setText(size);
        	wrapper.getDateLabel().setText(date);
        }
        // Items accepted by canLoadThumbnail are handed to displayImage as CBFile, so that check
        // must accept only CBFile items; all others get the cached type icon centred in the view.
        if(ThumbnailManager.canLoadThumbnail(f))
        	th.displayImage(uid, (CBFile)f, icon);
        else {
        	icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	icon.setImageDrawable(factory.getDrawable(context, f));
        }
        
        // The check icon and the row's Checkable state are set in both branches because a recycled
        // row keeps the state of its last position; the root view of the row layout must implement
        // Checkable.
        if(checkedIDs.contains(position)) {
        	wrapper.getCheckIcon().setVisibility(View.VISIBLE);
        	((Checkable) row).setChecked(true);
        }
        else {
	        wrapper.getCheckIcon().setVisibility(View.INVISIBLE);
			((Checkable) row).setChecked(false);       	
        }
        return row;
    }
	
	/**
	 * Matches on both absolute path and directory flag, so a file and a directory with the same
	 * path differ; only the shown items are searched, and null or no match gives -1.
	 */
	public int indexOf(T object) {
		if(object != null) {
			String path = object.getAbsolutePath();
			for(int i = 0; i < items.size(); i++)
				if(items.get(i).getAbsolutePath().equals(path) && items.get(i).isDirectory() == object.isDirectory())
					return i;
		}
		return -1;
	}
	
	/**
	 * No notify happens here, so the caller has to call notifyDataSetChanged for getView to
	 * rebuild the cached strings of this position.
	 */
	public void replace(T object, int position) {
		this.items.set(position, object);
		replacedPosition = position;
	}
	
	public void add(T object) {
		this.items.add(object);
		notifyDataSetChanged();
	}
	
	public T remove(int position) {
		T o = this.items.remove(position);
		notifyDataSetChanged();
		return o;
	}
	
	public boolean contains(T o) {
		return items.contains(o);
	}
	
	public void remove(T object) {
		this.items.remove(object);
		notifyDataSetChanged();
	}
	
	/**
	 * Visible paths are gathered first so ThumbnailManager can drop them for this adapter, then
	 * both lists, both caches and all checks are emptied without a notify.
	 */
	public void clear() {
		List<String> keys = new ArrayList<String>();
		for(T item : items)
			keys.add(item.getAbsolutePath());
		th.clear(uid, keys);
		if(extended) {
			sizes.clear();
			dates.clear();
		}
		this.items.clear();
		this.all.clear();
		checkedIDs.clear();
	}

	/**
	 * Sorting both lists keeps the shown order and the order restored after filtering the same;
	 * checked positions do not move with their items.
	 */
	public void sort(Comparator<? super T> c) {
		Collections.sort(items, c);
		Collections.sort(all, c);
		notifyDataSetChanged();
	}

	public void addCheckedItemPosition(int i) {
		checkedIDs.add(i);
		notifyDataSetChanged();
	}

	public void removeCheck(Integer position) {
		checkedIDs.remove(position);
		notifyDataSetChanged();
	}

	public boolean isSomethingChecked() {
		return checkedIDs.size() > 0;
	}
	
	public void clearChecks() {
		checkedIDs.clear();
		notifyDataSetChanged();
	}

	public boolean isChecked(int position) {
		return checkedIDs.contains(position);
	}
	
	/**
	 * Order follows HashSet iteration, not ascending position.
	 */
	public int[] getCheckedPositions() {
		int[] ids = new int[checkedIDs.size()];
		int i = 0;
		Iterator<Integer> it = checkedIDs.iterator();
		while(it.hasNext())
			ids[i++] = it.next();
		return ids;
	}

	/**
	 * Flips every position below the current size and leaves checks at or beyond it alone: with 4
	 * rows and row 1 checked, rows 0, 2 and 3 end up checked.
	 */
	public void selectInverse() {
		int s = items.size();
		for(int i = 0; i < s; i++)
			if(checkedIDs.contains(i))
				checkedIDs.remove(i);
			else
				checkedIDs.add(i);
		notifyDataSetChanged();
	}

	public void selectAll() {
		int s = items.size();
		for(int i = 0; i < s; i++)
			checkedIDs.add(i);
		notifyDataSetChanged();
	}
	
	public int checkedCount() {
		return checkedIDs.size();
	}
	
	/**
	 * Has no effect until getFilter has created the filter.
	 */
	public void filterFromBeginning(boolean statement) {
		if(filter != null)
			filter.setFilterFromStart(statement);
	}
	
	public Filter getFilter() {
		if (filter == null) {
			filter = new ObjectFilter();
		}
		return filter;
	}

	protected IconicAdapter<T>.ViewWrapper getNewWrapper(View base) {
		return new ViewWrapper(base);
	}

	public class ViewWrapper {
		TextView label;
		TextView size_label;
		TextView date_label = null;
		ImageView icon = null;
		ImageView check_icon = null;
		View base;
		
		protected ViewWrapper(View base) {
			this.base = base;
		}

		TextView getLabel() {
			if (label == null) {
				label = (TextView) base.findViewById(R.id.label);
			}
			return label;
		}
		
		TextView getSizeLabel() {
			if(size_label == null) {
				size_label = (TextView) base.findViewById(R.id.size_list_item);
			}
			return size_label;
		}
		
		TextView getDateLabel() {
			if(date_label == null) {
				date_label = (TextView) base.findViewById(R.id.date_list_item);
			}
			return date_label;
		}

		ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) base.findViewById(R.id.icon);
			}
			return icon;
		}

		ImageView getCheckIcon() {
			if (check_icon == null) {
				check_icon = (ImageView) base.findViewById(R.id.check_icon);
			}
			return check_icon;
		}
	}
	
	@SuppressWarnings("unchecked")
	private class ObjectFilter extends Filter {
		private CharSequence last;
		private boolean fromStart;
		
		public ObjectFilter() {
			this.fromStart = SolidExplorerApplication.getPreferences().getBoolean("filter_list_from_start", true);
		}
		
		/**
		 * Runs the last non-empty query again so the shown rows follow the new mode at once.
		 */
		public void setFilterFromStart(boolean b) {
			fromStart = b;
			if(last != null && last.length() > 0)
				filter(last);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// constraint must not be null, as toString is called on it first; an empty query
			// returns all itself as the result.
			CharSequence sequence = constraint.toString().toLowerCase();
			last = sequence;
			FilterResults r = new FilterResults();
			ArrayList<T> lItems = new ArrayList<T>();

			if (sequence == null || sequence.toString().length() <= 0) {
				r.count = all.size();
				r.values = all;
				return r;
			} else {
				ArrayList<T> filtered = new ArrayList<T>();
				synchronized (this) {
					lItems.addAll(all);
				}
				for(int i = 0, l = lItems.size(); i < l; i++) {
					T it = lItems.get(i);
					// For the query do, prefix mode keeps Downloads but not MyDocs, while
					// substring mode keeps both.
					if(fromStart) {
						if(it.getName().toLowerCase().startsWith(sequence.toString()))
							filtered.add(it);
					}
					else {
						if(it.getName().toLowerCase().contains(sequence))
							filtered.add(it);
					}
				}
				r.count = filtered.size();
				r.values = filtered;
				return r;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// items is rebuilt through add, which notifies once per item, and all is never changed
			// here, so an empty query restores every item in all's order.
			ArrayList<T> filtered = (ArrayList<T>) results.values;
			items.clear();
			for(int i = 0, l = filtered.size(); i < l; i++)
				add(filtered.get(i));
			notifyDataSetChanged();
		}
	}
}
