/*
 * Dialog-style activity that controls the IndexingService. The intent action chooses one of three
 * layouts: a start prompt, progress with pause and resume, or a finished message. It binds the
 * service in onCreate and unbinds it in onDestroy. On connection it registers a listener and, for
 * the in-progress layout, labels the positive button Pause or Resume from the service's paused
 * state. Listener callbacks update the text and progress bar. The positive button starts, pauses
 * or resumes indexing, the negative one cancels after confirmation, and the neutral one closes the
 * dialog.
 */
package pl.lorratec.explorer.search.indexing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.lorratec.explorer.R;
import pl.lorratec.explorer.gui.Dialogs;

public class IndexActivity extends Activity implements View.OnClickListener{

	/**
	 * These strings are compared with the intent action in onCreate, onServiceConnected and
	 * onClick.
	 */
	public static final String ACTION_INDEX_NOT_STARTED = "not_started";
	public static final String ACTION_INDEX_STARTED = "started";
	public static final String ACTION_INDEX_FINISHED = "finished";
	
	private TextView positiveButton;
	private TextView negativeButton;
	private TextView neutralButton;
	
	/**
	 * Set only once the service connection is made.
	 */
	private IndexingService mService;
	private String action;
	
	private TextView infoText;
	private View progressContainer;
	private ProgressBar progressBar;
	private TextView progressInfo;
	private TextView percentageText;
	
	/**
	 * True while indexing runs unpaused; onClick uses it to choose between pauseIndexing and
	 * startIndexing.
	 */
	private boolean working;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_index_progress);
        
        ((TextView)findViewById(R.id.dialog_title)).setText(R.string.Indexing_service);
        negativeButton = (TextView)findViewById(R.id.dialog_negative_button);
        negativeButton.setOnClickListener(this);
        positiveButton = (TextView)findViewById(R.id.dialog_positive_button);
        positiveButton.setOnClickListener(this);
        neutralButton = (TextView)findViewById(R.id.dialog_neutral_button);
        neutralButton.setOnClickListener(this);
        
        infoText = (TextView)findViewById(R.id.dialog_index_prompt_text);
        progressContainer = findViewById(R.id.dialog_index_progress);
        percentageText = (TextView)findViewById(R.id.notification_percent);
        progressBar = (ProgressBar)findViewById(R.id.notification_progress_bar);
        progressInfo = (TextView)findViewById(R.id.notification_title);
        
        action = getIntent().getAction();
        
        Intent in = new Intent(this, IndexingService.class);
		// The binding lives from onCreate to onDestroy, and BIND_AUTO_CREATE creates the service
		// if it is not already running.
		bindService(in, mConnection, Context.BIND_AUTO_CREATE);
        
        // A null action leaves the layout exactly as inflated.
        if(action != null) {
	        // Start prompt: only the info text and the Start and Cancel buttons remain visible.
	        if(action.equals(ACTION_INDEX_NOT_STARTED)) {
	        	progressContainer.setVisibility(View.GONE);
	        	infoText.setVisibility(View.VISIBLE);
	        	neutralButton.setVisibility(View.GONE);
	        	((ViewGroup)neutralButton.getParent()).getChildAt(3).setVisibility(View.GONE);
	        	positiveButton.setText(R.string.Start);
	        	negativeButton.setText(R.string.Cancel);
	        	
	        } else if(action.equals(ACTION_INDEX_STARTED)) {
	        	progressContainer.setVisibility(View.VISIBLE);
	        	infoText.setVisibility(View.GONE);
	        	negativeButton.setText(R.string.Cancel);
	        	neutralButton.setText(R.string.Dismiss);
	        	
	        } else if(action.equals(ACTION_INDEX_FINISHED)) {
	        	progressContainer.setVisibility(View.GONE);
	        	infoText.setVisibility(View.VISIBLE);
	        	infoText.setText("Indexing has been finished");
	        	positiveButton.setVisibility(View.GONE);
	    		((ViewGroup)neutralButton.getParent()).getChildAt(1).setVisibility(View.GONE);
	        	((ViewGroup)neutralButton.getParent()).getChildAt(3).setVisibility(View.GONE);
	        	negativeButton.setVisibility(View.GONE);
	        	neutralButton.setText(R.string.OK);
	        }
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IndexingService.LocalBinder binder = (IndexingService.LocalBinder) service;
            mService = binder.getService();
            mService.setIndexingListener(l);
            // Reads the service's pause state so that the button label and working match it when
            // the dialog opens during indexing.
            if(action.equals(ACTION_INDEX_STARTED)) {
            	if(mService.isPaused()) {
            		working = false;
            		positiveButton.setText(R.string.Resume);
            		progressInfo.setText("Indexing in progress (paused)");
            	} else {
	            	positiveButton.setText(R.string.Pause);
	            	working = true;
	        		progressInfo.setText("Indexing in progress");
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unregisters the listener so the service stops calling into this activity.
            mService.setIndexingListener(null);
        }
    };
    
    private IndexingService.IndexingServiceListener l = new IndexingService.IndexingServiceListener() {
		
		@Override
		public void indexingStarted() {
			positiveButton.setText("Pause");
			working = true;
    		progressInfo.setText("Indexing in progress");
		}
		
		@Override
		public void indexingProgress(final long total, final long progress) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int prog = (int)((((float)progress*100f)/((float)total)));
					progressBar.setProgress(prog);
					percentageText.setText(String.valueOf(prog));
				}
			});
		}
		
		@Override
		public void indexingFinished() {
			// Closes the dialog as soon as indexing ends.
			finish();		
		}
		
		@Override
		public void indexingPaused() {
			positiveButton.setText("Resume");
			working = false;
    		progressInfo.setText("Indexing in progress (paused)");
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.dialog_negative_button:
			// Only a confirmation through the dialog's positive button cancels indexing and closes
			// this activity; any other choice just dismisses the prompt.
			Dialogs.showConfirmDialog(this, R.string.Are_you_sure_to_stop_indexing, R.string.Confirmation, new Dialogs.DialogDismissListener() {
				@Override
				public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
					dialog.dismiss();
					if(buttonClicked == R.id.dialog_positive_button) {

						mService.cancelIndexing();
						finish();
					}
				}
			});
			break;
		case R.id.dialog_positive_button:
			// From the start prompt the service is force-started and the dialog closes; otherwise
			// the button toggles between pause and resume according to working.
			if(action.equals(ACTION_INDEX_NOT_STARTED)) {
				mService.forceStart();
				finish();
			} else if(working) {
				mService.pauseIndexing();
			} else {
				mService.startIndexing();
			}
			break;
		case R.id.dialog_neutral_button:
			finish();
			break;
		}
	}
}
