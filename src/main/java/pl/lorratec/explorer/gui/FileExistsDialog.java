/*
 * Asks how to resolve a name clash during a file operation, showing the incoming and the existing
 * file side by side and offering overwrite, skip or keep both, plus a checkbox to remember the
 * choice. Setters called before the view exists queue Runnables that fill in names, paths, sizes
 * and icons; these run after onCreateView posts to the container, and run again after each
 * configuration change, when the layout is inflated afresh into the same container. Clicks map to
 * an Explorer option code that is passed with the checkbox state to OnOptionChosenListener, while
 * Cancel stops the running Operation instead. The instance is retained across activity recreation,
 * and dismissal clears the listener.
 */
package pl.lorratec.explorer.gui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.Utils;

public class FileExistsDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "file_exists_dialog";

	public static interface OnOptionChosenListener {
		void optionChosen(int option, boolean remember);
	}

	/**
	 * Set in onCreate, so they are ready before any queued Runnable runs.
	 */
	IconFactory icf;
	ThumbnailManager tm;
	private ViewGroup root;
	private ViewGroup container;
	private OnOptionChosenListener optionChosen;
	private CheckBox remember;
	/**
	 * Never cleared, so each reload replays every setter queued so far in call order; a setter
	 * called twice adds a second Runnable that runs later and wins.
	 */
	private List<Runnable> queue = new ArrayList<Runnable>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tm = ThumbnailManager.getInstance();
		icf = IconFactory.getInstance();
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
		// Keeps this instance, with its queue, listener and container, when the activity is
		// recreated.
		setRetainInstance(true);
	}

	private ViewGroup loadContent() {
		// The container field only supplies layout params for inflation; on the first call from
		// onCreateView it is still null, because that method's parameter shadows it.
		ViewGroup root = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_file_exists, container, false);

		root.findViewById(R.id.dialog_file_exists_overwrite).setOnClickListener(
				this);
		root.findViewById(R.id.dialog_file_exists_skip).setOnClickListener(this);
		root.findViewById(R.id.dialog_file_exists_keep_both).setOnClickListener(
				this);

		((TextView) root.findViewById(R.id.dialog_title))
				.setText(R.string.File_exists);
		TextView positiveButton = (TextView) root
				.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(this);
		positiveButton.setText(R.string.Skip);

		TextView negativeButton = (TextView) root
				.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(this);
		negativeButton.setText(R.string.Cancel);

		root.findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup) root.findViewById(R.id.dialog_button_bar)).getChildAt(3)
				.setVisibility(View.GONE);

		// Reassigned on every reload, so onClick always reads the checkbox currently on screen.
		remember = (CheckBox) root.findViewById(R.id.dialog_file_exists_remember_checkbox);

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the content with the new configuration's resources, swaps it into the existing
		// container, then replays the queue after layout so the fresh views get the file details
		// again.
		root = loadContent();
		container.removeAllViews();
		container.addView(root);
		container.post(new Runnable() {

			@Override
			public void run() {
				for (Runnable r : queue) {
					r.run();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = loadContent();
		setCancelable(false);

		// A plain LinearLayout wraps root so there is a stable parent to swap content into on
		// configuration changes.
		this.container = new LinearLayout(getActivity());
		this.container.addView(root);
		// Posting defers the queued setters until after this method returns; Runnables queued
		// after this post has run are not applied until the next configuration change.
		this.container.post(new Runnable() {

			@Override
			public void run() {
				for (Runnable r : queue) {
					r.run();
				}
			}
		});

		return this.container;
	}

	public void setOnOptionChosenListener(OnOptionChosenListener listener) {
		this.optionChosen = listener;
	}

	public void setOldFile(final FileProperties file) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				((TextView) root.findViewById(R.id.dialog_file_exists_name_2))
						.setText(file.name);
				((TextView) root.findViewById(R.id.dialog_file_exists_path_2))
						.setText(file.parent);
				((TextView) root.findViewById(R.id.dialog_file_exists_size_2))
						.setText(Utils.getSize(file.size));

				if (file.hasThumb) {
					// Thumbnails are looked up by the full path, built as parent plus a slash plus
					// name.
					Bitmap bitmap = tm.getBitmap(getActivity(), 0, file.parent + "/" + file.name);
					((ImageView) root.findViewById(R.id.dialog_file_exists_icon_2))
							.setImageBitmap(bitmap);
				} else {
					String ext = Utils.getExtension(file.name, file.isDir);
					Drawable drawable = icf.getDrawable(getActivity(), ext);
					((ImageView) root.findViewById(R.id.dialog_file_exists_icon_2))
							.setImageDrawable(drawable);
				}
			}
		});
	}

	public void setNewFile(final FileProperties file) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				((TextView) root.findViewById(R.id.dialog_file_exists_name_1))
						.setText(file.name);
				((TextView) root.findViewById(R.id.dialog_file_exists_path_1))
						.setText(file.parent);
				((TextView) root.findViewById(R.id.dialog_file_exists_size_1))
						.setText(Utils.getSize(file.size));

				if (file.hasThumb) {
					Bitmap bitmap = tm.getBitmap(getActivity(), 0, file.parent + "/" + file.name);
					((ImageView) root.findViewById(R.id.dialog_file_exists_icon_1))
							.setImageBitmap(bitmap);
				} else {
					String ext = Utils.getExtension(file.name, file.isDir);
					Drawable drawable = icf.getDrawable(getActivity(), ext);
					((ImageView) root.findViewById(R.id.dialog_file_exists_icon_1))
							.setImageDrawable(drawable);
				}
			}
		});
	}

	/**
	 * Writes to root directly rather than through the queue, so it must be called after
	 * onCreateView has set root, and its text is not restored on reload.
	 */
	public void setOverwriteText(String title, String descr) {
		((TextView) root.findViewById(R.id.dialog_file_exists_overwrite_text))
				.setText(title);
		((TextView) root.findViewById(R.id.dialog_file_exists_overwrite_text_descr))
				.setText(descr);
	}

	public void setSkipText(String title, String descr) {
		((TextView) root.findViewById(R.id.dialog_file_exists_skip_descr))
				.setText(descr);
	}

	@Override
	public void onClick(View v) {
		// option codes: 3 = skip, 0 = overwrite, 1 = keep both
		int option = -1;
		switch (v.getId()) {
		// The positive button and the skip option both yield SKIP.
		case R.id.dialog_positive_button:
		case R.id.dialog_file_exists_skip:
			option = Explorer.SKIP;
			break;
		case R.id.dialog_file_exists_overwrite:
			option = Explorer.OVERWRITE;
			break;
		case R.id.dialog_file_exists_keep_both:
			option = Explorer.KEEP_BOTH;
			break;
		case R.id.dialog_negative_button:
			// Cancel aborts the whole running Operation and returns without calling the listener.
			Operation.getInstance().stop();
			dismiss();
			return;
		}

		// The checkbox state travels with the option, and a null listener just lets the dialog
		// close.
		if (optionChosen != null)
			optionChosen.optionChosen(option, remember.isChecked());
		dismiss();
	}

	public void setMessage(final String msg) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				((TextView) root.findViewById(R.id.dialog_file_exists_message))
						.setText(msg);
			}
		});
	}

	@Override
	public void onDismiss(android.content.DialogInterface dialog) {
		super.onDismiss(dialog);
		// Dropping the listener stops the retained fragment from keeping a reference to the caller
		// after the dialog closes.
		optionChosen = null;
	}
}
