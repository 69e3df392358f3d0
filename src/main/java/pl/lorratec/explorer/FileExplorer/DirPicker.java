/*
 * Shows a modal dialog for browsing and choosing a directory, starting from a given path. It lists
 * only subdirectories of the current CBFile, sorted by name. Tapping an entry descends into it,
 * the up button moves to the parent, and OK passes the current directory to the DirectoryPick
 * callback.
 */
package pl.lorratec.explorer.FileExplorer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import pl.lorratec.explorer.IconicAdapter;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.comparators.FileNameComparator;

public class DirPicker extends Dialog implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {
	
	private CBFile current;
	private TextView path;
	private ListView list;
	private IconicAdapter<CBFile> adapter;
	private FileNameComparator<CBFile> comp;
	private DirectoryPick dp;

	public DirPicker(Context context, String startDir, DirectoryPick dp) {
		super(context, R.style.Dialog);
		this.dp = dp;
		init(startDir);
	}

	private void init(String startDir) {
		// Not cancelable, so the dialog closes only through its OK or Cancel button.
		setContentView(R.layout.dialog_dir_picker);
		
		setCancelable(false);		
				
		((TextView)findViewById(R.id.dialog_title)).setText(R.string.Pick_a_directory);
		TextView b = (TextView)findViewById(R.id.dialog_positive_button);
		b.setOnClickListener(this);
		b.setText(R.string.OK);
		
		b = (TextView)findViewById(R.id.dialog_negative_button);
		b.setText(R.string.Cancel);
		b.setOnClickListener(this);		
		findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
		((ViewGroup)findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(View.GONE);
		
		findViewById(R.id.dir_picker_up_button).setOnClickListener(this);		
		
		list = (ListView)findViewById(R.id.dir_picker_list);
		list.setOnItemClickListener(this);
		
		path = (TextView)findViewById(R.id.dir_picker_path);		
		
		current = new CBFile(startDir);
		
		// The adapter is filled before sorting; list() repeats the same replace-then-sort order on
		// every navigation.
		adapter = new IconicAdapter<CBFile>(getContext(), R.layout.list_item, current.listDirectories());
		list.setAdapter(adapter);
		
		path.setText(current.getAbsolutePath());
		
		comp = new FileNameComparator<CBFile>();
		adapter.sort(comp);
	}

	public interface DirectoryPick {
		public void directoryPicked(CBFile dir);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dir_picker_up_button: {
			up();
			break;
		}
		case R.id.dialog_positive_button: {
			// The dialog is dismissed before the callback runs, and the picked directory is
			// whatever is currently shown, not a selected list row.
			dismiss();
			dp.directoryPicked(current);
			break;
		}
		case R.id.dialog_negative_button: {
			dismiss();
			break;
		}
		}
	}
	
	private void list() {
		adapter.setNewData(current.listDirectories());
		adapter.sort(comp);
		path.setText(current.getAbsolutePath());
	}
	
	private void up() {
		// At the filesystem root the parent is null, so current stays put and the same directory
		// is simply listed again.
		if (current.getParentFile() != null)
			current = current.getParentFile();
		list();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a row makes that subdirectory the current one; choosing it requires pressing OK
		// afterwards.
		current = adapter.getItem(position);
		list();		
	}
}
