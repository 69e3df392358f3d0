/*
 * Fills a properties screen for a single item or a selection, then completes it as a background
 * size scan reports progress. showInfo builds infoUpdate, which adds the attribute rows and keeps
 * references to the Size, Files and Folders value views. statProgress writes running totals into
 * those views, and showStat builds statUpdate, which writes the final size and redraws the usage
 * chart through fillChart. Both runnables run at once when a view exists; otherwise they wait for
 * onCreateView. onConfigurationChanged replays them into a re-inflated layout. For a RootFile,
 * forRootFile adds chmod and chown controls.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map.Entry;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.FileExplorer.Chown;
import pl.lorratec.explorer.FileExplorer.Chown.Owner;
import pl.lorratec.explorer.FileExplorer.FileExplorer;
import pl.lorratec.explorer.FileExplorer.RootFile;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.gui.ChmodDialog;
import pl.lorratec.explorer.gui.ChmodDialog.OnChmodApplied;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.Dialogs.DialogDismissListener;
import pl.lorratec.explorer.gui.PieChartView;
import pl.lorratec.explorer.gui.SolidSpinner;
import pl.lorratec.explorer.gui.SolidSpinner.SolidSpinnerAdapter;
import pl.lorratec.explorer.util.Utils;

/**
 * Shows properties of one file or a selection: attribute tables, a disk usage chart and, for root
 * files, permission and ownership controls. The instance is retained, and updates arriving before
 * the view exists are kept in infoUpdate and statUpdate and replayed when it is created.
 */
public class PropertiesFragment extends Fragment implements FileStatDisplayer {
	private PieChartView chart;
	private TableLayout additionalTable;
	private View root;
	// Pending UI updates, run once the view has been created
	private Runnable infoUpdate, statUpdate;
	private TableLayout primaryTable;
	private TextView filesView;
	private TextView dirsView;
	private TextView sizeView;
	/**
	 * Latest file and folder counts as text, kept from statProgress so statUpdate can show them
	 * later. They stay null until statProgress has been called.
	 */
	private String files;
	private String dirs;
	private boolean loaded = false;
	/**
	 * Read by statUpdate for free and total space. sizeView is set only by infoUpdate, which needs
	 * info, so info is present whenever statUpdate reaches it.
	 */
	private ExplorerFileInfo info;
	/**
	 * Owner list provider, created on the first forRootFile call and reused afterwards.
	 */
	private Chown chown;
	private ViewGroup container;
	Drawable[] bg = new Drawable[2];
	/**
	 * Row counter alternating the two bg drawables. The single-item showInfo resets it, while the
	 * selection variant continues from its current value.
	 */
	private int tableIt;
	private TableLayout chartLegend;
	private SolidSpinner ownerSpinner;
	private SolidSpinner groupSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the pending runnables and scan results survive activity recreation and can
		// be replayed into new views.
		setRetainInstance(true);
        Resources r = getActivity().getResources();
		bg[0] = r.getDrawable(R.drawable.table_row_item_tran_light);
		bg[1] = r.getDrawable(R.drawable.table_row_item_bg_light);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.file_properties, container, false);
		primaryTable = (TableLayout) root.findViewById(R.id.file_properties_primary_table);
		additionalTable = (TableLayout) root.findViewById(R.id.file_properties_additional_table);
		// loaded is set before the replays, so showInfo and showStat calls from now on update the
		// views directly.
		loaded = true;
		// infoUpdate must run before statUpdate, because infoUpdate creates the size, file and
		// folder rows whose views statUpdate fills.
		if( infoUpdate != null )
			infoUpdate.run();
		if( statUpdate != null )
			statUpdate.run();
		// The kept wrapper lets onConfigurationChanged swap in a new layout; that method needs
		// onCreateView to have run first.
		this.container = new LinearLayout(getActivity());
		this.container.addView(root);
        return this.container;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates and replays infoUpdate then statUpdate, in the order onCreateView uses, so
		// the new tables get the same rows and values.
		root = getActivity().getLayoutInflater().inflate(R.layout.file_properties, container, false);
		primaryTable = (TableLayout) root.findViewById(R.id.file_properties_primary_table);
		additionalTable = (TableLayout) root.findViewById(R.id.file_properties_additional_table);
		loaded = true;
		if( infoUpdate != null )
			infoUpdate.run();
		if( statUpdate != null )
			statUpdate.run();
		container.removeAllViews();
		container.addView(root);
	}

	/**
	 * Row order in the primary table: the entries of primaryInfo, then a Size row (except for
	 * storage roots), then Files and Folders rows for a directory, then a divider. The additional
	 * table follows, then the root controls, checkboxes and chart.
	 */
	public void showInfo(final CBItem file, final ExplorerFileInfo info) {
		this.info = info;
		infoUpdate = new Runnable() {
			
			@Override
			public void run() {
				TableRow row;
				LayoutInflater infl = getLayoutInflater(null);
				tableIt = 0;
				
				for( Entry<String, String> e : info.primaryInfo.entrySet() ) {
					row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
					row.setBackgroundDrawable(bg[tableIt++ % 2]);
					((TextView) row.findViewById(R.id.label)).setText(e.getKey());
					TextView t = (TextView) row.findViewById(R.id.value);
					t.setText(e.getValue());
					primaryTable.addView(row);
				}			
				// Storage roots get no Size row, so sizeView is not assigned for them.
				if( !(file.isExternalStorage() || file.isInternalStorage()) ) {
					row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
					row.setBackgroundDrawable(bg[tableIt++ % 2]);
					sizeView = (TextView) row.findViewById(R.id.value);
					((TextView) row.findViewById(R.id.label)).setText("Size");
					primaryTable.addView(row);
				}

				if( file.isDirectory() ) {
					row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);					
					row.setBackgroundDrawable(bg[tableIt++ % 2]);
					filesView = (TextView) row.findViewById(R.id.value);
					((TextView) row.findViewById(R.id.label)).setText("Files");
					primaryTable.addView(row);
					
					row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
					row.setBackgroundDrawable(bg[tableIt++ % 2]);
					dirsView = (TextView) row.findViewById(R.id.value);
					((TextView) row.findViewById(R.id.label)).setText("Folders");
					primaryTable.addView(row);
				} else if( sizeView != null ) 
					sizeView.setText(Utils.getSize(file.length()));

				primaryTable.addView(infl.inflate(R.layout.divider, additionalTable, false));
				
				if( !info.additionalInfo.isEmpty() ) {
					additionalTable.setVisibility(View.VISIBLE);
					for( Entry<String, String> e : info.additionalInfo.entrySet() ) {
						// Entries with a null value produce no row.
						if( e.getValue() == null )
							continue;
						row = (TableRow) infl.inflate(R.layout.file_properties_table_item, additionalTable, false);
						row.setBackgroundDrawable(bg[tableIt++ % 2]);
						((TextView) row.findViewById(R.id.label)).setText(e.getKey());
						((TextView) row.findViewById(R.id.value)).setText(e.getValue());
						additionalTable.addView(row);
					}
					
					additionalTable.addView(infl.inflate(R.layout.divider, additionalTable, false));
				}
				
				// Permission and owner controls are shown only for a RootFile that is not a
				// storage root.
				if( file instanceof RootFile && !(file.isExternalStorage() || file.isInternalStorage()) )
					forRootFile((RootFile) file);	
				
				((CheckBox) root.findViewById(R.id.read)).setChecked(info.canRead);
				((CheckBox) root.findViewById(R.id.write)).setChecked(info.canWrite);
				((CheckBox) root.findViewById(R.id.hidden)).setChecked(info.isHidden);
				// A negative info.size skips the chart here; showStat can still draw it later.
				if( info.size >= 0 )
					fillChart(info.size, info.freeSpace, info.totalSpace);
			}
		};
		
		if( loaded )
			infoUpdate.run();
	}
	
	private void forRootFile(final RootFile file) {
		// Permission changes go through ChmodDialog. The displayed permission text changes only
		// when FileExplorer.chmod reports success; a failure only shows a toast.
		root.findViewById(R.id.file_properties_permissions_container).setVisibility(View.VISIBLE);
		root.findViewById(R.id.file_properties_change_button).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				new ChmodDialog(getActivity(), new OnChmodApplied() {					
					@Override
					public void onChmodApplied(String perms, String permString) {
						if( FileExplorer.chmod(file, perms) ) {
							Toast.makeText(getActivity(), R.string.Command_executed_successfully, Toast.LENGTH_SHORT).show();
							((TextView) root.findViewById(R.id.file_properties_permissions)).setText(permString);
						} else
							Toast.makeText(getActivity(), R.string.Operation_has_failed, Toast.LENGTH_SHORT).show();						
					}
				}).show(file);
			}
		});
		((TextView) root.findViewById(R.id.file_properties_permissions)).setText(file.getPermissions());
		if( chown == null )
			chown = new Chown();
		ownerSpinner = (SolidSpinner) root.findViewById(R.id.owner_spinner);
		groupSpinner = (SolidSpinner) root.findViewById(R.id.group_spinner);
		// Both spinners list chown.getOwners(), and each selection is mapped back to a list
		// position through chown.getIndex.
		ownerSpinner.setAdapter(new SolidSpinnerAdapter(getActivity(), chown.getOwners()));
		groupSpinner.setAdapter(new SolidSpinnerAdapter(getActivity(), chown.getOwners()));
		ownerSpinner.setSelection(chown.getIndex(file.getOwner()));
		groupSpinner.setSelection(chown.getIndex(file.getGroup()));
		root.findViewById(R.id.file_properties_owners_container).setVisibility(View.VISIBLE);
		root.findViewById(R.id.file_owners_set_button).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Dialogs.showConfirmDialog(getActivity(), R.string.Chown_confirm, file.getName(), new DialogDismissListener() {					
					@Override
					public void dialogDismiss(Dialog dialog, int buttonClicked, String editText) {
						dialog.dismiss();
						// chown runs only when the positive button closed the confirm dialog; the
						// spinner positions are read at that moment.
						if( buttonClicked == R.id.dialog_positive_button ) {
							Owner owner = chown.getOwner(ownerSpinner.getSelectedItemPosition());
							Owner group = chown.getOwner(groupSpinner.getSelectedItemPosition());
							if( FileExplorer.chown(file, owner, group) )
								Toast.makeText(getActivity(), R.string.Command_executed_successfully, Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getActivity(), R.string.Operation_has_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Splits totalSpace into this item, other used space and free space, as percentages rounded to
	 * one decimal. For example, total 1000, free 400 and size 100 give 10.0, 50.0 and 40.0.
	 * Nothing is drawn unless totalSpace and size are positive, but the progress circle is hidden
	 * in every case.
	 */
	private void fillChart(long size, long freeSpace, long totalSpace) {
		if( totalSpace > 0 ) {
			View v = root.findViewById(R.id.file_properties_usage);
			v.setVisibility(View.VISIBLE);
			chart = (PieChartView) v.findViewById(R.id.file_properties_chart);
			if( size > 0 ) {
				ArrayList<ChartItem> chartData = new ArrayList<ChartItem>();
				float usage = Utils.approx(100*(size / (float) totalSpace), 1);
				chartData.add(new ChartItem("This item", usage, -14669008));
				float other = Utils.approx(100*((totalSpace - freeSpace - size) / (float) totalSpace), 1);
				chartData.add(new ChartItem("Other used", other, -11636360));
				float free = Utils.approx(100*(freeSpace / (float) totalSpace), 1);
				chartData.add(new ChartItem("Free space", free, -11556424));
				chart.setData(chartData, 100);
				chartLegend = (TableLayout) root.findViewById(R.id.file_properties_chart_legend);
				// Legend row 0 is the header; rows 1..3 match the chart items
				for( int i = 1 ; i < chartLegend.getChildCount() ; i++ ) {
					// chartData has three items, so the legend may hold at most three rows after
					// its header, or get(i-1) fails.
					View row = chartLegend.getChildAt(i);
					ChartItem it = chartData.get(i-1);
					// The view with the colour id gets the colour and the percentage text; the
					// view with the percent id gets the formatted size for that slice.
					TextView tv = (TextView) row.findViewById(R.id.chart_legend_item_color);
					tv.setBackgroundColor(it.getColor());
					tv.setText(it.getValue() + "%");
					String sizeText = null;
					if( i == 1 )
						sizeText = Utils.getSize(size);
					else if( i == 2 )
						sizeText = Utils.getSize(totalSpace - freeSpace - size);
					else
						sizeText = Utils.getSize(freeSpace);
					((TextView) row.findViewById(R.id.chart_legend_item_percent)).setText(sizeText);
				}				
			}
		}
		root.findViewById(R.id.file_properties_usage_progress_circle).setVisibility(View.GONE);
	}
	
	/**
	 * Selection variant: it always adds Size, Files and Folders rows after the primaryInfo entries
	 * and hides the attribute checkboxes. The chart depends on info.totalSpace >= 0 rather than on
	 * info.size.
	 */
	public void showInfo(final CBItem[] files, final ExplorerFileInfo info) {
		this.info = info;
		infoUpdate = new Runnable() {		
			@Override
			public void run() {
				TableRow row;
				LayoutInflater infl = getLayoutInflater(null);
				for( Entry<String, String> e : info.primaryInfo.entrySet() ) {
					row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
					row.setBackgroundDrawable(bg[tableIt++ % 2]);
					((TextView) row.findViewById(R.id.label)).setText(e.getKey());
					TextView t = (TextView) row.findViewById(R.id.value);
					t.setText(e.getValue());
					primaryTable.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				
				row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
				row.setBackgroundDrawable(bg[tableIt++ % 2]);
				sizeView = (TextView) row.findViewById(R.id.value);
				((TextView) row.findViewById(R.id.label)).setText("Size");
				primaryTable.addView(row);
				
				row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
				row.setBackgroundDrawable(bg[tableIt++ % 2]);
				
				filesView = (TextView) row.findViewById(R.id.value);
				((TextView) row.findViewById(R.id.label)).setText("Files");
				primaryTable.addView(row);
				
				row = (TableRow) infl.inflate(R.layout.file_properties_table_item, primaryTable, false);
				row.setBackgroundDrawable(bg[tableIt++ % 2]);
				dirsView = (TextView) row.findViewById(R.id.value);
				((TextView) row.findViewById(R.id.label)).setText("Folders");
				primaryTable.addView(row);
				
				root.findViewById(R.id.file_properties_attrs).setVisibility(View.GONE);
				if( info.totalSpace >= 0 )
					fillChart(info.size, info.freeSpace, info.totalSpace);
			}
		};
		
		if( loaded ) 
			infoUpdate.run();
	}

	@Override
	public void showStat(final Node n) {
		statUpdate = new Runnable() {
			@Override
			public void run() {
				// The final size replaces any running total, and the chart is redrawn with it
				// against the stored free and total space.
				if( sizeView != null  ) {
					sizeView.setText(Utils.getSize(n.getSize()));
					fillChart(n.getSize(), info.freeSpace, info.totalSpace);
				}
				// Counts come from the last statProgress call; before any progress they are null.
				if( filesView != null  )
					filesView.setText(files);
				if( dirsView != null )
					dirsView.setText(dirs);
			}
		};
		if( loaded )
			statUpdate.run();
	}

	/**
	 * Updates the views directly, without checking loaded, whenever they exist. The counts are
	 * always kept as text so a later statUpdate can display them.
	 */
	@Override
	public void statProgress(long size, int files, int dirs, String dirName) {
		this.files = String.valueOf(files);
		this.dirs = String.valueOf(dirs);
		if( sizeView != null )
			sizeView.setText(Utils.getSize(size));
		if( filesView != null )
			filesView.setText(this.files = String.valueOf(files));
		if( dirsView != null )
			dirsView.setText(this.dirs = String.valueOf(dirs));
	}
}
