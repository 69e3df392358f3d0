/*
 * Shows a dialog that lists the cloud services and builds a bookmark for the one the user picks.
 * Each service has a manager, made by reflection in onCreate. A tap either lets the manager create
 * the bookmark in the app and report back through a callback, or starts an outside flow. For an
 * outside flow, onResume collects the result when control returns, either directly or through a
 * callback. On success the bookmark goes to the receiver given to show, and the dialog closes.
 */
package pl.lorratec.explorer.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import pl.lorratec.explorer.BoxExplorer.BoxManager;
import pl.lorratec.explorer.DropboxExplorer.DropboxManager;
import pl.lorratec.explorer.GenericIconicAdapter;
import pl.lorratec.explorer.R;

public class CloudBookmarkCreator extends DialogFragment implements AdapterView.OnItemClickListener {
	public final static String TAG = "CloudBookmarkCreator";
	
	private ListView list;
	
	@SuppressWarnings("unchecked")
	private Class<? extends CloudManager>[] managerClasses = new Class[] {DropboxManager.class, BoxManager.class};
	private CloudManager[] managers = new CloudManager[managerClasses.length];
	private String[] managersNames = new String[] {"Dropbox", "Box.net"};
	private int[] managersIcons = new int[] {R.drawable.dropbox, R.drawable.box};
	private CloudBookmarkReceiver cbr;
	private CloudManager currentManager;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			for (int i = 0; i < managerClasses.length; i++) {
				Constructor<? extends CloudManager> con = managerClasses[i].getConstructor(Context.class);
				// Each manager class needs a public constructor that takes a Context. If
				// reflection fails, the exception is only printed, and that slot and every later
				// slot stay null.
				managers[i] = con.newInstance(getActivity());
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		// The style is set before super.onCreate and before any dialog or view is built, so it
		// applies to the dialog created later.
		setStyle(STYLE_NO_TITLE, R.style.Dialog);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cloud_bookmark_creator, null);
		
		TextView dTitle = (TextView)v.findViewById(R.id.dialog_title);
		dTitle.setText(R.string.Cloud_storage_services);
		
		v.findViewById(R.id.dialog_negative_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		list = (ListView) v.findViewById(R.id.cloud_serv_list);
		list.setOnItemClickListener(this);
		GenericIconicAdapter iconicAdapter = new GenericIconicAdapter(getActivity(), managersNames, managersIcons, R.layout.generic_iconic_list_item, R.id.icon, R.id.label);
		list.setAdapter(iconicAdapter);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only outside flows are finished here: the service's own screen hands control back, this
		// fragment resumes, and the manager is then asked for its result.
		if(currentManager != null && currentManager.isCreatedOutside()) {
			if(currentManager.deliversResultAsync()) {
				currentManager.getResult(
					new CloudManager.ResultReceiver() {
							@Override
							public void operationFailed(int errorId) {
								Toast.makeText(getActivity(), errorId, Toast.LENGTH_SHORT).show();
								dismiss();
							}
							
							@Override
							public void bookmarkCreated(CloudBookmark b) {
								cbr.bookmarkCreated(b);
								dismiss();
							}
						}
					);
			}
			else {
				// The receiver gets whatever getResult returns. The receiver in
				// CloudBookmarksFragment treats null as a failed connection.
				cbr.bookmarkCreated(currentManager.getResult());
				dismiss();
			}
		}
	}
	
	/**
	 * The receiver is stored before the dialog appears, because every success path calls cbr.
	 */
	public void show(FragmentManager manager, CloudBookmarkReceiver cbr) {
		this.cbr = cbr;
		
		Fragment prev = manager.findFragmentByTag("file_exists_dialog");
		FragmentTransaction ft = manager.beginTransaction();
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		this.show(manager, TAG);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentManager = managers[position];
		
		// An outside creation only starts the flow here; the bookmark is collected later in
		// onResume.
		if(currentManager.isCreatedOutside()) {
			currentManager.createBookmark();
		}
		else {
			currentManager.createBookmark(
					new CloudManager.ResultReceiver() {
						@Override
						public void bookmarkCreated(CloudBookmark b) {
							cbr.bookmarkCreated(b);
							dismiss();
						}
						
						@Override
						public void operationFailed(int errorId) {
							// A failure inside the app leaves the dialog open, so another service
							// can be picked. The async failure path in onResume dismisses instead.
							Toast.makeText(getActivity(), errorId, Toast.LENGTH_SHORT).show();
						}
					}
				);
		}
	}
	
	/**
	 * Implemented by the caller of show to receive the finished bookmark.
	 */
	public interface CloudBookmarkReceiver {
		public void bookmarkCreated(CloudBookmark b);
	}
	
}
