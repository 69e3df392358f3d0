/*
 * Shows a scanned node's per-category totals as a pie chart plus a legend table with colour, icon,
 * count, size and percentage. The inflated layout sits inside a LinearLayout wrapper, so
 * onConfigurationChanged can swap in a fresh inflation without replacing the fragment's view.
 * showStat stores the node and wraps the fill in a runnable. The runnable runs at once when the
 * view is loaded, or is posted 500 ms after each inflation.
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

import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.gui.PieChartView;
import pl.lorratec.explorer.util.Utils;

public class TypeSummaryFragment extends Fragment implements FileStatDisplayer, Refreshable {

	private PieChartView chart;
	private Node filestat;
	private TableLayout table;
	private ProgressBar progress;
	private Runnable msg;
	private View root;
	private boolean loaded = false;
	private ViewGroup container;
	/**
	 * Indexed by category position, so entry i colours TypeSummary category i; only the first six
	 * colours are used, one for each of the six categories.
	 */
	private final int[] colors = {
			0xff033039, 0xff4e7178, 0xff0b4f5d, 0xff217181,
			0xff4a93a2, 0xff4fa9b8, 0xff74c0cf, 0xffa0d6e1,
			0xffbce3ea, 0xffd2fcff, 0xfff1f7e2
		};
	
	private int tableIt;
	Drawable[] bg = new Drawable[2];
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Resources res = getActivity().getResources();
		bg [0] = res.getDrawable(R.drawable.table_row_item_tran_light);
		bg [1] = res.getDrawable(R.drawable.table_row_item_bg_light);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.filestat_overview, container, false);
		chart = (PieChartView) root.findViewById(R.id.filestat_summary_chart);
		progress = (ProgressBar) root.findViewById(R.id.filestat_progress_circle);
		table = (TableLayout) root.findViewById(R.id.filestat_summary_table);
		if (msg != null) root.postDelayed(msg, 500);
		
		// The wrapper is what the fragment returns, and the root inside it can be replaced later.
		this.container = new LinearLayout(getActivity());
		this.container.addView(root);
		
		loaded = true;
		return this.container;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Runs when the activity handles the change itself: the old layout is removed, a new one
		// is inflated for the new configuration, and the pending fill is posted again so the new
		// table and chart get their data.
		container.removeAllViews();
		root = getLayoutInflater(null).inflate(R.layout.filestat_overview, container, false);
		
		chart = (PieChartView) root.findViewById(R.id.filestat_summary_chart);
		progress = (ProgressBar) root.findViewById(R.id.filestat_progress_circle);
		table = (TableLayout) root.findViewById(R.id.filestat_summary_table);
		
		// hiding number of files column
		table.findViewById(R.id.table_header_count).setVisibility(View.GONE);	
		if (msg != null) root.postDelayed(msg, 500);
		container.addView(root);
	}
	
	
	
	@Override
	public void showStat(Node root) {
		filestat = root;
		// The runnable reads the progress, table and root fields when it runs, so after a
		// re-inflation it fills the new views.
		msg = new Runnable(){

			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				TypeSummaryFragment.this.root.findViewById(R.id.filestat_summary).setVisibility(View.VISIBLE);
				table.setVisibility(View.VISIBLE);
				parseData();
			}
			
		};
		if (loaded) msg.run();
	}
	
	@Override
	public void statProgress(long size, int count, int dirs, String current) {}

	private void parseData(){
		List<ChartItem> data = new ArrayList<ChartItem>();
		TypeSummary ts = filestat.getTypeSummary();
		long total = filestat.getSize();
		ChartItem item;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		IconFactory.getInstance();
		View row;
		for (int i = 0; i < ts.types.length; i++){
			Type type = ts.types[i];
			if (type != null){
				// The slice value is the category's percentage of the node's total size, e.g. 300
				// of 1200 bytes gives 25; chart.setData below receives 100 as the full scale.
				item = new ChartItem(type.getName(), 100f * type.getSize() / total, colors[i]);
				data.add(item);
				
				row = inflater.inflate(R.layout.chart_legend_item, table, false);
				// tableIt is a field, so the alternating background continues from the last row
				// drawn, even across refills.
				row.setBackgroundDrawable(bg[tableIt++ % 2]);

				((ImageView) row.findViewById(R.id.chart_legend_item_color)).setBackgroundColor(item.getColor());
				((ImageView) row.findViewById(R.id.chart_legend_item_icon)).setImageResource(type.getIcon());
				((TextView) row.findViewById(R.id.chart_legend_item_label)).setText(type.getName());
				((TextView) row.findViewById(R.id.chart_legend_item_count)).setText(String.valueOf(type.getCount()));
				((TextView) row.findViewById(R.id.chart_legend_item_size)).setText(Utils.getSize(type.getSize()));
				// The percentage is read back from the ChartItem; a result of exactly 0 after
				// Utils.approx is printed as "< 0.01".
				float percent = Utils.approx(item.getValue(), 2);
				((TextView) row.findViewById(R.id.chart_legend_item_percent)).setText(((percent == 0.0f) ? "< 0.01" : percent) + "%");
				
				table.addView(row);
			}
		}
		chart.setData(data, 100);
	}

	@Override
	public void refresh() {
		// Invalidates the current root only; the data is not reloaded.
		root.invalidate();	
	}
	
}
