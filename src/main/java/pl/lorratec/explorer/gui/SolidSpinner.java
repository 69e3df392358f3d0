/*
 * Reads an optional font asset path from the layout attributes and loads it through
 * Utils.getTypeface. It hands the typeface to any SolidSpinnerAdapter given to setAdapter, which
 * applies it to the shown item and to every drop-down row. Other adapters pass through unchanged,
 * and without the attribute the typeface stays null and the platform font is kept.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.Utils;

/**
 * Spinner whose SolidSpinnerAdapter items use the font (an asset path) given by the font attr.
 */
public class SolidSpinner extends Spinner {

	private Typeface typeface;

	public SolidSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SolidSpinner);
		String font = a.getString(R.styleable.SolidSpinner_font);
		if (font != null)
			typeface = Utils.getTypeface(context, font);
		// Recycled once the attribute has been read, as TypedArray requires.
		a.recycle();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The adapter's typeface is replaced before super.setAdapter, so rows drawn afterwards
		// already use it.
		if (adapter instanceof SolidSpinnerAdapter)
			((SolidSpinnerAdapter) adapter).typeface = typeface;
		super.setAdapter(adapter);
	}

	public static class SolidSpinnerAdapter extends ArrayAdapter<String> {

		private Typeface typeface;

		public SolidSpinnerAdapter(Context context, String[] items) {
			super(context, android.R.layout.simple_spinner_item, items);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return applyFont(super.getView(position, convertView, parent));
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return applyFont(super.getDropDownView(position, convertView, parent));
		}

		private View applyFont(View v) {
			if (typeface != null)
				((TextView) v).setTypeface(typeface);
			return v;
		}
	}
}
