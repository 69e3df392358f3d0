/*
 * Single-slot mailbox: each put replaces any unread value, and pop takes the value and clears the
 * slot.
 */
package pl.lorratec.explorer.search;

public class Fresh<T> {
	private T waiting;

	private T current;

	public synchronized boolean isEmpty() {
		return waiting == null;
	}

	public synchronized T pop() {
		current = waiting;
		waiting = null;
		return current;
	}

	public synchronized void put(T object) {
		waiting = object;
	}
}
