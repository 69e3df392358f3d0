/*
 * Builds and shows modal dialogs on the shared R.style.Dialog theme: each factory inflates one
 * layout, relabels or hides its positive, negative and neutral buttons, fills title and message,
 * and shows the dialog at once. Overloads that take resource ids resolve them to strings and
 * delegate to a String variant, so each dialog kind is really built in one method. Clicks report
 * back through DialogDismissListener with the clicked view id and, for input dialogs, the typed
 * text. Apart from the listener-less alert, and a custom alert given no listener, the factories
 * never dismiss on their own. Every dialog is made non-cancelable, so a button press is the only
 * way out.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import pl.lorratec.explorer.GlobalSecurity;
import pl.lorratec.explorer.R;

/**
 * User for creating different dialogs.
 * 
 * @see DialogDismissListener
 */
public class Dialogs implements DialogInterface {

	/**
	 * The one callback shared by all listener-taking dialogs; which is the id of the clicked
	 * button view, so implementers compare it with R.id.dialog_positive_button,
	 * dialog_negative_button or dialog_neutral_button, and must call dismiss on the passed dialog
	 * themselves wherever the factory does not.
	 */
	public static interface DialogDismissListener {
		/**
		 * Called when dialog is dismissed.
		 * 
		 * @param dialog
		 * @param which
		 *            resource id specifying dismiss button
		 * @param text
		 *            optional text e.g. when Dialog was an InputDialog
		 */
		void dialogDismiss(Dialog dialog, int which, String text);
	}

	/**
	 * Displays an alert dialog with message and title.
	 * 
	 * @param context
	 * @param message
	 *            message resource id
	 * @param title
	 *            title resource id
	 * @return alert dialog
	 */
	public static Dialog showAlertDialog(Context context, final int title,
			final int message, final DialogDismissListener listener) {
		// The content layout must be set before the findViewById calls below, since those views
		// only exist once it is inflated into the dialog.
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_alert);

		TextView tv = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only notifies the listener; the dialog stays up until the listener
				// dismisses it, so listener must be non-null here.
				listener.dialogDismiss(dialog, R.id.dialog_positive_button,
						null);
			}
		});
		tv.setText(R.string.OK);
		dialog.findViewById(R.id.dialog_negative_button).setVisibility(View.GONE);
		// With negative and neutral buttons gone, the button bar children at index 1 and 3 are
		// hidden too; the two-button dialogs below hide only index 3.
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(1).setVisibility(
				View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		// Neither the back key nor a touch outside can close it, so the OK button is the only
		// exit.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showAlertDialog(Context context, final int title,
			final String message) {
		// Only the title needs resolving because message is already text; the String version it
		// calls closes itself on OK.
		String titleStr = context.getResources().getString(title);
		return showAlertDialog(context, titleStr, message);
	}

	public static Dialog showAlertDialog(Context context, final int title,
			final int message) {
		String titleStr = context.getResources().getString(title);
		// Both ids are resolved up front, so an id that is not a string resource fails here rather
		// than when the dialog is built.
		String messageStr = context.getResources().getString(message);
		return showAlertDialog(context, titleStr, messageStr);
	}

	public static Dialog showAlertDialog(Context context, final String title,
			final String message) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_alert);

		TextView tv = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener to tell, OK closes the dialog directly and the caller never
				// learns of the click.
				dialog.dismiss();
			}
		});
		tv.setText(R.string.OK);
		dialog.findViewById(R.id.dialog_negative_button).setVisibility(View.GONE);
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(1).setVisibility(
				View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showProgressDialog(Context context, final int title,
			final int message, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_progress);

		TextView tv = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dialogDismiss(dialog, R.id.dialog_positive_button,
						null);
			}
		});
		// Labelled Cancel, yet it reports R.id.dialog_positive_button to the listener, so callers
		// treat that id as the cancel request and must dismiss the dialog themselves.
		tv.setText(R.string.Cancel);
		dialog.findViewById(R.id.dialog_negative_button).setVisibility(View.GONE);
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);

		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(1).setVisibility(
				View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showCustomAlertDialog(Context context,
			final int title, View content, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_alert_custom);

		TextView tv = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other listener-taking factories, a null listener is allowed here: OK
				// then simply dismisses.
				if (listener != null)
					listener.dialogDismiss(dialog, R.id.dialog_positive_button, null);
				else
					dialog.dismiss();
			}
		});
		tv.setText(R.string.OK);
		dialog.findViewById(R.id.dialog_negative_button).setVisibility(View.GONE);
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(1).setVisibility(
				View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((ViewGroup) dialog.findViewById(R.id.dialog_custom_content)).addView(content);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showCustomConfirmDialog(Context context,
			final int title, final int positiveButtonText, final int negativeButtonText,
			View content, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One handler serves both buttons; v.getId() tells the listener which was pressed,
				// and both button labels come from the caller's resource ids.
				listener.dialogDismiss(dialog, v.getId(), null);
			}
		};

		dialog.setContentView(R.layout.dialog_confirm_custom);

		TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(click);
		positiveButton.setText(positiveButtonText);

		TextView negativeButton = (TextView) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(click);
		negativeButton.setText(negativeButtonText);

		((ViewGroup) dialog.findViewById(R.id.dialog_custom_content)).addView(content);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
		// Only the neutral button and bar child 3 are hidden, so positive and negative stay side
		// by side.
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showInputDialog(Context context, final int message,
			final int title, final String initialContent, final boolean password,
			final DialogDismissListener listener) {
		// Resolves the message, then hands off to the overload that resolves the title, so both
		// ids end up as strings in the main version.
		String messageStr = context.getResources().getString(message);
		return showInputDialog(context, messageStr, title, initialContent, password, listener);
	}

	public static Dialog showInputDialog(Context context, final String message,
			final int title, final String initialContent, final boolean password,
			final DialogDismissListener listener) {
		String titleStr = context.getResources().getString(title);
		return showInputDialog(context, message, titleStr, initialContent, password, listener);
	}

	public static Dialog showInputDialog(Context context, final String message,
			final String title, final String initialContent, final boolean password,
			final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_input);
		final EditText editText = (EditText) dialog.findViewById(R.id.dialog_input);

		// Masks typed characters only when password is true; otherwise the input shows as plain
		// text.
		if (password) editText.setTransformationMethod(new PasswordTransformationMethod());

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons send the current field text, so a Cancel press also delivers
				// whatever was typed; listeners must check which before using it.
				listener.dialogDismiss(dialog, v.getId(), editText.getText().toString());
			}
		};

		TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(click);
		positiveButton.setText(R.string.OK);

		TextView negativeButton = (TextView) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(click);
		negativeButton.setText(R.string.Cancel);
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		if (initialContent != null) {
			editText.setText(initialContent);
			// Preselects the name up to the last dot so typing replaces the base name but keeps
			// the extension: report.pdf gives 6 and selects report, archive.tar.gz gives 11 and
			// selects archive.tar, and README has no dot, so -1 becomes the length 6 and the whole
			// text is selected. A null initialContent leaves the field empty with nothing
			// selected.
			int lastIndexOf = initialContent.lastIndexOf(".");
			if (lastIndexOf == -1) lastIndexOf = initialContent.length();
			editText.setSelection(0, lastIndexOf);
		}

		// Switches the window to an always-visible soft keyboard once the field gains focus, so
		// the user can type straight away.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		dialog.setCancelable(false);
		dialog.show();
		// Requested after show(), which is what fires the focus listener above on the displayed
		// dialog.
		editText.requestFocus();
		return dialog;
	}

	public static Dialog showPasswordPromptDialog(final Context context, final int message,
			final int title, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_input_password);
		final EditText pass1 = (EditText) dialog.findViewById(R.id.dialog_input_pass_1);
		final EditText pass2 = (EditText) dialog.findViewById(R.id.dialog_input_pass_2);

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only OK is validated: both fields must match exactly and pass
				// GlobalSecurity.verifyPassword, and on either failure an error alert is stacked
				// over this prompt, which stays open without the listener being told.
				if (v.getId() == R.id.dialog_positive_button) {
					String text1 = pass1.getText().toString();
					String text2 = pass2.getText().toString();
					if (text1.equals(text2)) {
						try {
							GlobalSecurity.verifyPassword(text1);
							listener.dialogDismiss(dialog, v.getId(), text1);
						} catch (GlobalSecurity.TooWeakPasswordException e) {
							// The exception's message is shown to the user as the body of the
							// error alert.
							Dialogs.showAlertDialog(context, R.string.Error, e.getMessage());
						}
					} else {
						Dialogs.showAlertDialog(context, R.string.Error,
								R.string.Passwords_do_not_match);
					}
					// Returns so an OK press never falls through to the plain notification below,
					// even after a failed check.
					return;
				}
				// Cancel reports with null text, so nothing typed in the fields is handed on.
				listener.dialogDismiss(dialog, v.getId(), null);
			}
		};

		TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(click);
		positiveButton.setText(R.string.OK);

		TextView negativeButton = (TextView) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(click);
		negativeButton.setText(R.string.Cancel);

		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		// Only the first field gets the keyboard hook, since it is the one given focus after
		// show().
		pass1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		dialog.setCancelable(false);
		dialog.show();
		pass1.requestFocus();
		return dialog;
	}

	public static Dialog showConfirmDialog(Context context, final int message,
			final int title, final DialogDismissListener listener) {
		// Each of the four showConfirmDialog overloads resolves whatever ids it gets and funnels
		// into the String/String version.
		String messageStr = context.getResources().getString(message);
		String titleStr = context.getResources().getString(title);
		return showConfirmDialog(context, messageStr, titleStr, listener);
	}

	public static Dialog showConfirmDialog(Context context, final String message,
			final int title, final DialogDismissListener listener) {
		String titleStr = context.getResources().getString(title);
		return showConfirmDialog(context, message, titleStr, listener);
	}

	public static Dialog showConfirmDialog(Context context, final int message,
			final String title, final DialogDismissListener listener) {
		String messageStr = context.getResources().getString(message);
		return showConfirmDialog(context, messageStr, title, listener);
	}

	public static Dialog showConfirmDialog(Context context, final String message,
			final String title, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_confirm);

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.dialogDismiss(dialog, v.getId(), null);
			}
		};

		TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(click);
		// Yes and No report the positive and negative button ids to the listener.
		positiveButton.setText(R.string.Yes);

		TextView negativeButton = (TextView) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(click);
		negativeButton.setText(R.string.No);
		dialog.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) dialog.findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(
				View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static Dialog showMultiChoiceDialog(Context context, final String message,
			final int title, final DialogDismissListener listener) {
		String titleStr = context.getResources().getString(title);
		return showMultiChoiceDialog(context, message, titleStr, listener);
	}

	public static Dialog showMultiChoiceDialog(Context context, final String message,
			final String title, final DialogDismissListener listener) {
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_confirm);

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.dialogDismiss(dialog, v.getId(), null);
			}
		};

		TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(click);
		positiveButton.setText(R.string.Yes);

		TextView negativeButton = (TextView) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(click);
		negativeButton.setText(R.string.No);

		// Reuses the confirm layout but keeps all three buttons, so the listener can also receive
		// R.id.dialog_neutral_button, labelled Cancel.
		TextView neutralButton = (TextView) dialog.findViewById(R.id.dialog_neutral_button);
		neutralButton.setOnClickListener(click);
		neutralButton.setText(R.string.Cancel);

		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);

		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
