/*
 * Orders items so that a directory sorts before a file in either order, then compares
 * last-modified times wrapped in Date objects. The order field, set in the constructor or through
 * setOrder, swaps the operands for a descending sort.
 */
package pl.lorratec.explorer.comparators;

import java.util.Date;

import pl.lorratec.explorer.CBItem;

/**
 * This class is responsible for comparing items by date.
 * 
 */
public class FileDateComparator<T extends CBItem> implements OrderedComparator<T> {

	private int order = OrderedComparator.ASCENDING;

	public FileDateComparator() {
	}

	public FileDateComparator(int mode) {
		order = mode;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int compare(T o1, T o2) {
		int i = 0;
		if (o1.isFile() && o2.isDirectory())
			return 1;
		else if (o1.isDirectory() && o2.isFile())
			return -1;

		// Example: times 1000 and 2000 give -1 in ascending order and 1 in descending order, and
		// equal times give 0.
		Date d1 = new Date(o1.lastModified()), d2 = new Date(o2.lastModified());

		// Any value other than ASCENDING is treated as descending.
		if (order == OrderedComparator.ASCENDING) {
			i = d1.compareTo(d2);
		} else {
			i = d2.compareTo(d1);
		}

		return i;
	}

	@Override
	public int getOrder() {
		return order;
	}
}
