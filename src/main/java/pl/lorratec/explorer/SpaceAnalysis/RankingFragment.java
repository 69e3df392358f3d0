/*
 * Shows a scanned node's top ten entries as table rows, each with icon, name, size and share of
 * the total. showStat stores the node and wraps the table fill in a runnable. The runnable runs at
 * once if the view already exists; otherwise onCreateView posts it 200 ms later. The fragment
 * instance and its inflated root are retained across activity recreation.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;

import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.Utils;

public class RankingFragment extends Fragment implements FileStatDisplayer, Refreshable {

	private Node filestat;
	private TableLayout table;
	private ProgressBar progress;
	/**
	 * Pending table fill from showStat, kept so that a later onCreateView can post it.
	 */
	private Runnable msg;
	private View root;
	private boolean created = false;
	/**
	 * Row counter kept across calls, so the background alternation continues between fills.
	 */
	private int tableIt;
	Drawable[] bg = new Drawable[2];
	private View.OnLongClickListener mClickListener = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press; nothing else is done with it.
			return true;
		}
		
	};
	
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

		// Reusing the existing root keeps rows already added when the retained fragment's view is
		// requested again.
		if (root == null){
			root = inflater.inflate(R.layout.filestat_overview, container, false);
			progress = (ProgressBar) root.findViewById(R.id.filestat_progress_circle);
			table = (TableLayout) root.findViewById(R.id.filestat_summary_table);
			created = true;
			if (msg != null) root.postDelayed(msg, 200);
		}
		return root;
		
	}
	
	@Override
	public void showStat(Node root) {
		filestat = root;
		msg = new Runnable(){

			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				table.setVisibility(View.VISIBLE);
				((ViewGroup)table.getChildAt(0)).removeViewAt(5);
				((ViewGroup)table.getChildAt(0)).removeViewAt(4);
				parseData();
			}
			
		};
		if (created) msg.run();
	}
	
	@Override
	public void statProgress(long size, int count, int dirs, String current) {}

	private void parseData(){
		Ranking<Node> ranking = filestat.getTop10();
		long total = filestat.getSize();
		LayoutInflater inflater = getLayoutInflater(null);
		IconFactory factory = IconFactory.getInstance();
		int it = 1;
		for(Node n: ranking.getRanking()){
			View row = inflater.inflate(R.layout.ranking_table_item, table, false);
			// Even counter values get the first drawable and odd values get the second.
			row.setBackgroundDrawable(bg[tableIt++%2]);
			row.setOnLongClickListener(mClickListener);
			row.setTag(n.getPath());
			((TextView) row.findViewById(R.id.ranking_table_item_no)).setText(String.valueOf(it++));
			String ext = Utils.getExtension(new File(n.getPath()));
			((ImageView) row.findViewById(R.id.ranking_table_item_icon)).setImageDrawable(factory.getDrawable(getActivity(), ext));
			((TextView) row.findViewById(R.id.ranking_table_item_label)).setText(n.getName());
			((TextView) row.findViewById(R.id.ranking_table_item_size)).setText(Utils.getSize(n.getSize()));
			// Share of the total in percent before Utils.approx, e.g. 250 of 1000 bytes gives 25;
			// a result equal to 0 is printed as "< 0.01".
			float percent = Utils.approx(100f * n.getSize()/total, 2);
			((TextView) row.findViewById(R.id.ranking_table_item_percent)).setText(((percent == 0.0f) ? "< 0.01" : percent) + "%");
			
			table.addView(row);
		}
	}

	@Override
	public void refresh() {
		// Only invalidates the root, which redraws it without rebuilding the rows.
		root.invalidate();	
	}
	
}
