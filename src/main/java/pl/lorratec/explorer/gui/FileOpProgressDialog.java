/*
 * Shows the progress of a file operation in a dialog. The layout holds a "preparing" view and a
 * "progress" view; the first operationProgress call hides the first and shows the second. Setters
 * fill labels in the progress view. The negative button asks for confirmation, then stops the
 * shared Operation instance and shows a pending-cancel message. The positive button only dismisses
 * the dialog and notifies the OnHideListener, without stopping anything.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.operations.Operation;
import pl.lorratec.explorer.util.Utils;

public class FileOpProgressDialog extends Dialog implements View.OnClickListener {
	private TextView textProgress, speedText, timeText, currentText;
	private ProgressBar operationProgress;
	/**
	 * Told when the user minimizes through the positive button; may stay null.
	 */
	private OnHideListener l;

	private ViewGroup progressView;
	private ViewGroup preparingView;

	/**
	 * Set by the first operationProgress call, so the preparing-to-progress view swap happens only
	 * once.
	 */
	boolean progressVisible = false;
	
	public FileOpProgressDialog(Context context) {
		super(context, R.style.Dialog);
		init();
	}

    public FileOpProgressDialog(Context context, int theme) {
		super(context, R.style.Dialog);
        init();

    }

    public FileOpProgressDialog(Context context, boolean cancellable, OnCancelListener listener) {
        super(context, cancellable, listener);
        init();
    }

    /**
     * Every constructor calls this. It inflates the layout and caches the views that the setters
     * use, so it must run before any of them. It relabels the positive button as Minimize and the
     * negative one as Cancel.
     */
    public void init() {
        setContentView(R.layout.file_operation_started);


        preparingView = (ViewGroup) findViewById(R.id.file_op_start_prepare);

        progressView = (ViewGroup) findViewById(R.id.file_op_start_progress);

        operationProgress = (ProgressBar) findViewById(R.id.file_op_start_progress_bar);

        textProgress = (TextView) findViewById(R.id.transfer_progress);

        speedText = (TextView) findViewById(R.id.transfer_speed);

        timeText = (TextView) findViewById(R.id.transfer_time);

        currentText = (TextView) findViewById(R.id.transfer_current_object);

        TextView tv = (TextView) findViewById(R.id.dialog_positive_button);
        tv.setOnClickListener(this);
        tv.setText(R.string.Minimize);

        tv = (TextView) findViewById(R.id.dialog_negative_button);
        tv.setOnClickListener(this);
        tv.setText(R.string.Cancel);

        // Hides the neutral button and also child index 3 of the button bar.
        findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.dialog_title)).setText("File operation");

    }
	
	public void setOnHideListener (OnHideListener l) {
		this.l = l;
	}
	
	public void setTitle (String title) {
		((TextView)findViewById(R.id.dialog_title)).setText(title);
	}
	
	/**
	 * This and the next two setters search only inside progressView, so they reach only labels in
	 * that group.
	 */
	public void setOperationDescription (String description) {
		((TextView)progressView.findViewById(R.id.transfer_type)).setText(description);
	}
	
	public void setSource (String source) {
		((TextView)progressView.findViewById(R.id.transfer_from)).setText(source);
	}
	
	public void setDest (String dest) {
		((TextView)progressView.findViewById(R.id.transfer_to)).setText(dest);
	}
	
	public void hideSource () {
		progressView.findViewById(R.id.transfer_to_row).setVisibility(View.GONE);	
	}

	public void hideTime () {
		timeText.setVisibility(View.GONE);
	}
	
	public void hideSpeed() {
		speedText.setVisibility(View.GONE);
	}
	
	/**
	 * Hides whole rows (speed, time, destination), while hideTime and hideSpeed hide only the
	 * value text views.
	 */
	public void hideViews() {
		progressView.findViewById(R.id.transfer_speed_row).setVisibility(View.GONE);
		progressView.findViewById(R.id.transfer_time_row).setVisibility(View.GONE);
		progressView.findViewById(R.id.transfer_to_row).setVisibility(View.GONE);
	}
	
	public void setTimeInSeconds (int time) {
		timeText.setText(Utils.getFormattedTime(time));
	}
	
	public void setSpeed (String speed) {
		speedText.setText(speed);
	}
	
	public void setCurrent (String text) {
		currentText.setText(text);
	}
	
	/**
	 * progress goes straight to the ProgressBar, so it must fit the bar's range, which is not set
	 * here; stringRepresentation is shown as given.
	 */
	public void operationProgress (int progress, String stringRepresentation) {
		if (!progressVisible) {
			progressVisible = true;
			preparingView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}
		operationProgress.setProgress(progress);
		textProgress.setText(stringRepresentation);	
	}
	
	@Override
	public void onClick (final View v) {
		switch (v.getId()) {
		case R.id.dialog_negative_button:
			// Choosing "no" in the confirmation only closes it. The operation keeps running.
			Dialogs.showConfirmDialog(v.getContext(), R.string.Are_you_sure_to_abort_current_operation,
					R.string.Abort_operation, new Dialogs.DialogDismissListener() {
						@Override
						public void dialogDismiss(Dialog dialog, int button, String input) {
							dialog.dismiss();
							if (button == R.id.dialog_positive_button) {
								Operation.getInstance().stop();
								progressView.setVisibility(View.GONE);
								preparingView.setVisibility(View.VISIBLE);
								TextView prepareText = (TextView) preparingView.findViewById(R.id.file_op_start_prepare_text);
								prepareText.setText("Pending cancel request...");
								// v is the Cancel button; disabling it stops a second abort
								// request.
								v.setEnabled(false);
							}
						}
					});
			
			break;
		case R.id.dialog_positive_button:
			// Minimize dismisses first, then notifies the listener with this dialog.
			dismiss();
			if (l != null) {
				l.hidden(this);
			}
			break;
		}
	}

	public interface OnHideListener {
		void hidden (FileOpProgressDialog dialog);
	}
	
}
