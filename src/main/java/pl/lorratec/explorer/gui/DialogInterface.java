package pl.lorratec.explorer.gui;

import pl.lorratec.explorer.R;

/**
 * The positive and negative constants are view ids from the shared dialog layout, so click
 * handlers can switch on View.getId().
 */
public interface DialogInterface {

	/**
	 * The identifier for the positive button.
	 */
	public static final int BUTTON_POSITIVE = R.id.dialog_positive_button;

	/**
	 * The identifier for the negative button.
	 */
	public static final int BUTTON_NEGATIVE = R.id.dialog_negative_button;

	/**
	 * The identifier for the neutral button.
	 */
	public static final int BUTTON_NEUTRAL = 2;
}
