/*
 * Shows the progress of the file operation held by the Operation singleton, together with a list
 * of past operations. onCreate builds a seven-row label/value table and registers a progress
 * listener and a history observer on the singleton. If work is already running, it fills the view
 * from the singleton's summary; onDestroy removes both registrations. Most listener callbacks post
 * their view changes through runOnUiThread. onResume turns an intent carrying the "exists" action
 * into a FileExistsDialog, whose answer goes back to the operation's result receiver.
 */
package pl.lorratec.explorer.operations;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileProperties;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.FileExistsDialog;
import pl.lorratec.explorer.util.Utils;

public class OperationsActivity extends FragmentActivity implements View.OnClickListener {
	
	private View progressContainer;
	/**
	 * Shared operation singleton, fetched in onCreate; everything registered on it there is
	 * removed again in onDestroy.
	 */
	private Operation o;
	
	private ProgressBar progress;
	private TextView operation;
	private TextView emptyInfoCurrent;
	private TextView emptyInfoHistory;
	private TextView sizeView;
	private TextView timeView;
	private TextView speedView;
	private TextView transferFrom;
	private TextView transferTo;
	private TextView current;
	private TableLayout content;
	private HistoryAdapter<HistoryEntry> hAdapter;
	private ExpandableListView historyList;
	private FileExistsDialog fed;
	
	/**
	 * Intent action that makes onResume open the conflict dialog, reading FileProperties extras
	 * "src" and "dst" and the string extra "msg".
	 */
	public static final String ACTION_FILE_EXISTS = "exists";
	
	/**
	 * Ids given to the value view of each inflated row so findViewById can find them later;
	 * findViewById returns the first match, so these must differ from the other ids in the layout.
	 */
	private static final int OPERATION = 100;
	private static final int FROM = 101;
	private static final int TO = 102;
	private static final int SIZE = 103;
	private static final int SPEED = 104;
	private static final int ETA = 105;
	private static final int CURRENT = 106;
			
	/**
	 * Parallel to IDS: loadTable uses the same index i in both arrays, so their length and order
	 * must match.
	 */
	private static final int[] LABELS = new int[] {
		R.string.Operation, R.string.From, R.string.To, R.string.Size, R.string.Speed, R.string.ETA, R.string.Current
	};
	private static final int[] IDS = new int[] {OPERATION, FROM, TO, SIZE, SPEED, ETA, CURRENT};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operations_main);
		content = (TableLayout)findViewById(R.id.operation_info_container);
		// Must run before the findViewById calls for OPERATION through CURRENT, because those ids
		// exist only once loadTable has inflated the rows.
		loadTable();
		progress = (ProgressBar)findViewById(R.id.operation_progress_bar);
		findViewById(R.id.operation_button_pause).setOnClickListener(this);
		findViewById(R.id.operation_button_stop).setOnClickListener(this);
		operation = (TextView)findViewById(OPERATION);
		sizeView = (TextView)findViewById(SIZE);
		speedView = (TextView)findViewById(SPEED);
		timeView = (TextView)findViewById(ETA);
		transferFrom = (TextView)findViewById(FROM);
		transferTo = (TextView)findViewById(TO);
		emptyInfoCurrent = (TextView)findViewById(R.id.operation_empty_info_current);
		emptyInfoHistory = (TextView)findViewById(R.id.operation_empty_info_history);
		progressContainer = findViewById(R.id.operation_progress_view);
		current = (TextView)findViewById(CURRENT);
		o = Operation.getInstance();
		o.addProgressListener(progressListener);
		o.setHistoryObserver(hObserver);
		// The listener was only just added, so an operationStarted event from earlier was missed;
		// the summary fills in the same fields instead.
		if (o.isWorking()) {
			Summary info = o.getSummary();
			operation.setText(info.description);
			transferFrom.setText(info.source);
			transferTo.setText(info.dest);
			operationStart();
		}
		historyList = (ExpandableListView)findViewById(R.id.operation_history_list);
		// The adapter shows the singleton's history list, and hObserver refreshes it when entries
		// are added or removed.
		hAdapter = new HistoryAdapter<HistoryEntry>(this, o.getHistory());
		historyList.setAdapter(hAdapter);
		hAdapter.setOnDeleteClickListener(dcl);
		// The empty-history notice stays up unless the history already has entries.
		if (!hAdapter.isEmpty()) {
			emptyInfoHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates one row per label and renames its value view to IDS[i]. After the third row (i ==
	 * 2, the To row) it adds a divider, which separates Operation/From/To from
	 * Size/Speed/ETA/Current.
	 */
	private void loadTable() {
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < LABELS.length; i++) {
			View row = inflater.inflate(R.layout.operations_main_table_row, null);
			TextView tv = (TextView)row.findViewById(R.id.operation_label);
			tv.setSingleLine();
			tv.setText(LABELS[i]);
			row.findViewById(R.id.operation_text).setId(IDS[i]);
			content.addView(row);
			if (i == 2)
				content.addView(inflater.inflate(R.layout.divider, null));
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		String action = intent.getAction();
		// An "exists" intent carries the conflicting source and destination plus a message, and
		// becomes a FileExistsDialog.
		if (ACTION_FILE_EXISTS.equals(action)) {
			// Asked once: a later resume with the same intent shows no dialog.
			intent.setAction(null);
			FileExistsDialog d = new FileExistsDialog();
			FileProperties src = intent.getParcelableExtra("src");
			FileProperties dst = intent.getParcelableExtra("dst");
			d.setNewFile(src);
			d.setOldFile(dst);
			d.setMessage(intent.getStringExtra("msg"));
			d.setOnOptionChosenListener(new FileExistsDialog.OnOptionChosenListener() {
				@Override
				public void optionChosen(int option, boolean remember) {
					// After a restart of the app no operation waits for the answer.
					if (Operation.getInstance().getReceiver() != null)
						Operation.getInstance().getReceiver().postResult(option, remember);
				}
			});
			// Removes any dialog still shown under the same tag so only one is visible;
			// addToBackStack lets Back close it.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("file_exists_dialog");
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    ft.addToBackStack(null);
			d.show(ft, "file_exists_dialog");
		}
	}
	
	/**
	 * Removes only from the singleton; the list refresh arrives through hObserver.
	 */
	private HistoryAdapter.DeleteClickListener dcl = new HistoryAdapter.DeleteClickListener() {
		
		@Override
		public void onClick(int position) {
			o.removeFromHistory(position);
		}
	};
	
	/**
	 * Always refreshes the list, but swaps the list and the empty notice only when the count
	 * crosses zero: 3→2 only refreshes, 1→0 shows the notice, 0→1 shows the list.
	 */
	private Operation.HistoryObserver hObserver = new Operation.HistoryObserver() {
		@Override
		public void historyChanged(final int before, final int now) {
			runOnUiThread(new Runnable() {
				public void run() {
					hAdapter.notifyDataSetChanged();
					if (before == 0 && now > 0) {
						emptyInfoHistory.setVisibility(View.GONE);
						historyList.setVisibility(View.VISIBLE);
					} else if (before > 0 && now == 0) {
						emptyInfoHistory.setVisibility(View.VISIBLE);
						historyList.setVisibility(View.GONE);
					}
				}
			});
		}
	};
	

	private ProgressListener progressListener = new ProgressListener() {
		
		@Override
		public void operationStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Summary info = o.getSummary();
					setOperationDescr(info.description);
					setSource(info.source);
					setDestination(info.dest);
				}
			});
		}
		
		@Override
		public void currentObject(final CBItem object) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					current.setText(object.getName());
				}
			});
		}
		
		@Override
		public void adapterRemove(CBItem object) {
			
		}
		
		@Override
		public void adapterAdd(CBItem object) {
			
		}
		
		@Override
		public void operationPrepare() {
			operationStart();
		}
		
		@Override
		public void operationProgress(long total, long soFar) {
			// Float math keeps the fraction before it is cast back to int: 1,536 of 2,048 bytes
			// gives 1,536 × 100 / 2,048 = 75.
			final int prog = (int)(soFar * 100.0f / total);
			final String s = Utils.getSize(soFar) + " / " + Utils.getSize(total);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setProgress(prog);
					sizeView.setText(s);
				}
			});
		}
		
		@Override
		public void operationError(Summary summary) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					operationEnd();
				}
			});
		}
		
		@Override
		public void operationComplete(Summary summary) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					operationEnd();
				}
			});
		}
		
		// Ignored here; the dialog opened in onResume posts its answer to the operation's
		// receiver.
		@Override
		public void fileExists(CBItem src, CBItem target, String msg, ResultReceiver r) {
			
		}

		@Override
		public void operationProgress(long speed, final int eta, int percentage) {
			final String s = Utils.getSize(speed) + "/s";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					speedView.setText(s);
					timeView.setText(Utils.getFormattedTime(eta));
				}
			});
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the singleton would keep calling into the destroyed activity and its
		// views.
		o.removeProgressListener(progressListener);
		o.setHistoryObserver(null);
		progressListener = null;
	}
	
	public void operationStart() {
		emptyInfoCurrent.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		progressContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the table and the progress area, and refreshes the history so the finished operation
	 * appears in the list.
	 */
	public void operationEnd() {
		//TODO this may be called more than once 
		emptyInfoCurrent.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		progressContainer.setVisibility(View.GONE);
		hAdapter.notifyDataSetChanged();
	}
	
	public void setOperationProgress(int prog) {
		progress.setProgress(prog);
	}
	
	public void setSource(String text) {
		transferFrom.setText(text);
	}
	
	public void setDestination(String text) {
		transferTo.setText(text);
	}
	
	public void setOperationDescr(String text) {
		operation.setText(text);
	}
	
	public void setSize(String text) {
		sizeView.setText(text);
	}
	
	public void setSpeed(String text) {
		speedView.setText(text);
	}
	
	public void setTime(String text) {
		timeView.setText(text);
	}

	/**
	 * Handle ui events for current operation
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Pause flips between pause and resume based on isPaused and relabels the button to match.
		// Stop asks for confirmation first and calls stop only on the positive button.
		switch (v.getId()) {
			case R.id.operation_button_pause:
				Operation o = Operation.getInstance();
				if (!o.isPaused()) {
					o.pause();
					((TextView)v).setText("Resume");
				} else {
					o.resume();
					((TextView)v).setText("Pause");
				}
				break;
			case R.id.operation_button_stop:
				Dialogs.showConfirmDialog(this, R.string.Are_you_sure_to_abort_current_operation,
					R.string.Abort_operation, new Dialogs.DialogDismissListener() {
						@Override
						public void dialogDismiss(Dialog d, int buttonClicked, String input) {
							d.dismiss();
							if (buttonClicked == R.id.dialog_positive_button)
								Operation.getInstance().stop();
						}
					});
			default:
				break;
		}
	}

}
