/*
 * Running tally of how many CBItems were added and the sum of their length() values, for one named
 * category with an icon resource; reset zeroes both but keeps the name and icon, and merge adds
 * another tally's totals.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import pl.lorratec.explorer.CBItem;

public class Type {
	
	private int count;
	private long size;
	private String name;
	private int icon;
	
	public Type(String name, int icon){
		this.name = name;
		this.icon = icon;
	}
	
	public void add(CBItem fileinfo){
		this.size += fileinfo.length();
		this.count++;
	}
	
	public void reset(){
		this.count = 0;
		this.size = 0;
	}
	
	public int getCount(){
		return count;
	}
	
	public long getSize(){
		return size;
	}
	
	public String getName(){
		return name;
	}

	public void merge(Type other) {
		this.count += other.count;
		this.size += other.size;
	}

	public int getIcon() {
		return icon;
	}
	
}
