/*
 * Sorts directories ahead of files in either order, then orders items by length(), ascending or
 * descending according to the order field, which setOrder can change between sorts.
 */
package pl.lorratec.explorer.comparators;

import pl.lorratec.explorer.CBItem;

/**
 * This class is responsible for comparing items by size.
 * 
 */
public class FileSizeComparator<T extends CBItem> implements OrderedComparator<T> {

	private int order = OrderedComparator.ASCENDING;

	public FileSizeComparator() {

	}

	public FileSizeComparator(int mode) {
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

		if (o1.isFile() && o2.isDirectory())
			return 1;
		else if (o1.isDirectory() && o2.isFile())
			return -1;

		// Descending order comes from swapping the operands, and any value other than ASCENDING
		// counts as descending; sizes 10 and 20 give -1 ascending and 1 descending.
		return (order == OrderedComparator.ASCENDING) ? Long.valueOf(o1.length()).compareTo(o2.length()) : Long.valueOf(o2.length()).compareTo(o1.length());
	}
};
