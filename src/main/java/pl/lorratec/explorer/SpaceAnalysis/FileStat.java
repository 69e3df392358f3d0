/*
 * Activity showing properties and disk-usage statistics for the items handed over through
 * setSource. onCreate picks a mode from the item count and whether any item is a directory. With a
 * directory present it shows four tabbed pages; otherwise it shows a single properties fragment. A
 * background thread reads file info, walks the items into a Node tree while a ProgressListener
 * forwards running totals to the UI thread, then hands the finished tree to the pages. onDestroy
 * interrupts that thread, recycles the icon copy and clears the static source.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.Explorer;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.SwipeTabsPagerAdapter;
import pl.lorratec.explorer.gui.TabbedPager;
import pl.lorratec.explorer.thumbs.ThumbnailManager;

public class FileStat extends FragmentActivity {

	private TabbedPager mTabs;
	private ViewPager  mViewPager;

	public static final int MODE_FILE = 0;
	public static final int MODE_DIRECTORY_STAT = 1;
	public static final int MODE_DIRECTORY_NO_STAT = 2;
	public static final int MODE_MULTIPLE_FILES = 3;
	public static final int MODE_MULTIPLE_FILES_STAT = 4;
	/**
	 * Holds one of the MODE_ constants once onCreate has chosen it, and -1 before that.
	 */
	private int mode = -1;
	private static CBItem[] source;
	private CBItem[] files;
	private Thread thread;
	private ImageView icon;
	private Bitmap iconBitmap;
	private TextView name;
	private Explorer explorer;
	SwipeTabsPagerAdapter adapter;
	private static Class<?>[] fragments = {
			PropertiesFragment.class,
			OverviewFragment.class,
			TypeSummaryFragment.class,
			RankingFragment.class
	};
	private static String[] labels = {
			"Properties",
			"Content summary",
			"File types",
			"Top 10 files"
	};

	/**
	 * Must be called before the activity starts; onCreate takes the items from this static field
	 * (and closes the screen when there are none) and onDestroy sets it to null.
	 */
	public static void setSource(CBItem[] src) {
		source = src;
	}

	@Override public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filestat_main);
		if((files = source) == null) {
			finish();
			return;
		}

		mTabs = (TabbedPager) findViewById(R.id.swipe_tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Example mode choices: three items of which one is a directory give
		// MODE_MULTIPLE_FILES_STAT, three plain files give MODE_MULTIPLE_FILES, one directory
		// gives MODE_DIRECTORY_STAT and one file gives MODE_FILE.
		if(files.length != 1) {
			//multiple files
			mode = MODE_MULTIPLE_FILES;
			for(CBItem file : files) {
				if(file.isDirectory()) {
					mode = MODE_MULTIPLE_FILES_STAT;
					break;
				}
			}
		} else {
			if(files[0].isDirectory())
				mode = MODE_DIRECTORY_STAT;
			else
				mode = MODE_FILE;
		}

		if(mode == MODE_DIRECTORY_STAT || mode == MODE_MULTIPLE_FILES_STAT) {
			adapter = new SwipeTabsPagerAdapter(this, mViewPager, getSupportFragmentManager(), fragments, labels);
			mViewPager.setAdapter(adapter);
			mTabs.setAdapter(adapter);
			mViewPager.setOnPageChangeListener(mTabs);
			// With four pages, a limit of three keeps every page alive, so swiping never destroys
			// a page that the scan is still updating.
			mViewPager.setOffscreenPageLimit(fragments.length-1);
			mViewPager.setCurrentItem(0);
			mViewPager.setPageMarginDrawable(R.drawable.panel_separator);
			// Does the slow work off the UI thread; results come back through runOnUiThread, and
			// the isFinishing checks skip updates once the screen is closing.
			thread = new Thread() {
				@Override
				public void run() {
					try {
						final Node node = new Node();

						if(mode == MODE_MULTIPLE_FILES_STAT) {
							final ExplorerFileInfo info = Explorer.getFilesInfo(files);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {	
									if(!isFinishing())
										((PropertiesFragment)adapter.getItem(0)).showInfo(files, info);
								}
							});
							// Builds the tree with stats for every item, reporting to all pages
							// through the shared progress listener.
							node.traverse(files, progress);
						} else {
							final ExplorerFileInfo info = Explorer.getFileInfo(files[0]);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {	
									if(!isFinishing())
										((PropertiesFragment)adapter.getItem(0)).showInfo(files[0], info);
								}
							});
							node.traverse(files[0], true, progress);
						}
						// Zeroes the listener's running totals, which would otherwise carry over
						// into any later walk that uses the same listener.
						progress.reset();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {	
								// A closed screen's pages have left it and can build no rows.
								for(int i=0; !isFinishing() && i<adapter.getCount(); i++)
									((FileStatDisplayer)adapter.getItem(i)).showStat(node);					
							}
						});

					} catch (Explorer.ExplorerException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		} else {
			// No item in this branch is a directory, so only properties are shown: the tabs and
			// pager are hidden and one fragment goes into the plain container.
			mTabs.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);

			FragmentManager fragmentManager = getSupportFragmentManager();		
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			final PropertiesFragment fragment = new PropertiesFragment();
			fragmentTransaction.add(R.id.file_stat_container, fragment);
			fragmentTransaction.commit();

			// Here file info is read on the UI thread, unlike the tabbed path, which reads it on
			// the background thread.
			final ExplorerFileInfo info;
			switch(mode) {
			case MODE_MULTIPLE_FILES:
				info = Explorer.getFilesInfo(files);
				fragment.showInfo(files, info);
				break;
			default:
				info = Explorer.getFileInfo(files[0]);
				fragment.showInfo(files[0], info);
			}

			// Several plain files are still walked to total their sizes; a single file needs no
			// walk.
			if(mode != MODE_FILE) {
				thread = new Thread() {
					@Override
					public void run() {
						try {
							Node.ProgressListener listener = new Node.ProgressListener() {
								@Override
								protected void progress(final long size, final int files, final int dirs, final String path) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {	
											fragment.statProgress(size, files, dirs, path);

										}
									});
								}
							};
							Node node;
							if(mode == MODE_MULTIPLE_FILES) {
								node = new Node();
								node.traverse(files, listener);
							} else {
								node = new Node();
								node.traverse(files[0], false, listener);
							}
							final Node result = node;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {	
									fragment.showStat(result);
								}
							});

						} catch (Explorer.ExplorerException e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			}

		}

		icon = (ImageView)findViewById(R.id.file_icon);
		name = (TextView)findViewById(R.id.name);

		// A single item gets its own thumbnail or type icon and its own name; several items share
		// a group icon and a count title.
		if(files.length == 1) {
			CBItem file = files[0];
			if(ThumbnailManager.canLoadThumbnail(file)) {
				Bitmap old = ThumbnailManager.getInstance().getBitmap(this, 0, file.getAbsolutePath());
				if(old != null) {
					// Copies the cached thumbnail, so this activity owns a bitmap it can recycle
					// in onDestroy without touching the cached one.
					iconBitmap = old.copy(old.getConfig(), false);
					icon.setImageBitmap(iconBitmap);
					icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					icon.setImageDrawable(IconFactory.getInstance().getDrawable(this, file));
				}
			} else {
				icon.setImageDrawable(IconFactory.getInstance().getDrawable(this, file));
			}

			if(file.isExternalStorage())
				name.setText(R.string.SD_card);
			else if(file.isInternalStorage())
				name.setText(R.string.Internal_memory);
			else
				name.setText(file.getName());
		} else {
			icon.setImageResource(R.drawable.file_group);
			String title = getResources().getString(R.string.Num_files);
			// Every '%' in the Num_files string is replaced by the item count, for five items by
			// '5'.
			name.setText(title.replace("%", String.valueOf(files.length)));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Node checks Thread.interrupted between entries and throws ExplorerException, which the
		// run methods catch, so an interrupted walk posts no final results.
		if(thread != null)
			thread.interrupt();
		if(iconBitmap != null)
			iconBitmap.recycle();
		// Clears the handoff, so a later start without a new setSource closes at once instead of
		// reusing these items.
		source = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Forwards cumulative totals to every page of the tabbed layout; only the tabbed path uses it,
	 * and that is where adapter is set.
	 */
	private Node.ProgressListener progress = new Node.ProgressListener() {
		@Override
		protected void progress(final long size, final int files, final int dirs, final String path) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					for(int i=0; i<adapter.getCount(); i++)
						((FileStatDisplayer)adapter.getItem(i)).statProgress(size, files, dirs, path);			
				}
			});
		}
	};


}
