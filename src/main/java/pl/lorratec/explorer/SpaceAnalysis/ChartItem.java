/*
 * Fixed pie chart slice: a label, a colour and a value set once in the constructor and read back
 * through the PieChartItem getters.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import pl.lorratec.explorer.gui.PieChartView;

public class ChartItem implements PieChartView.PieChartItem {

	private String name;
	private int color;
	private float value;

	public ChartItem(String n, float val, int col) {
		name = n;
		value = val;
		color = col;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getValue() {
		return value;
	}


}
