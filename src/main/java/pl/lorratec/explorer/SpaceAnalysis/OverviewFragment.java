/*
 * Shows a space-usage summary for one scanned folder: a pie chart of its ten largest children plus
 * an "Others" slice, and a legend table with one row per slice. showStat stores the node and wraps
 * the drawing in the msg runnable. The runnable runs at once if the view exists; otherwise
 * onCreateView or onConfigurationChanged posts it 200 ms after inflating a fresh layout. parseData
 * computes each slice's share of the node's total size and hands every slice to addStat, which
 * appends one legend row to the table.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.gui.PieChartView;
import pl.lorratec.explorer.util.Utils;

public class OverviewFragment extends Fragment implements FileStatDisplayer, Refreshable {

	/**
	 * Inflater taken in onCreate and used for every inflation here, including onCreateView, which
	 * ignores the inflater it is given.
	 */
	LayoutInflater infl;
	private PieChartView chart;
	private ProgressBar progress;
	/**
	 * Slice colours picked by position: index i for the i-th listed child, and index equal to the
	 * list length for "Others". The list therefore must hold at most 10 entries to stay inside
	 * these 11 values.
	 */
	private final int[] colors = new int[] {-16568263, -11636360, -16036003, -14585471, -11889758, -11556424, 
			-8798779, -7154725, -4990755, -2954258, -919582 };
	private TableLayout table;
	/**
	 * Node last given to showStat; parseData reads it when the deferred runnable runs.
	 */
	private Node filestat;
	// Pending UI update, run once the view has been created
	private Runnable msg;
	private View root;
	private List<Node> overviewList;
	/**
	 * Becomes true after the first onCreateView, so later showStat calls draw at once instead of
	 * waiting for a view.
	 */
	private boolean loaded = false;
	/**
	 * Running row counter that alternates the two bg drawables; it is never reset, so redrawn
	 * tables keep alternating from where the last row stopped.
	 */
	private int bgIt = 0;
	Drawable[] bg = new Drawable[2];
	IconFactory icf;
	private ViewGroup container;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps filestat and msg across activity recreation, so a result
		// delivered earlier can be replayed into the new view.
		setRetainInstance(true);
		icf = IconFactory.getInstance();
		infl = getLayoutInflater(null);
		Resources r = getActivity().getResources();
		bg[0] = r.getDrawable(R.drawable.table_row_item_tran_light);
		bg[1] = r.getDrawable(R.drawable.table_row_item_bg_light);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hides the header cells at positions 4 and 5 of the table's first row, matching the two
		// cells addStat hides in each data row.
		root = infl.inflate(R.layout.filestat_overview, container, false);
		chart = (PieChartView) root.findViewById(R.id.filestat_summary_chart);
		progress = (ProgressBar) root.findViewById(R.id.filestat_progress_circle);
		table = (TableLayout) root.findViewById(R.id.filestat_summary_table);
		((ViewGroup) table.getChildAt(0)).getChildAt(4).setVisibility(View.GONE);
		((ViewGroup) table.getChildAt(0)).getChildAt(5).setVisibility(View.GONE);
		// A result that arrived before the view existed is drawn 200 ms later, on the new root.
		if( msg != null )
			root.postDelayed(msg, 200);
		loaded = true;
		// The layout is wrapped in a LinearLayout that is kept, so onConfigurationChanged can swap
		// a re-inflated layout into the same parent.
		this.container = new LinearLayout(getActivity());
		this.container.addView(root);
		return this.container;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Replaces the whole layout with a newly inflated one and replays msg, so chart and table
		// are rebuilt from filestat for the new configuration.
		container.removeAllViews();
		root = infl.inflate(R.layout.filestat_overview, container, false);
		chart = (PieChartView) root.findViewById(R.id.filestat_summary_chart);
		progress = (ProgressBar) root.findViewById(R.id.filestat_progress_circle);
		table = (TableLayout) root.findViewById(R.id.filestat_summary_table);
		table.findViewById(R.id.table_header_count).setVisibility(View.GONE);
		if( msg != null )
			root.postDelayed(msg, 200);
		container.addView(root);
	}

	@Override
	public void showStat(Node n) {
		filestat = n;
		msg = new Runnable() {		
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				root.findViewById(R.id.filestat_summary).setVisibility(View.VISIBLE);
				table.setVisibility(View.VISIBLE);
				parseData();	
			}
		}; 
		// Before onCreateView runs, msg is only stored and is drawn once the view exists.
		if( loaded )
			msg.run();
	}
	
	private void parseData() {
		List<ChartItem> data = new ArrayList<ChartItem>();
		long size = 0;
		overviewList = filestat.getTop10Children();
		long total = filestat.getSize();
		
		// Percent of the node's total per child, e.g. total 1000 and child 250 give 25.0. size
		// accumulates the listed children for the remainder.
		for( int i = 0 ; i < overviewList.size() ; i++ ) {
			Node n = overviewList.get(i);
			size += n.getSize();
			ChartItem item = new ChartItem(n.getName(), n.getSize()*100f / total, colors[i]);
			data.add(item);
			addStat(table, n, item);
		}
		
		// Space not covered by the listed children becomes an "Others" slice. For example, total
		// 1000 with children summing to 900 adds an "Others" slice of 10.0%.
		if( size < total ) {
			ChartItem item = new ChartItem("Others", (total-size)*100f / total, colors[overviewList.size()]);
			data.add(item);
			addStat(table, new Node("Others", total - size), item);
		}
		// Slices are given as percentages, so the chart scale is 100.
		chart.setData(data, 100);
	}
	
	/**
	 * Builds one legend row: colour swatch, icon chosen from the node path's extension, name,
	 * formatted size and percent. The count cell and cell 5 are hidden.
	 */
	private void addStat(ViewGroup table, Node n, ChartItem item) {
		ViewGroup row = (ViewGroup) infl.inflate(R.layout.chart_legend_item, table, false);
		row.setBackgroundDrawable(bg[bgIt++ % 2]);
		row.findViewById(R.id.chart_legend_item_count).setVisibility(View.GONE);
		row.getChildAt(5).setVisibility(View.GONE);
		((ImageView) row.findViewById(R.id.chart_legend_item_color)).setBackgroundColor(item.getColor());
		String ext = Utils.getExtension(new File(n.getPath()));
		((ImageView) row.findViewById(R.id.chart_legend_item_icon)).setImageDrawable(icf.getDrawable(getActivity(), ext));
		((TextView) row.findViewById(R.id.chart_legend_item_label)).setText(n.getName());
		((TextView) row.findViewById(R.id.chart_legend_item_size)).setText(Utils.getSize(n.getSize()));
		// A share that rounds to 0 at two decimals is shown as "< 0.01%" rather than "0%".
		float percent = Utils.approx(item.getValue(), 2);
		((TextView) row.findViewById(R.id.chart_legend_item_percent)).setText((percent == 0 ? "< 0.01" : percent) + "%");
		table.addView(row);
	}

	@Override
	public void statProgress(long size, int files, int dirs, String dirName) {
		
	}

	@Override
	public void refresh() {
		root.invalidate();
	}
}
