/*
 * Sorts directories before files and orders two directories by name, ignoring case. Two other
 * items are ordered by the extension Utils.getExtension returns, falling back to the name when the
 * extensions match. The order field decides whether the operands are swapped in each comparison.
 */
package pl.lorratec.explorer.comparators;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.util.Utils;

/**
 * This class is responsible for comparing items by type.
 * 
 */
public class FileTypeComparator<T extends CBItem> implements OrderedComparator<T> {

	private int order = OrderedComparator.ASCENDING;

	public FileTypeComparator() {

	}

	public FileTypeComparator(int mode) {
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

		int result = 0;
		// A directory sorts before a file whatever the order setting, so the order only affects
		// items of the same kind.
		if (o1.isFile() && o2.isDirectory())
			return 1;
		else if (o1.isDirectory() && o2.isFile())
			return -1;

		else if (o1.isDirectory() && o2.isDirectory()) {

			if (order == OrderedComparator.ASCENDING)
				result = o1.getName().compareToIgnoreCase(o2.getName());
			else
				result = o2.getName().compareToIgnoreCase(o1.getName());
		}

		else if (order == OrderedComparator.ASCENDING) {
			// When the extensions are equal ignoring case, the name decides, so files of one type
			// stay in alphabetical order.
			result = Utils.getExtension(o1).compareToIgnoreCase(Utils.getExtension(o2));

			if (result == 0)
				result = o1.getName().compareToIgnoreCase(o2.getName());
		}

		else {
			// Descending order swaps the operands for both the extension and the name tie-break,
			// so the whole two-part key is reversed.
			result = Utils.getExtension(o2).compareToIgnoreCase(Utils.getExtension(o1));

			if (result == 0)
				result = o2.getName().compareToIgnoreCase(o1.getName());

		}
		return result;
	}
};
