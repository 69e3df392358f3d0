/*
 * Dialog that lists machines found on the local subnet and reports the one the user taps. Showing
 * the dialog starts a new SubnetScanner thread, whose observer posts each found computer to the UI
 * thread, where it is appended to the list adapter. Tapping a row passes that computer's name to
 * the registered ResultReceiver, if there is one. The cancel button, a row tap and onStop all
 * interrupt the scanner, so probing ends once the dialog closes.
 */
package pl.lorratec.explorer.SMBExplorer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pl.lorratec.explorer.R;

public class SearchServersDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private SubnetScanner scanner;
    private ListView resultList;
    private ComputerListAdapter<SubnetScanner.Computer> adapter;
    private ResultReceiver resultReceiver;

    /**
     * Called on the scanner thread, so the add is posted to the list's UI thread, because the
     * adapter and the ListView it feeds may only be changed there.
     */
    private SubnetScanner.ScanObserver observer = new SubnetScanner.ScanObserver() {
        @Override
        public void computerFound(final SubnetScanner.Computer c) {
            resultList.post(new Runnable() {
                @Override
                public void run() {
                    adapter.add(c);
                }
            });
        }
    };

    public SearchServersDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public SearchServersDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public SearchServersDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors, so the layout, the button listener and the adapter exist
     * before show is called; scanner stays null until show runs.
     */
    private void init() {
        setContentView(R.layout.dialog_search_smb_servers);
        findViewById(R.id.dialog_negative_button).setOnClickListener(this);
        resultList = (ListView)findViewById(R.id.search_results_list);
        resultList.setOnItemClickListener(this);
        adapter = new ComputerListAdapter<SubnetScanner.Computer>(getContext(), R.layout.dialog_smb_search_compters_item, R.id.label);
        resultList.setAdapter(adapter);
    }

    @Override
    public void show() {
        super.show();
        // A Thread can be started only once, so each show builds and starts a new scanner.
        scanner = new SubnetScanner(2000, observer);
        scanner.start();
    }

    /**
     * However the dialog closes, also by the back key or a touch outside it, the scan stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        scanner.interrupt();
    }

    @Override
    public void onClick(View v) {
        scanner.interrupt();
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(resultReceiver != null) {
            // position indexes the adapter, so the tapped row gives back the Computer added at
            // that place; only its name is reported, not its address.
            resultReceiver.serverChosen(adapter.getItem(position).name);
        }
        scanner.interrupt();
        dismiss();
    }

    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public static interface ResultReceiver {
        public void serverChosen(String name);
    }

    /**
     * Each row shows a computer's name in R.id.label and its address in R.id.description. Recycled
     * rows are reused through a Wrapper kept in the row's tag.
     */
    public static class ComputerListAdapter<T extends SubnetScanner.Computer> extends ArrayAdapter<T> {
        private int resource;
        private LayoutInflater inflater;
        ComputerListAdapter<T>.Wrapper wrapper = null;

        public ComputerListAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            this.resource = resource;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A new row is inflated only when the ListView has none to recycle, and its Wrapper
            // goes into the tag so later reuse skips the view lookups. For example, with eight
            // rows visible, scrolling to the ninth computer hands back a row that left the screen,
            // and its tag supplies the cached TextViews.
            if(row == null) {
                row = inflater.inflate(resource, parent, false);
                wrapper = new Wrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (Wrapper)row.getTag();
            }
            T item = getItem(position);
            wrapper.getLabel().setText(item.name);
            wrapper.getDescr().setText(item.addr);
            return row;
        }

        /**
         * Looks up each TextView once, on first access, and keeps it for every later bind of the
         * same row.
         */
        class Wrapper {
            private View container;
            private TextView label;
            private TextView descr;

            public Wrapper(View container) {
                this.container = container;
            }

            public TextView getLabel() {
                if(label == null) {
                    label = (TextView)container.findViewById(R.id.label);
                }
                return label;
            }

            public TextView getDescr() {
                if(descr == null) {
                    descr = (TextView)container.findViewById(R.id.description);
                }
                return descr;
            }
        }
    }
}
