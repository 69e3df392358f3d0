/*
 * Plain holder for an operation's item count, byte size and texts; the constructor leaves date and
 * error unset.
 */
package pl.lorratec.explorer.operations;

public class Summary {
		
	public int count;
	public long size;
	public long date;
	public String shortDescr;
	public String description;
	public String source;
	public String dest;
	public String error;
	
	public Summary(int count, long size, String name, String descr, String source, String dest) {
		this.count = count;
		this.size = size;
		this.shortDescr = name;
		this.source = source;
		this.dest = dest;
		this.description = descr;
	}
	
}
