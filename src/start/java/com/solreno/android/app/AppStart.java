/*
 * Starts the app end to end in Robolectric against the stub news server. It runs the splash
 * screen, takes the activity the splash starts, and builds MainActivity from that intent. It then
 * waits for the Latest grid to fill and prints the splash version text, the title, the row count
 * and each row's title.
 */
package com.solreno.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * The start (see README): the stub API server, then the launcher activity under Robolectric, the
 * app's host here, on through MainActivity's Latest list; prints the rows that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The stub server must be up before any activity sends requests.
        NewsApiServer.ensureStarted();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by one second, so the splash's delayed work runs and
        // starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash: " + ((android.widget.TextView) splash.findViewById(R.id.about_app_version)).getText()
                + ", then " + next.getComponent().getShortClassName());

        // Built from the splash's intent, so MainActivity gets whatever extras the splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // The list shows its cache first, then loads from the API two seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls for up to 15 seconds, idling the looper each round so results posted from
        // background threads reach the grid.
        long end = System.currentTimeMillis() + 15000;
        while (grid.getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(main.getSupportActionBar().getTitle() + ": " + grid.getCount() + " rows");
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid's items are NewsListItem rows.
            System.out.println("  " + ((com.solreno.android.app.view.NewsListItem) grid.getItemAtPosition(i)).title);
        }
    }
}
