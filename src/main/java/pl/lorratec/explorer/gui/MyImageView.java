/*
 * Adds no behaviour to ImageView beyond the constructor that layout inflation calls with the XML
 * attributes.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The row icon (child 0 of every list and grid row), a drop target while a file is dragged.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
