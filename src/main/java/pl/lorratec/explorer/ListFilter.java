/*
 * Runs the type-to-filter bar of one panel. Showing the container opens the soft keyboard and can
 * replay the key that started filtering, and every text change goes to ListFilterListener.filter
 * with the panel number. Hiding the bar clears the text and closes the keyboard. The toggle
 * switches between prefix and substring matching, reports it through modeToggle and saves it as
 * filter_list_from_start, the preference the adapter's filter reads when it is created. Whether
 * filtering is active is judged only from the container's visibility.
 */
package pl.lorratec.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

public class ListFilter {
    private View container;
    private EditText filter;
    private ToggleButton toggle;
    private SharedPreferences preferences;
    private int panel;
    private ListFilterListener l;

    public ListFilter(View root, int panel, ListFilterListener l) {
        this.container = root;
        this.toggle = (ToggleButton) root.findViewById(R.id.text_filter_mode_toggle);
        this.filter = (EditText) root.findViewById(R.id.text_filter);
        root.findViewById(R.id.text_filter_hide).setOnClickListener(onHideListener);
        filter.addTextChangedListener(textWatcher);
        this.panel = panel;
        this.l = l;
        this.preferences = SolidExplorerApplication.getPreferences();
        this.toggle.setChecked(preferences.getBoolean("filter_list_from_start", true));
        this.toggle.setOnCheckedChangeListener(modeListener);
    }

    /**
     * Works as a toggle, so a call while the bar is shown hides it; the key event is sent to the
     * field after it has focus so the first typed character reaches the text.
     */
    public void startFilter(KeyEvent e) {
        if(!isFiltering()) {
            InputMethodManager m = (InputMethodManager)container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            container.setVisibility(View.VISIBLE);
            filter.requestFocus();
            m.showSoftInput(filter, InputMethodManager.SHOW_FORCED);
            if(e != null)
                filter.dispatchKeyEvent(e);
        }
        else
        {
            stopFilter();
        }
    }


    public void stopFilter() {
        if(isFiltering()) {
            container.setVisibility(View.GONE);
            // Clearing the text fires onTextChanged with an empty string, so the listener is asked
            // to show every item again.
            filter.setText(null);
            ((Activity)container.getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager m = (InputMethodManager)container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            m.hideSoftInputFromWindow(filter.getWindowToken(), 0);
        }
    }

    /**
     * setChecked fires modeListener only when the state changes, which calls modeToggle a second
     * time and saves the preference; if the state is unchanged, only the first call happens.
     */
    public void setFilterFromStart(boolean fromStart) {
        l.modeToggle(fromStart, panel);
        toggle.setChecked(fromStart);
    }

    public boolean isFiltering() {
        return container.getVisibility() == View.VISIBLE;
    }

    private View.OnClickListener onHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.text_filter_hide)
                stopFilter();
        }
    };

    private CompoundButton.OnCheckedChangeListener modeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            l.modeToggle(b, panel);
            SharedPreferences.Editor e = preferences.edit();
            e.putBoolean("filter_list_from_start", b);
            e.commit();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {}
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke, deletion and the clear in stopFilter passes the whole current text,
            // not the changed part.
            if(l != null)
                l.filter(s, panel);
        }
    };

    public interface ListFilterListener {
        void filter(CharSequence s, int panel);
        void modeToggle(boolean fromStart, int panel);
    }
}
