/*
 * Tests the home-screen widget: an update broadcast to NewsListWidgetProvider starts
 * NewsListFetchService, which fetches the latest list, caches it and broadcasts DATA_FETCHED, and
 * NewsListWidgetService's factory then builds one row per cached item whose fill-in intent opens
 * NewsViewActivity for its id. Robolectric neither runs started services nor hosts widgets, so
 * runFetch builds and starts the service by hand and the first test applies a row and sends its
 * intents as a host would. The second test checks that a failed fetch leaves the cache and its
 * update time as they were.
 */
package com.solreno.android.app;

import static com.solreno.android.app.TestSupport.advance;
import static com.solreno.android.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.solreno.android.app.appwidget.NewsListFetchService;
import com.solreno.android.app.appwidget.NewsListWidgetProvider;
import com.solreno.android.app.appwidget.NewsListWidgetService;
import com.solreno.android.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow manager creates widgets and returns their inflated views so the tests can click
     * the widget's buttons.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Runs the fetch service that the widget started, until it has broadcast DATA_FETCHED. */
    private void runFetch() throws InterruptedException {
        // Takes the service the widget asked for from the app's started-services list and checks
        // it is the fetch service before running it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewsListFetchService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service as the system would after the
        // start request.
        Robolectric.buildService(NewsListFetchService.class, started).create().startCommand(0, 1);
        // The "Data Fetched" toast is taken as the sign that the service broadcast DATA_FETCHED,
        // whether the fetch succeeded or failed.
        waitFor(() -> "Data Fetched".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateFetchesCachesAndListsTheLatestRowsEachOpeningItsArticle() throws Exception {
        TestSupport.server();
        int widgetId = widgets.createWidget(NewsListWidgetProvider.class, R.layout.widget_main);
        // Cleared so that runFetch reads the service started by this test's broadcast, not any
        // started while the widget was created.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, NewsListWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // advance(0) lets the update broadcast reach the provider.
        advance(0);
        runFetch();
        assertTrue(Utils.loadStringFromCache(app, "latest").contains("City council opens a new public library"));
        assertTrue(SolrenoAndroid.sharedPrefs.getLong("lastUpdate_latest", 0) > 0);

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(NewsListWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        // onDataSetChanged loads the rows from the cache the fetch just wrote, 10 of them.
        rows.onDataSetChanged();
        assertEquals(10, rows.getCount());
        // Applied as the widget host applies a list row.
        RemoteViews rowViews = rows.getViewAt(0);
        // Without the collection-child flag the row's click response would not be stored as a
        // fill-in intent.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(app, null);
        assertEquals("City council opens a new public library",
                ((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());
        // The host merges the row's fill-in intent into the template that DATA_FETCHED set.
        View item = row.findViewById(R.id.widget_item);
        Intent fillIn = ((RemoteViews.RemoteResponse) item.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(item).first;
        // FLAG_NO_CREATE returns only a pending intent already made with the widget id as request
        // code, so this finds the template DATA_FETCHED set; the fill-in then adds the row's news
        // id.
        PendingIntent.getActivity(app, widgetId, new Intent(app, NewsViewActivity.class), PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, fillIn);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1025", opened.getStringExtra("news_id"));

        // The widget's home button opens MainActivity.
        widgets.getViewFor(widgetId).findViewById(R.id.action_home).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshFetchesAgainAndAFailedFetchKeepsTheOldCache() throws Exception {
        int widgetId = widgets.createWidget(NewsListWidgetProvider.class, R.layout.widget_main);
        shadowOf(app).clearStartedServices();
        // With the server stopped and the cache seeded with an empty list, the refresh fetch must
        // fail and leave both in place.
        TestSupport.server().stop();
        Utils.saveStringToCache(app, "[]", "latest");
        widgets.getViewFor(widgetId).findViewById(R.id.action_refresh).performClick();
        advance(0);
        runFetch();
        assertEquals("[]", Utils.loadStringFromCache(app, "latest"));
        // The update time stays at its default of 0 because a failed fetch never records one.
        assertEquals(0, SolrenoAndroid.sharedPrefs.getLong("lastUpdate_latest", 0));
    }
}
