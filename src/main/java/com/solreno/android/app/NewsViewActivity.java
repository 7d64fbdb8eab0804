/*
 * Opens one news article from a web link, a `news_id` extra or a widget click, and shows it in a
 * two-page ViewPager of NewsViewFragment instances. onCreate first resolves `newsId` from the
 * intent, and falls back to MainActivity through goHome when no id can be found. It then sets up
 * the pager. It also links the action bar's drop-down list to the pager, so that choosing an entry
 * turns the page and turning the page selects the entry. The same `newsId` also builds the browser
 * link in the options menu.
 */
package com.solreno.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.solreno.android.app.fragment.NewsViewFragment;
import com.solreno.android.app.view.NewsListItem;

import java.util.List;

public class NewsViewActivity extends BaseActvity {
	/**
	 * Holds either a relative page path or a `?p=<id>` query. It is appended to
	 * SolrenoAndroid.WEB_URL for the browser and handed to both fragments.
	 */
	private String newsId = null;
    private NewsListItem newsItem = null;
    private ViewPager mPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_newsview);

		final ActionBar mActionBar = getSupportActionBar();

        mActionBar.setDisplayShowTitleEnabled(false);
		
		// get news_id here and replace it
		Intent intent = getIntent();
		// Only web links carry ACTION_VIEW. Other launches skip this block and must supply the id
		// as an extra.
		if ((intent.getAction() != null) && intent.getAction().equals(android.content.Intent.ACTION_VIEW)) {
			// get the path segments
			List<String> segs = intent.getData().getPathSegments();
			Log.i("intent data", intent.getDataString());
			
			// check if last path is a file
			if ((segs.size() > 0) && segs.get(segs.size()-1).contains(".html")) {
			    String url = "";
			    for (int i = 0; i < segs.size(); i++) {
			        url += segs.get(i)+(i == segs.size()-1 ? "" : "/");
			    }
                newsId = url;
			} else if (intent.getData().getQueryParameter("p") != null && !"".equals(intent.getData().getQueryParameter("p"))) {
				newsId = "?p="+intent.getData().getQueryParameter("p");
			} else {
				goHome();
				// Returning here keeps the pager from being built after goHome has left this
				// screen.
				return;
			}
		}
		
		if (newsId == null) {
			if (intent.getExtras() != null) {
				// This can still yield null if the extras exist without a `news_id` key.
				newsId = intent.getExtras().getString("news_id");
			} else {
				goHome();
				return;
			}
		}

        // This is null when the caller passed no list item; getItem then uses the id-only fragment
        // factory.
        newsItem = (NewsListItem) intent.getSerializableExtra("news_item");

        FragmentManager fm = getSupportFragmentManager();
        MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(fm);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(fragmentPagerAdapter);
		
		 // The list entries come from the `newsview_tabs` array, and their positions must match
		 // the pager's two pages.
		 mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		 ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(mActionBar.getThemedContext(), R.array.newsview_tabs,R.layout.spinner_item);
				 mAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
				 mActionBar.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
		 
				 @Override
				 public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					 mPager.setCurrentItem(itemPosition);
					 return true;
					 } 
				 });
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                 // Keeps the drop-down in step when the user swipes rather than picking from the
                 // list.
                 mActionBar.setSelectedNavigationItem(position);              
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.newsitem_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_open_browser :
			// open the news page in a browser
			if (newsId != null) {
				// For example, a `newsId` of `?p=42` opens WEB_URL followed by `?p=42`.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SolrenoAndroid.WEB_URL+newsId));
				startActivity(browserIntent);
			}
	        // After the break, the item still goes to the superclass handler.
	        break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Clears the `new_post` counter each time this screen becomes visible.
		SolrenoAndroid.sharedPrefs.edit().putInt("new_post", 0).commit();
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 2;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 gets the full list item when one was passed, otherwise the id with the flag
            // false. Page 1 always gets the flag true.
            if (position == 0) {
                return (newsItem != null ? NewsViewFragment.newInstance(newsId, newsItem) : NewsViewFragment.newInstance(newsId, false));
            } else {
                return NewsViewFragment.newInstance(newsId, true);
            }
        }
	}
	
	private void goHome() {
		Intent upIntent = new Intent(this, MainActivity.class);
		// When this activity was opened from another app's task, a fresh task with MainActivity is
		// built and this one finished. Otherwise it navigates up within the current task.
		if (supportShouldUpRecreateTask(upIntent)) {
			TaskStackBuilder.create(this)
			.addNextIntent(upIntent)
			.startActivities();
			finish();
		} else {
			supportNavigateUpTo(upIntent);
		}
	}
}
