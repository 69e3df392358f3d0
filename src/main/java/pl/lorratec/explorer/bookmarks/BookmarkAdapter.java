/*
 * List adapter that shows bookmarks as rows of name, icon and description, and adds a
 * connection-state line when it uses the bookmark_item layout. It keeps its own reference to the
 * backing list so that move and replace can reorder or swap elements in place and then refresh the
 * list. Each row caches its child views in a ViewWrapper stored as the row's tag.
 */
package pl.lorratec.explorer.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;

public class BookmarkAdapter<T extends Bookmark> extends ArrayAdapter<T> {
    LayoutInflater inflater;
    private List<T> objects;
    int viewId;
    IconFactory factory = IconFactory.getInstance();

    public BookmarkAdapter(Context context, int viewId, int textViewResourceId, List<T> objects) {
        // The layout given to ArrayAdapter is fixed, but getView inflates viewId, so viewId
        // decides the row layout that is shown.
        super(context, R.layout.bookmark_item, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        // This is the same list ArrayAdapter reads from, so changing it here changes what getItem
        // returns.
        this.objects = objects;
        this.viewId = viewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its ViewWrapper as a tag, so lookups happen once
        // per row view and not once per bind.
        View row = convertView;
        ViewWrapper wrapper;
        if (row == null) {
            row = inflater.inflate(viewId, parent, false);
            wrapper = new ViewWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper) row.getTag();
        }
        T f = getItem(position);
        TextView name = wrapper.getName();
        name.setText(f.getName());
        ImageView icon = wrapper.getIcon(position);
        icon.setImageResource(f.getIconResId());
        wrapper.getDescription().setText(f.getDescription());
        // Only the bookmark_item layout is expected to contain the state text view; other layouts
        // skip it.
        if (viewId == R.layout.bookmark_item) {
            int state = f.getStateCode() == Bookmark.ACTIVE ? R.string.Connected : R.string.Not_connected;
            wrapper.getState().setText(state);
        }
        return row;
    }

    /**
     * Shifts the elements between the two positions by one and drops the moved item into the gap.
     * Moving from 1 to 3 turns [A,B,C,D] into [A,C,D,B]; an equal or out-of-range position leaves
     * the list untouched.
     */
    public void move(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) return;
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= objects.size() || toPosition >= objects.size())
            return;
        T moved = objects.get(fromPosition);
        if (toPosition > fromPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                objects.set(i, objects.get(i + 1));
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                objects.set(i, objects.get(i - 1));
            }
        }
        objects.set(toPosition, moved);
        this.notifyDataSetChanged();
    }

    /**
     * Swaps the element in place, keeping its position, and redraws.
     */
    public void replace(T bookmark, int position) {
        objects.set(position, bookmark);
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view of a row once, on first use, and keeps it.
     */
    class ViewWrapper {
        View base;
        TextView name, description = null;
        TextView state = null;

        ImageView icon = null;

        ViewWrapper(View base) {
            this.base = base;
        }

        TextView getName() {
            if (name == null) {
                name = (TextView) base.findViewById(R.id.bookmark_name);
            }
            return (name);
        }

        TextView getDescription() {
            if (description == null) {
                description = (TextView) base.findViewById(R.id.bookmark_descr);
            }
            return (description);
        }

        TextView getState() {
            if (state == null) {
                state = (TextView) base.findViewById(R.id.bookmark_state);
            }
            return (state);
        }

        /**
         * position is not used; the same cached icon view is returned for any position.
         */
        ImageView getIcon(int position) {
            if (icon == null) {
                icon = (ImageView) base.findViewById(R.id.bookmark_icon);
            }
            return (icon);
        }
    }
}
