/*
 * Lets the user pick an app that can view a file. show builds an ACTION_VIEW intent for the file's
 * URI with its MIME type and fills the list with the activities the package manager resolves for
 * it. Tapping an entry dismisses the dialog and reports the intent, the chosen package and class
 * name, and the remember box's state to the ActivityPickListener. The Open as button opens a
 * second dialog listing types from resources. Choosing a type rebuilds the activity list with that
 * type on the same shared intent.
 */
package pl.lorratec.explorer.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.MimeTypes;

public class OpenFileDialog extends Dialog implements AdapterView.OnItemClickListener {

  private ListView list;
  private CheckBox remember;
  private OpenFileDialogAdapter<ActivityInfo> adapter;
  private ActivityPickListener apl;
  /**
   * Built anew by each show call; picking a type under Open as replaces only its MIME type.
   */
  private Intent intent;
  /**
   * Parallel arrays loaded from resources: index i gives a type, its label and its icon.
   */
  private String[] types;
  private String[] typeLabels;
  private int[] typeIcons;
  private ListView typeList;
  /**
   * Created on the first Open as click and reused after that.
   */
  private Dialog openAsDialog;

  public OpenFileDialog(Context context, ActivityPickListener apl) {
    super(context, R.style.Dialog);
    this.apl = apl;
    init();
  }

  private void init() {
    setContentView(R.layout.open_file_dialog);
    list = (ListView) findViewById(R.id.open_file_dialog_list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        ActivityInfo ri = (ActivityInfo) list.getAdapter().getItem(position);
        apl.activityPicked(intent, ri.packageName, ri.name,remember.isChecked());
      }
    });
    remember = (CheckBox) findViewById(R.id.open_file_dialog_remember);
    TextView button = (TextView) findViewById(R.id.dialog_negative_button);
    button.setText(R.string.Cancel);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    button = (TextView) findViewById(R.id.dialog_positive_button);
    button.setText(R.string.Open_as);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The type arrays and their list are loaded on the first click only.
        if (typeList == null) {
          types = getContext().getResources().getStringArray(R.array.open_as_types);
          typeLabels = getContext().getResources().getStringArray(R.array.open_as_types_names);
          TypedArray ta = getContext().getResources().obtainTypedArray(R.array.open_as_types_icons);
          typeIcons = new int[ta.length()];
          for (int i = 0; i < ta.length(); i++) {
            typeIcons[i] = ta.getResourceId(i, 0);
          }

          typeList = (ListView) getLayoutInflater().inflate(R.layout.transparent_list_view, null);
          typeList.setAdapter(new OpenAsAdapter());
          typeList.setOnItemClickListener(OpenFileDialog.this);
        }
        if (openAsDialog != null) {
          openAsDialog.show();
        } else {
          openAsDialog = Dialogs.showCustomAlertDialog(getContext(), R.string.Choose_a_preferred_type, typeList, null);
          ((TextView) openAsDialog.findViewById(R.id.dialog_positive_button)).setText(R.string.Cancel);
        }
      }
    });

    // Only the negative and positive buttons are used; the neutral one and the fourth child of the
    // button bar are hidden.
    findViewById(R.id.dialog_neutral_button).setVisibility(View.GONE);
    ((ViewGroup) findViewById(R.id.dialog_button_bar)).getChildAt(3).setVisibility(View.GONE);
  }

  public void setTitle(String title) {
    ((TextView) findViewById(R.id.dialog_title)).setText(title);
  }

  public void show(CBItem file) {
    setTitle(file.getName());
    this.intent = new Intent(Intent.ACTION_VIEW);
    Uri data = Uri.fromFile(new File(file.getAbsolutePath()));

    String mime = MimeTypes.getInstance().getType(file);

    intent.setData(data);
    initActivityList(mime);
    show();
  }

  /**
   * With a MIME type, lists every activity found for the intent. With null, shows the empty
   * message in place of the list.
   */
  private void initActivityList(String mime) {
    if (mime != null) {
      findViewById(R.id.open_file_dialog_empty_message).setVisibility(View.GONE);
      findViewById(R.id.open_file_dialog_container).setVisibility(View.VISIBLE);
      // Keeps the URI set in show while setting the type.
      intent.setDataAndType(intent.getData(), mime);
      List<ResolveInfo> appList = getContext().getPackageManager().queryIntentActivities(intent, 0);
      ArrayList<ActivityInfo> activityList = new ArrayList<>();
      for (ResolveInfo i : appList) {
        activityList.add(i.activityInfo);
      }
      adapter = new OpenFileDialogAdapter<>(getContext(), activityList);
      list.setAdapter(adapter);
    } else {
      findViewById(R.id.open_file_dialog_empty_message).setVisibility(View.VISIBLE);
      findViewById(R.id.open_file_dialog_container).setVisibility(View.GONE);
    }
  }

  /**
   * Reached from the Open as list, which has this dialog as its click listener; the chosen entry
   * of types becomes the intent's type.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    initActivityList(types[position]);
    openAsDialog.dismiss();
  }

  public static interface ActivityPickListener {
    public void activityPicked(Intent intent, String packageName, String componentName, boolean defaultChecked);
  }

  /**
   * Builds each row from the parallel type arrays, reusing convertView when the list hands one
   * over.
   */
  class OpenAsAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return types.length;
    }

    @Override
    public Object getItem(int position) {
      return types[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        row = getLayoutInflater().inflate(R.layout.iconic_list_item, parent, false);
      }

      ((TextView) row.findViewById(R.id.label)).setText(typeLabels[position]);
      ((ImageView) row.findViewById(R.id.icon)).setImageResource(typeIcons[position]);
      return row;
    }
  }

}
