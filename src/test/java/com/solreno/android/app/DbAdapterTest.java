/*
 * Tests DbAdapter on a fresh writable database per test: a listing round-trips through insert and
 * get, and favorites toggle. A repeated cid is refused and keeps the first row with its star. An
 * unknown cid is neither found nor favorited. Each test opens the adapter before and closes it
 * after.
 */
package com.solreno.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solreno.android.app.db.Article;
import com.solreno.android.app.db.DbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    private DbAdapter db;

    @Before
    public void open() {
        db = new DbAdapter(RuntimeEnvironment.getApplication()).openToWrite();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void listingRoundTripsAndFavoritesToggle() {
        // insertBlogListing returns the row id, here equal to the numeric cid 1025.
        assertEquals(1025, db.insertBlogListing("1025", "City council", "news", "2026-12-14 21:00", "http://x/1.html"));
        Article article = db.getBlogListing("1025");
        assertEquals("1025", article.getCid());
        assertEquals("City council", article.getTitle());
        assertEquals("news", article.getCategories());
        assertEquals("2026-12-14 21:00", article.getTime());
        assertEquals("http://x/1.html", article.getUrl());
        assertFalse(article.isStarred());

        // addToFavorite takes an Article here and a cid string elsewhere; both return whether a
        // row changed.
        assertTrue(db.addToFavorite(article));
        assertTrue(db.getBlogListing("1025").isStarred());
        assertTrue(db.removeFromFavorite(article));
        assertFalse(db.getBlogListing("1025").isStarred());
    }

    @Test
    public void insertingAStoredCidAgainKeepsItAndItsStar() {
        db.insertBlogListing("7", "First", "news", "t", "u");
        db.addToFavorite("7");
        // A second insert for cid 7 returns -1 and changes nothing: the first title and the star
        // remain.
        assertEquals(-1, db.insertBlogListing("7", "Second", "news", "t", "u"));
        assertEquals("First", db.getBlogListing("7").getTitle());
        assertTrue(db.getBlogListing("7").isStarred());
    }

    @Test
    public void unknownCidIsNeitherFoundNorFavorited() {
        // An unknown cid gives null from get and false from both favorite calls.
        assertNull(db.getBlogListing("404"));
        assertFalse(db.addToFavorite("404"));
        assertFalse(db.removeFromFavorite("404"));
    }
}
