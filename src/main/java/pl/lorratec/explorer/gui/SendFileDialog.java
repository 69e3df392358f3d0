/*
 * Dialog whose list is rebuilt each time a show method is called. Each call builds a send intent
 * with the file URIs, asks the package manager which activities accept it, and lists them through
 * OpenFileDialogAdapter, or shows a message when there are none. The intent field carries over to
 * onItemClick, which points it at the picked activity and starts it.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.MimeTypes;

/**
 * Lists the activities that can take the file(s) by ACTION_SEND or ACTION_SEND_MULTIPLE and
 * starts the one picked.
 */
public class SendFileDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final ListView list;
	private final TextView message;
	private Intent intent;

	public SendFileDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_send_file);
		list = (ListView) findViewById(R.id.dialog_send_file_list);
		list.setOnItemClickListener(this);
		message = (TextView) findViewById(R.id.dialog_send_file_msg);
	}

	public void show(CBFile file) {
		intent = new Intent(Intent.ACTION_SEND);
		// Uri.fromFile takes a java.io.File, so the URI is a file URI for the file's path.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		showActivities(new CBFile[] { file });
	}

	public void show(CBFile[] files) {
		intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (CBFile f : files)
			uris.add(Uri.fromFile(f));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		showActivities(files);
	}

	private void showActivities(CBFile[] files) {
		// One type shared by all files, or */* when they differ or a type is unknown.
		String type = MimeTypes.getInstance().getType(files[0]);
		boolean folder = false;
		for (CBFile f : files) {
			// Any directory in the selection marks it as a folder, and then no activities are
			// looked up at all.
			folder |= f.isDirectory();
			// Example: a.png and b.png share image/png, but adding c.txt sets the type to null. A
			// null first type stays null, because the check only runs while a type is set.
			if (type != null && !type.equals(MimeTypes.getInstance().getType(f)))
				type = null;
		}
		// The type is part of the intent that queryIntentActivities matches against.
		intent.setType(type == null ? "*/*" : type);
		ArrayList<ActivityInfo> activities = new ArrayList<ActivityInfo>();
		if (!folder)
			for (ResolveInfo ri : getContext().getPackageManager().queryIntentActivities(intent, 0))
				activities.add(ri.activityInfo);
		list.setAdapter(new OpenFileDialogAdapter<ActivityInfo>(getContext(), activities));
		message.setText(folder ? "You can't send a folder" : "No application can send this file");
		// The message shows only when the list is empty. Whenever a directory was chosen, the
		// folder wording is the one shown.
		message.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
		show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ActivityInfo ai = (ActivityInfo) parent.getItemAtPosition(position);
		// Naming the class makes the intent explicit, so only the picked activity receives it. A
		// show method must have run first to create the intent.
		intent.setClassName(ai.packageName, ai.name);
		dismiss();
		getContext().startActivity(intent);
	}
}
