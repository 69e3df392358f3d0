/*
 * Process-wide clipboard, built lazily through the holder idiom, holding an array of CBItem and an
 * action code; setData tells one optional listener whether data was set or lost.
 */
package pl.lorratec.explorer;

public class ClipBoard {
	private ClipBoard() {

	}

	public static ClipBoard getInstance() {
		return Holder.instance;
	}

	public void setAction(int act) {
		action = act;
	}

	public int getAction() {
		return action;
	}

	/**
	 * Null and empty arrays both count as no data.
	 */
	public boolean hasData() {
		if (clipboard != null && clipboard.length > 0)
			return true;

		return false;
	}

	public void setData(CBItem[] data) {
		clipboard = data;
		// Only null reports DATA_LOST; an empty array still reports DATA_SET.
		if (l != null)
			l.dataSetChanged(data != null ? DATA_SET : DATA_LOST);
	}

	public CBItem[] getData() {
		return clipboard;
	}

	private static class Holder {
		private static final ClipBoard instance = new ClipBoard();
	}

	private ClipboardListener l;
	private CBItem[] clipboard;
	/**
	 * Starts at -1, matching neither CUT (0) nor COPY (1), until setAction is called.
	 */
	private int action = -1;

	public static final int CUT = 0;
	public static final int COPY = 1;
	public static final int DATA_LOST = 1;
	public static final int DATA_SET = 0;

	public interface ClipboardListener {
		void dataSetChanged(int event);
	}

	public void setClipboardListener(ClipboardListener l) {
		this.l = l;
	}

}
