/*
 * Orders items for sorting: directories come before files, then names are compared ignoring case
 * in the chosen direction.
 */
package pl.lorratec.explorer.comparators;

import pl.lorratec.explorer.CBItem;

/**
 * This class is responsible for comparing items by name.
 * 
 */
public class FileNameComparator<T extends CBItem> implements OrderedComparator<T> {

	/**
	 * Ascending unless the int constructor or setOrder says otherwise; any value other than
	 * ASCENDING sorts descending.
	 */
	private int order = OrderedComparator.ASCENDING;

	public FileNameComparator() {

	}

	public FileNameComparator(int mode) {
		order = mode;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public int compare(T o1, T o2) {

		// Directories lead in both orders; names are compared ignoring case.
		if (o1.isFile() && o2.isDirectory())
			return 1;
		else if (o1.isDirectory() && o2.isFile())
			return -1;

		// Example: "b" against "A" in ascending order is positive, so "A" comes first. Descending
		// swaps the operands rather than negating the result.
		return (order == OrderedComparator.ASCENDING) ? o1.getName().compareToIgnoreCase(o2.getName()) : o2.getName().compareToIgnoreCase(o1.getName());
	}
};
