/*
 * Tests NewsViewActivity, the two-page article screen, with the stub server started by open. Page
 * 0 holds the title and a WebView given the article HTML through loadDataWithBaseURL, page 1 a
 * WebView loading the article's mobile web page; the helpers find each page's view by the
 * "android:switcher" tag that FragmentPagerAdapter gives its fragments, then wait on the WebView's
 * shadow. Tests cover the intent from a grid row, a bare news id, keeping the pager and action-bar
 * navigation in step, and site links given as view intents, with openInBrowser reading the URL the
 * browser menu item opens.
 */
package com.solreno.android.app;

import static com.solreno.android.app.TestSupport.advance;
import static com.solreno.android.app.TestSupport.grid;
import static com.solreno.android.app.TestSupport.startMain;
import static com.solreno.android.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsViewActivityTest {

    private static NewsViewActivity open(Intent intent) throws Exception {
        TestSupport.server();
        // Targets NewsViewActivity explicitly, since the view intents built in the tests carry
        // only a URI.
        intent.setClassName("com.solreno.android.app", NewsViewActivity.class.getName());
        return Robolectric.buildActivity(NewsViewActivity.class, intent).setup().get();
    }

    private static View page(NewsViewActivity activity, int position) {
        // The tag is made of the pager's view id and the page position, so page 0 and page 1
        // resolve to distinct fragments.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static String title(NewsViewActivity activity) {
        return ((TextView) page(activity, 0).findViewById(R.id.newsview_title)).getText().toString();
    }

    /** Waits for the article and returns the HTML that its WebView shows. */
    private static String article(NewsViewActivity activity) throws InterruptedException {
        ShadowWebView web = shadowOf((WebView) page(activity, 0).findViewById(R.id.newsview_content));
        // Polls until loadDataWithBaseURL has been called, which happens only after the article
        // has come back from the server.
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }

    private static String openInBrowser(NewsViewActivity activity) {
        activity.invalidateOptionsMenu();
        advance(0);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_open_browser));
        // Null here means the menu item started nothing, which the home-link case relies on.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void rowTapShowsTheRowAtOnceThenTheArticleAtTheSavedFontSize() throws Exception {
        MainActivity main = startMain().get();
        shadowOf(grid(main)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping row 0 of the Latest list passes the newest id, 1025.
        assertEquals("1025", intent.getStringExtra("news_id"));
        // Set before opening so the test can see the activity read the font size and reset the
        // new-post counter to 0.
        SolrenoAndroid.sharedPrefs.edit().putInt("prefFontSize", 22).putInt("new_post", 3).commit();

        NewsViewActivity activity = open(intent);
        assertEquals(0, SolrenoAndroid.sharedPrefs.getInt("new_post", -1));
        assertEquals("City council opens a new public library", title(activity));
        assertTrue(article(activity).contains("<p>City council opens a new public library. This is the report"));
        WebView web = (WebView) page(activity, 0).findViewById(R.id.newsview_content);
        assertEquals(22, web.getSettings().getDefaultFontSize());
    }

    @Test
    public void newsIdAloneShowsTheArticleAndItsWebPage() throws Exception {
        NewsViewActivity activity = open(new Intent().putExtra("news_id", "1020"));
        article(activity);
        assertEquals("Border talks resume after a month of pause", title(activity));
        WebView web = (WebView) page(activity, 1).findViewById(R.id.newsview_content);
        // Page 1 loads the article from the mobile site, while the browser menu opens the same id
        // on the www site.
        assertEquals("http://m.newsportal.example/1020", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://www.newsportal.example/1020", openInBrowser(activity));
    }

    @Test
    public void pagesAndListNavigationKeepInStep() throws Exception {
        NewsViewActivity activity = open(new Intent().putExtra("news_id", "1020"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Checks both directions: moving the pager selects the matching navigation item, and
        // selecting an item moves the pager.
        pager.setCurrentItem(1);
        advance(0);
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        advance(0);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void siteLinksGiveTheNewsIdOrGoHome() throws Exception {
        // A dated article path with no id in it; the title shows the activity still resolved it to
        // article 1025's text, and the browser gets the link back unchanged.
        String path = "2026/12/city-council-opens-a-new-public-library.html";
        NewsViewActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsportal.example/" + path)));
        article(activity);
        assertEquals("City council opens a new public library", title(activity));
        assertEquals("http://www.newsportal.example/" + path, openInBrowser(activity));

        // A mobile link that names the id in its p query parameter; the browser gets the same
        // query on the www host.
        activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.newsportal.example/?p=1020")));
        article(activity);
        assertEquals("Border talks resume after a month of pause", title(activity));
        assertEquals("http://www.newsportal.example/?p=1020", openInBrowser(activity));

        activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://newsportal.example/about")));
        // Robolectric does not carry out navigate-up; what shows is that no article id was taken.
        assertNull(openInBrowser(activity));
    }
}
