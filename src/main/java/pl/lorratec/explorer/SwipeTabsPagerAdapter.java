/*
 * Pager adapter that builds each page's fragment from a class array and supplies a clickable label
 * tab per page for TabbedPager. Fragments are cached by position, including ones the fragment
 * manager restores through instantiateItem. getItemPosition returns POSITION_NONE and
 * notifyDataSetChanged clears the cache, so a data change makes the pager rebuild every page.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.lorratec.explorer.gui.TabbedPager;

public class SwipeTabsPagerAdapter extends FragmentPagerAdapter implements TabbedPager.SwipeTabsAdapter {

	/**
	 * fragments and labels are parallel arrays indexed by page position; getCount uses
	 * fragments.length, so labels must be at least as long.
	 */
	private final Class<?>[] fragments;
	private final String[] labels;
	private Map<Integer, Fragment> cache;
	
	private final Context mContext;
	private final ViewPager mViewPager;
	
	private int last_orientation = -1;

	public SwipeTabsPagerAdapter(Context context, ViewPager pager, FragmentManager fm,
			Class<?>[] fragments, String[] labels) {
		super(fm);
		this.fragments = fragments;
		this.labels = labels;
		mContext = context;
		mViewPager = pager;
		cache = new HashMap<Integer, Fragment>();
	}
	
	@Override
	public Fragment getItem(int pos) {
		Fragment fragment = null;
		if (!cache.containsKey(pos)) {
			// Fragment.instantiate builds the page by class name, so each class needs a public
			// no-argument constructor.
			fragment = Fragment.instantiate(mContext, fragments[pos].getName());
			cache.put(pos, fragment);
		} else {
			fragment = cache.get(pos);
		}
		return fragment;
	}
	
	/**
	 * Caches the page the pager shows, so getItem returns it, also when the fragment manager
	 * restored it after a rotation without calling getItem.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		Object fragment = super.instantiateItem(container, pos);
		cache.put(pos, (Fragment) fragment);
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager recreate all pages after
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Clearing after the base call drops the cached instances, so the next getItem creates
		// fresh fragments.
		cache.clear();
	}
	
	@Override
	public TextView getTab(final int position, final TabbedPager root) {
		TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.tabbed_pager_tab, root, false);
		tv.setText(labels[position]);
		// Tapping a tab selects the page at the same position.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(position);
			}
		});
		return tv;
	}

}
