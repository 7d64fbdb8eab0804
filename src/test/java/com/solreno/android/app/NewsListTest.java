/*
 * Drives MainActivity's news grid under Robolectric against the stub API server, checking the
 * Latest list's cache-then-network merge, paging through the load-more footer, offline behaviour,
 * drawer navigation, Popular, Favorites, the row context menu, search and AQuery's low-memory
 * bitmap drop. Each test builds the activity, then moves the main looper's clock with advance or
 * polls with waitFor until the asynchronous load lands, so assertions only run once a toast or a
 * row count marks the load's end. Rows are read back as NewsListItem through row, and context-menu
 * actions go straight to NewsListFragment through contextItem.
 */
package com.solreno.android.app;

import static com.solreno.android.app.TestSupport.advance;
import static com.solreno.android.app.TestSupport.grid;
import static com.solreno.android.app.TestSupport.loadList;
import static com.solreno.android.app.TestSupport.row;
import static com.solreno.android.app.TestSupport.startMain;
import static com.solreno.android.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.solreno.android.app.fragment.NewsListFragment;
import com.solreno.android.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    /**
     * Ids 1023 and 1022 sit just below the server's two newest rows, 1025 and 1024, so the merge
     * test can see exactly two fetched rows land above the cached ones.
     */
    private static final String CACHED = "[{\"id\":1023,\"title\":\"Cached A\",\"time\":\"t\",\"image\":\"\",\"url\":\"u\"},"
            + "{\"id\":1022,\"title\":\"Cached B\",\"time\":\"t\",\"image\":\"\",\"url\":\"u\"}]";

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void latestShowsTheCacheThenPutsOnlyNewerRowsOnTop() throws Exception {
        TestSupport.server();
        Utils.saveStringToCache(app, CACHED, "latest");
        // Seeds the cache and a current update time before the activity exists, so the list has
        // rows to show before any network load.
        SolrenoAndroid.sharedPrefs.edit().putLong("lastUpdate_latest", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // advance(0) runs work already queued on the main looper without moving its clock, which
        // is enough for the two cached rows to appear.
        advance(0);
        assertEquals(2, grid(main).getCount());
        assertEquals("Cached A", row(main, 0).title);

        // After the load there are 4 rows, 2 cached plus 2 fetched; the toast counts only the new
        // ones, and the order shows the newer rows go above the cache instead of replacing it.
        loadList();
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(4, grid(main).getCount());
        assertEquals("1025", row(main, 0).id);
        assertEquals("1024", row(main, 1).id);
        assertEquals("Cached A", row(main, 2).title);
    }

    @Test
    public void loadMoreAppendsTheNextPageFromTheRowsShown() throws Exception {
        MainActivity main = startMain().get();
        // The first page holds 10 rows, and the next page starting with 1015 right after them
        // shows the request follows from the rows already shown.
        assertEquals(10, grid(main).getCount());
        main.findViewById(R.id.load_more_text).performClick();
        waitFor(() -> grid(main).getCount() == 20);
        assertEquals("1015", row(main, 10).id);
    }

    @Test
    public void offlineShowsConnectionFailedAndTheCache() throws Exception {
        Utils.saveStringToCache(app, CACHED, "latest");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the second half of the test can put the device back online.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves past the list's two-second wait, where the load that fails offline would run.
        advance(2000);
        assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid(main).getCount());

        TestSupport.server();
        shadowOf(cm).setActiveNetworkInfo(online);
        // Counting toasts before the click lets the test check that loading more after
        // reconnecting shows no toast; 12 rows are the 2 cached ones plus a page of 10.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.load_more_text).performClick();
        waitFor(() -> grid(main).getCount() == 12);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingBeforeTheNetworkLoadLoadsNothing() {
        // Takes the activity through its whole lifecycle before the two-second wait runs out; the
        // test passes as long as advancing past the wait afterwards throws nothing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        advance(2000);
    }

    /** Drawer position 7 is the first category, after Latest, Favorites, Popular and its three ranges, Categories. */
    @Test
    public void drawerEntryOpensItsListAfterTheDrawerCloses() throws Exception {
        MainActivity main = startMain().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) main.findViewById(R.id.left_drawer);
        // Position 2, Popular itself, is disabled; only its range entries below it open a list, as
        // the Popular test's click on position 4 shows.
        assertFalse(drawerList.getAdapter().isEnabled(2));
        drawer.openDrawer(drawerList, false);

        shadowOf(drawerList).performItemClick(7);
        // 260 ms after the click the drawer is still open and the title is still Latest; the title
        // changes only after slideDrawer closes it, so the list switches on the drawer's close.
        advance(260);
        assertEquals("Latest", main.getSupportActionBar().getTitle());
        TestSupport.slideDrawer(main);
        assertFalse(main.isDrawerOpen());
        assertEquals("News", main.getSupportActionBar().getTitle());
        loadList();
        // The category gives 7 rows, fewer than a page of 10.
        assertEquals(7, grid(main).getCount());
        assertEquals("1012", row(main, 4).id);
    }

    @Test
    public void popularShowsTheWholeRangeMostViewedFirstWithoutFooter() throws Exception {
        MainActivity main = startMain().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);
        // The longer advance covers the drawer closing and the list's two-second wait before
        // polling for rows.
        advance(2270);
        waitFor(() -> grid(main).getCount() > 0);
        assertEquals("Popular", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.load_more).getVisibility());
        // 11 rows, more than a page, with the footer gone show the whole range arrives at once;
        // 1015 first instead of 1025 shows the order is by views, not by id.
        assertEquals(11, grid(main).getCount());
        assertEquals("1015", row(main, 0).id);
    }

    @Test
    public void favoritesListsTheSavedIdsAndRemovingOneDropsItsRow() throws Exception {
        // Seeded before the activity starts, so the Favorites list has exactly these two ids to
        // fetch.
        SolrenoAndroid.favsList.add("1020");
        SolrenoAndroid.favsList.add("1010");
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        advance(2270);
        waitFor(() -> grid(main).getCount() == 2);
        View rowView = grid(main).getAdapter().getView(0, null, grid(main));
        // The star on row 0 marks the row as a favorite.
        assertEquals(View.VISIBLE, rowView.findViewById(R.id.newslist_item_star).getVisibility());

        contextItem(main, R.id.menu_favorite, 0);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        // Removing row 0, id 1020, drops it from the grid at once and leaves 1010 in front.
        assertEquals(1, grid(main).getCount());
        assertEquals("1010", row(main, 0).id);

        // The saved favorites are read after pause and stop, where the test expects the list to
        // have been written back to preferences.
        controller.pause().stop();
        assertEquals("[1010]", Utils.getStringListPref(app, "favorites").toString());
    }

    @Test
    public void rowMenuSharesAndAddsToFavorites() throws Exception {
        MainActivity main = startMain().get();
        contextItem(main, R.id.menu_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser, and the share intent itself travels inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(row(main, 0).title + " - " + row(main, 0).url, share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(main, R.id.menu_favorite, 0);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(SolrenoAndroid.favsList.contains("1025"));
        // Adding a favorite on the Latest list leaves its 10 rows in place.
        assertEquals(10, grid(main).getCount());
    }

    @Test
    public void searchShowsPagesOfTenForTheSubmittedQuery() throws Exception {
        MainActivity main = startMain().get();
        // Rebuilding the options menu and running the looper is what makes the search item and its
        // SearchView exist to be found.
        main.invalidateOptionsMenu();
        advance(0);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Passing true submits the query, as pressing search on the keyboard would.
        search.setQuery("news desk", true);
        advance(0);
        assertEquals("Search for news desk", main.getSupportActionBar().getTitle());
        waitFor(() -> grid(main).getCount() == 10);

        main.findViewById(R.id.load_more_text).performClick();
        waitFor(() -> grid(main).getCount() == 20);
        assertEquals("1015", row(main, 10).id);
    }

    @Test
    public void lowMemoryDropsAQueryBitmapCache() {
        // Puts a 4x4 bitmap in AQuery's memory cache by calling memPut from an anonymous
        // subclass's initializer, so onLowMemory on the application has something to drop.
        new BitmapAjaxCallback() {
            {
                memPut("http://127.0.0.1/img/1.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            }
        };
        assertTrue(BitmapAjaxCallback.isMemoryCached("http://127.0.0.1/img/1.png"));
        RuntimeEnvironment.getApplication().onLowMemory();
        assertFalse(BitmapAjaxCallback.isMemoryCached("http://127.0.0.1/img/1.png"));
    }

    /**
     * Calls the fragment's context-menu handler directly with a menu item whose menu info carries
     * the row position, as a long press on that row would.
     */
    private static void contextItem(MainActivity main, int id, final int position) {
        NewsListFragment fragment = (NewsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }
}
