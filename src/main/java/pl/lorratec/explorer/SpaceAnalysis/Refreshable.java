/*
 * Lets a holder ask a displayed component to redraw itself.
 */
package pl.lorratec.explorer.SpaceAnalysis;

public interface Refreshable {

	public void refresh();	
	
}
