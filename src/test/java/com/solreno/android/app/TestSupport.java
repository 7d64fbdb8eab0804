/*
 * Helpers the Robolectric tests share: server starts the stub API, advance runs the main looper
 * for a span of its clock, and waitFor alternates that with real sleeps so work done on other
 * threads gets posted and handled. loadList and startMain build on these to wait out the news
 * list's first load, and grid and row read MainActivity's grid and its adapter items.
 */
package com.solreno.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;

import com.solreno.android.app.view.NewsListItem;

import newsapi.NewsApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the stub API server, the main looper, the news grid. */
public final class TestSupport {
    private TestSupport() {
    }

    public static NewsApiServer server() throws Exception {
        // Called before building anything that loads; it returns the server so a test can stop it
        // or read the registrations it received.
        return NewsApiServer.ensureStarted();
    }

    /**
     * Runs the main looper, where AQuery answers, and its clock until the condition holds; ten
     * seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock, so a condition that never holds
        // fails after ten real seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock by 10 ms to run posted callbacks, then sleeps 10
            // ms of real time so background network threads can make progress.
            advance(10);
            Thread.sleep(10);
        }
    }

    public static void advance(long millis) {
        // idleFor runs every task due within the span and moves the looper's clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Advances past the list's two-second wait and waits for its network load to end. */
    public static void loadList() throws InterruptedException {
        // The count is taken first so that a toast shown earlier can't end the wait; the load's
        // end is marked by a new toast.
        int toasts = ShadowToast.shownToastCount();
        advance(2000);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** MainActivity with its Latest list loaded from the stub server. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        loadList();
        return controller;
    }

    /** Draws the frames that Robolectric leaves undrawn, so that the drawer slides. */
    public static void slideDrawer(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Thirty frames of 16 ms each give the drawer's scroll animation time to finish, and
        // computeScroll applies each step.
        for (int frame = 0; frame < 30; frame++) {
            advance(16);
            drawer.computeScroll();
        }
    }

    public static GridView grid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.grid);
    }

    public static NewsListItem row(MainActivity activity, int position) {
        return (NewsListItem) grid(activity).getAdapter().getItem(position);
    }
}
