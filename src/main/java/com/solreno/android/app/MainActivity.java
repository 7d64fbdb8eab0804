/*
 * Runs the main screen: a navigation drawer lists feed choices, and picking one swaps a
 * NewsListFragment into the content frame through switchContent, which reuses fragments by tag and
 * detaches the previous one. Submitting a search shows a search-results list and clears the drawer
 * highlight. The current fragment, its tag and the highlighted drawer row are saved and restored
 * across recreation. Tapping a news item opens NewsViewActivity. Back asks for confirmation, and
 * onStop ends the process once exit was confirmed.
 */
package com.solreno.android.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solreno.android.app.adapter.MenuAdapter;
import com.solreno.android.app.fragment.NewsListFragment;
import com.solreno.android.app.fragment.SettingsFragment;
import com.solreno.android.app.helper.FragmentActivityStatus;
import com.solreno.android.app.util.Utils;
import com.solreno.android.app.view.DrawerItem;
import com.solreno.android.app.view.DrawerListItem;
import com.solreno.android.app.view.DrawerSectionItem;
import com.solreno.android.app.view.NewsListItem;

import java.util.ArrayList;

public class MainActivity extends BaseActvity implements NewsListFragment.Callbacks, FragmentActivityStatus {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private MenuAdapter mDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static, so it is shared by every instance: true from onStart until onStop, and read through
	 * isActive().
	 */
	private static boolean active = false;
	/**
	 * mContent and mTag always change together in setContent; onSaveInstanceState saves both.
	 */
	private Fragment mContent;
	private String mTag;
	private ActionBar mActionBar;
	
	/**
	 * Set only after the user confirms exit, so that onStop knows to end the process.
	 */
	private boolean mExit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mActionBar = getSupportActionBar();

		
		//New drawer implementation
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.color_primary_dark));
		mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerToggle.syncState();
		
		// Set the adapter for the list view
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        Resources mRes = getResources();
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        
        // Each DrawerListItem pairs a visible title with an id. The id becomes the fragment's
        // "tag" argument and the suffix of its fragment tag, e.g. "latest" gives
        // "NewsList_latest".
        items.add(new DrawerListItem(mRes.getString(R.string.latest), "latest"));
        items.add(new DrawerListItem(mRes.getString(R.string.favorites), "favorites"));
        // Section headers take up adapter positions too, so row positions count them; position 0
        // is the "latest" item.
        items.add(new DrawerSectionItem(mRes.getString(R.string.popular)));
        
        // The same number is passed as the plural quantity and as the format argument, so 7 picks
        // the matching plural form and fills in 7.
        items.add(new DrawerListItem(mRes.getQuantityString(R.plurals.n_days, 1, 1), "popular-1"));
        items.add(new DrawerListItem(mRes.getQuantityString(R.plurals.n_days, 7, 7), "popular-7"));
        items.add(new DrawerListItem(mRes.getQuantityString(R.plurals.n_days, 30, 30), "popular-30"));
        items.add(new DrawerSectionItem(mRes.getString(R.string.categories)));

        // Parallel arrays: title i goes with slug i, and the id becomes "cat_" + slug, e.g.
        // "cat_news". The loop runs over mCats.length, so the slug array must be at least as long.
        final String mCats[] = { "News", "Islamic World", "Jihad Zone", "Kajian Islam", "Muslimah", "Rubrik", "Foto", "Video", "English", "Arabic" };
        final String mCatsSlug[] = { "news", "islamic-world", "jihad", "kajian-islam", "muslimah", "rubrik", "foto", "video", "english", "arabic" };
        
        for (int i=0; i < mCats.length; i++) items.add(new DrawerListItem(mCats[i], "cat_" + mCatsSlug[i]));
        
        mDrawerAdapter = new MenuAdapter(this, items);
        mDrawerList.setAdapter(mDrawerAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The highlight position is stored before invalidating, so the redrawn rows show
                // the new selection.
                mDrawerAdapter.selectedPosition = position;
                mDrawerAdapter.notifyDataSetInvalidated();
                
                // The cast requires the clicked row to be a DrawerListItem, not a
                // DrawerSectionItem header.
                final DrawerListItem menuItem = (DrawerListItem) mDrawerAdapter.getItem(position);
                
                mDrawerLayout.closeDrawer(mDrawerList);
                // The content switch runs on the main thread 270 ms after the drawer has been told
                // to close.
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						String tag = menuItem.id;
						Bundle b = new Bundle();
						b.putString("tag", tag);
						// The fragment tag is derived from the item id, so choosing the same item
						// again finds the existing fragment.
						switchContent(NewsListFragment.class, menuItem.title, "NewsList_" + tag, b);
					}
				}, 270);
            }
        });
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// Restores what onSaveInstanceState wrote: the fragment reference from the fragment
		// manager, its tag and the highlighted drawer row.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
			mTag = savedInstanceState.getString("mTag");
			mDrawerAdapter.selectedPosition = savedInstanceState.getInt("mSelectedPos");
		}

		// With nothing restored, the screen starts on "latest", which is drawer row 0.
		if (mContent == null) {
			Bundle b = new Bundle();
			b.putString("tag", "latest");
			mDrawerList.setItemChecked(0, true);
			mDrawerAdapter.selectedPosition = 0;
			switchContent(NewsListFragment.class, getResources().getString(R.string.latest), "NewsList_latest", b);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		// Typing alone does nothing; only a submitted query triggers a search.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				doSearch(query);
				MenuItemCompat.collapseActionView(searchMenuItem);
				
				return true;
			}
		});
		
		// When the field loses focus, the view collapses and the query is emptied, so the next
		// open starts blank.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean queryTextFocused) {
	            if(!queryTextFocused) {
	            	MenuItemCompat.collapseActionView(searchMenuItem);
	            	searchView.setQuery("", false);
	            }
	        }
	    });
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Let the drawer toggle handle the item first
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		else {
			mDrawerLayout.closeDrawers();
			switch(item.getItemId()) {
			case R.id.menu_settings:
				Utils.startFragmentActivity(this, item.getTitle(), SettingsFragment.class.getName());
				break;
			case R.id.menu_feedback:
				SolrenoAndroid.showFeedbackDialog(MainActivity.this);
				break;
			case R.id.menu_about:
				SolrenoAndroid.showAboutDialog(MainActivity.this);
				break;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads back.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		outState.putString("mTag", mTag);
		outState.putString("mTitle", mActionBar.getTitle().toString());
		outState.putInt("mSelectedPos", mDrawerAdapter.selectedPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Clear any notification
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under GcmBroadcastReceiver.NOTIFICATION_ID every time
		// this screen comes to the foreground.
		mgr.cancel(GcmBroadcastReceiver.NOTIFICATION_ID);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;

		// Reset new post count
		SolrenoAndroid.sharedPrefs.edit().putInt("new_post", 0).commit();
	}

	@Override
	protected void onStop() {
		// Writes the in-memory favorites list back to preferences each time the screen stops.
		Utils.saveStringArrayPref(getApplicationContext(), "favorites", SolrenoAndroid.favsList);
		super.onStop();
		active = false;
		// finish() leads to onStop. The process is killed only after a confirmed exit, and after
		// the favorites above are saved.
		if (mExit) System.exit(0);
	}

	@Override
	public void onBackPressed() {
		//Override the back button when the Drawer is opened
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) mDrawerLayout.closeDrawer(mDrawerList);
		else {
			//Show exit prompt
			SolrenoAndroid.showExitConfirmDialog(this, new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					// clearCache was just set from the dialog's checkbox, before this callback
					// ran.
					if (SolrenoAndroid.clearCache) SolrenoAndroid.clearAllCache();
					//Make sure the dialog fully closed before exit
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mExit = true;
							finish();
						}
					}, 120);
				}
			});
		}
	}

	@Override
	public void setToolbarTitle(String title) {
		mActionBar.setTitle(title);
	}

	//Implement NewsListFragment Callbacks
	@Override
	public void onItemSelected(String id, NewsListItem item) {
		// Passes the id and the list item to the detail screen as the extras "news_id" and
		// "news_item".
		Intent viewIntent = new Intent(this, NewsViewActivity.class);
		viewIntent.putExtra("news_id", id);
		viewIntent.putExtra("news_item", item);			
		startActivity(viewIntent);
	}

	public static boolean isActive() {
		return active;
	}

	@Override
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerList);
	} 
	
	/**
	 * The title comes from the search_for format filled with the query. The drawer highlight is
	 * set to -1 because no drawer row matches a search.
	 */
	private void doSearch (String query) {
		//Show search results for the submitted query
		Bundle b = new Bundle();
		b.putString("tag", "search");
		b.putString("query", query);
		switchContent(NewsListFragment.class, String.format(getString(R.string.search_for), query), "NewsList_search", b);
		mDrawerList.clearChoices();
		mDrawerAdapter.selectedPosition = -1;
		mDrawerAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Search results always get a new fragment, because their tag is never looked up; any other
	 * tag reuses the fragment registered under it. If that fragment is already mContent, nothing
	 * happens, e.g. choosing "latest" while NewsList_latest is shown. Otherwise the current
	 * fragment is detached, and the found one is attached or a new one is created and placed in
	 * content_frame.
	 */
	void switchContent(Class<?> cls, String title, String tag, Bundle args) {
		Fragment mFragment = null;
		if (!tag.equals("NewsList_search")) mFragment = getSupportFragmentManager().findFragmentByTag(tag);

		if (mFragment == null || mContent != mFragment) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The incoming fragment fades in; the outgoing one has no animation.
			ft.setCustomAnimations(android.R.anim.fade_in, 0);

			if (mContent != null) ft.detach(mContent);

			if (mFragment == null){
				// The title is added to the caller's args bundle, and only when a new fragment is
				// created.
				args.putString("title", title);
				mFragment = Fragment.instantiate(this, cls.getName(), args);
				ft.replace(R.id.content_frame, mFragment, tag);
			} else ft.attach(mFragment);

			ft.commit();
			// Records the new content and tag only when a transaction was committed.
			setContent(mFragment, tag);
		}
	}

	public void setContent(Fragment content, String tag) {
		mContent = content;
		mTag = tag;
	}
}
