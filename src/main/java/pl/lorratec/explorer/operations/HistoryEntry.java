/*
 * Holds one past operation for the history list: a label, a timestamp and an ordered set of named
 * details. Details keep the order they were put in, which the list uses to place them in table
 * rows, and entries sort newest first.
 */
package pl.lorratec.explorer.operations;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HistoryEntry implements Comparable<HistoryEntry> {

	/**
	 * Matches the length of labels; callers loop over this many details and table rows.
	 */
	public static final int INFO_COUNT = 6;
	public static final String[] labels = { "Count", "Size", "Date", "Source", "Destination", "Error" };
	private String label;
	private long time;
	private Date date;
	/**
	 * Insertion order fixes the row each detail is shown in.
	 */
	private LinkedHashMap<String, String> info;

	public HistoryEntry(String label, long time) {
		this.label = label;
		this.time = time;
		info = new LinkedHashMap<String, String>();
		date = new Date(time);
	}

	public String getLabel() {
		return label;
	}

	public long getTime() {
		return time;
	}

	public Date getDate() {
		return date;
	}

	public void put(String key, String value) {
		info.put(key, value);
	}

	public String get(String key) {
		return info.get(key);
	}
	
	public Set<Map.Entry<String, String>> entrySet() {
		return info.entrySet();
	}

	@Override
	public int compareTo(HistoryEntry arg0) {
		// Compares the other entry's date to this one, reversing natural order so sorting puts
		// newer entries first.
		return arg0.date.compareTo(date);
	}

}
