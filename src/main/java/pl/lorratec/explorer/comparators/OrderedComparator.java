/*
 * A Comparator whose sort direction, ASCENDING or DESCENDING, can be read and changed after
 * construction.
 */
package pl.lorratec.explorer.comparators;

import java.util.Comparator;

public interface OrderedComparator<T> extends Comparator<T> {

	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	public void setOrder(int order);

	public int getOrder();
}
