/*
 * Activity that shows bookmark fragments (local, FTP, SFTP, SMB, cloud) in a swipeable pager. With
 * the "single" action it shows only the fragment class named in the "fragment_name" extra and
 * hides the tabs; otherwise all of them appear under tabs that follow the pager. The add button
 * and the popup's menu items act on whichever page is current, by casting it to
 * BookmarkManagerMenuInterface. The popup also offers a WiFi toggle and a shortcut to the system
 * WiFi settings.
 */
package pl.lorratec.explorer.bookmarks;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import pl.lorratec.explorer.FTPExplorer.FTPBookmarksFragment;
import pl.lorratec.explorer.FileExplorer.LocalBookmarksFragment;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SFTPExplorer.SFTPBookmarksFragment;
import pl.lorratec.explorer.SMBExplorer.SMBBookmarksFragment;
import pl.lorratec.explorer.SwipeTabsPagerAdapter;
import pl.lorratec.explorer.cloud.CloudBookmarksFragment;
import pl.lorratec.explorer.gui.Dialogs;
import pl.lorratec.explorer.gui.Dialogs.DialogDismissListener;
import pl.lorratec.explorer.gui.QuickAction;
import pl.lorratec.explorer.gui.TabbedPager;

public class BookmarkManager extends FragmentActivity implements OnClickListener {
    public static final String ACTION_MANAGE_SINGLE = "single";
    public static final String ACTION_MANAGE_ALL = "all";
    /**
     * fragments and labels are parallel arrays; index i of labels titles fragments[i].
     */
    private static Class<?>[] fragments = new Class<?>[]{
            LocalBookmarksFragment.class, FTPBookmarksFragment.class,
            SFTPBookmarksFragment.class, SMBBookmarksFragment.class,
            CloudBookmarksFragment.class};
    private static String[] labels = new String[]{
            "Local Bookmarks", "FTP Connections", "SFTP Connections",
            "SMB Connections", "Cloud storage"};
    SwipeTabsPagerAdapter adapter;
    private TabbedPager mTabs;
    private ViewPager mViewPager;
    private QuickAction menu;
    private WifiManager wifimanager;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.bookmark_manager);

        mTabs = (TabbedPager) findViewById(R.id.swipe_tabs);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageMargin(8);
        mViewPager.setPageMarginDrawable(R.drawable.panel_separator);

        wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        TextView label = (TextView) findViewById(R.id.bookmark_manager_label);
        if (ACTION_MANAGE_SINGLE.equals(getIntent().getAction())) {
            try {
                String fragmentName = getIntent().getStringExtra("fragment_name");
                // A name that resolves to no class ends the activity through the catch below.
                Class<?> frag = Class.forName(fragmentName);
                // If the class is not among fragments, pos stays 0 and the first label is used as
                // the title.
                int pos = 0;
                for (int i = 0; i < fragments.length; i++) {
                    if (fragments[i].equals(frag)) {
                        pos = i;
                        break;
                    }
                }
                adapter = new SwipeTabsPagerAdapter(this, mViewPager, getSupportFragmentManager(),
                        new Class<?>[]{frag}, new String[]{labels[pos]});
                label.setText(labels[pos]);
                mTabs.setVisibility(View.GONE);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            adapter = new SwipeTabsPagerAdapter(this, mViewPager, getSupportFragmentManager(),
                    fragments, labels);
            mTabs.setAdapter(adapter);
            // The tab strip listens to page changes so the highlighted tab follows swipes.
            mViewPager.setOnPageChangeListener(mTabs);
        }
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);

        findViewById(R.id.bookmark_manager_add).setOnClickListener(this);
        findViewById(R.id.bookmark_manager_more).setOnClickListener(this);
    }

    /**
     * The popup is inflated on first use and reused after that.
     */
    public void createOptionsMenu(View anchor) {
        if (menu == null) {
            ViewGroup v = (ViewGroup) getLayoutInflater().inflate(
                    R.layout.bookmarks_menu_popup, null);
            int children = v.getChildCount();
            for (int i = 0; i < children; i++) {
                // Only children at even indexes get this activity as their click listener; odd
                // children get none.
                if (i % 2 == 0) {
                    v.getChildAt(i).setOnClickListener(this);
                }
            }
            menu = new QuickAction(anchor, v);
        }
        // The rectangle runs from the anchor's bottom edge to the pager's right edge and top, and
        // it is passed to QuickAction.show as the area to show in.
        Rect area = new Rect(0, anchor.getBottom(), mViewPager.getRight(),
                mViewPager.getTop());
        menu.show(area, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each page item must implement BookmarkManagerMenuInterface, because it is cast to it
            // here, below and in the dialog callback.
            case R.id.bookmark_manager_add:
                ((BookmarkManagerMenuInterface) adapter.getItem(mViewPager.getCurrentItem())).newBookmark();
                break;
            case R.id.bookmark_manager_more:
                createOptionsMenu(v);
                break;
            case R.id.bookmark_menu_disconnect_all:
                ((BookmarkManagerMenuInterface) adapter.getItem(mViewPager.getCurrentItem())).disconnectAll();
                break;
            case R.id.bookmark_menu_delete_all:
                // Popup actions close the popup 50 ms after the click, through dismissRunnable.
                v.postDelayed(dismissRunnable, 50);
                Dialogs.showConfirmDialog(this, R.string.Are_you_sure_you_want_to_delete_all_bookmarks, R.string.Confirm_delete, new DialogDismissListener() {
                    @Override
                    public void dialogDismiss(Dialog dialog, int buttonClicked, String input) {
                        // Only the positive button deletes; the dialog is dismissed whichever
                        // button was pressed.
                        if (buttonClicked == R.id.dialog_positive_button)
                            ((BookmarkManagerMenuInterface) adapter.getItem(mViewPager.getCurrentItem())).deleteAll();
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.bookmark_menu_wifi_toggle:
                v.postDelayed(dismissRunnable, 50);
                // Flips the current WiFi state and tells the user which way it went.
                if (wifimanager.isWifiEnabled()) {
                    wifimanager.setWifiEnabled(false);
                    Toast.makeText(this, "WiFi disabled", Toast.LENGTH_SHORT).show();
                } else {
                    wifimanager.setWifiEnabled(true);
                    Toast.makeText(this, "WiFi enabled", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bookmark_menu_wifi_settings:
                v.postDelayed(dismissRunnable, 50);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opens the WiFi settings screen by its explicit component name in a new task.
                ComponentName cn = new ComponentName("com.android.settings",
                        "com.android.settings.wifi.WifiSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    /**
     * Closes the popup; it is posted only from popup items, which exist only after
     * createOptionsMenu has set menu.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            menu.dismiss();
        }
    };
}
