/*
 * Stores articles in a single SQLite table keyed by cid and toggles their starred flag. A caller
 * builds the adapter with a Context, calls openToRead or openToWrite to get the database through
 * the nested SQLiteHelper, then inserts, reads or updates rows, and finally calls close. Every
 * data method uses the sqLiteDatabase field set by an open call, so calling one before opening
 * throws a NullPointerException. Favorite changes are written as updates to the starred column of
 * an existing row and never insert one.
 */
package com.solreno.android.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {

    private Context context;

    private static final String DATABASE_NAME = "solreno.db";
    private static final String DATABASE_TABLE = "article";
    private static final int DATABASE_VERSION = 1;

    public static final String KEY_CID = "cid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TIME = "time";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_URL = "url";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_IMAGE_DESC = "image_desc";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_STARRED = "starred";

    /**
     * Schema for the article table. Because cid is an integer primary key, SQLite uses it as the
     * row id, so inserting a cid that already exists is a conflict. The starred column is not
     * null, which is why insertBlogListing always sets it.
     */
    private static final String DATABASE_CREATE_LIST_TABLE =
            "create table " + DATABASE_TABLE + " ("
                    + KEY_CID + " integer primary key, "
                    + KEY_TITLE + " text, "
                    + KEY_AUTHOR + " text, "
                    + KEY_CATEGORIES + " text, "
                    + KEY_TIMESTAMP + " long, "
                    + KEY_TIME + " text, "
                    + KEY_THUMBNAIL + " text, "
                    + KEY_URL + " text, "
                    + KEY_IMAGE + " text, "
                    + KEY_IMAGE_DESC + " text, "
                    + KEY_CONTENT + " text, "
                    + KEY_STARRED + " boolean not null);";

    /**
     * Both fields are replaced on each open call and stay null until one is made.
     */
    private SQLiteDatabase sqLiteDatabase;
    private SQLiteHelper sqLiteHelper;

    public DbAdapter(Context ctx) {
        this.context = ctx;
    }

    public DbAdapter openToRead() throws SQLException {
        // A new helper is built on every open call. It runs onCreate when the database has no
        // table yet and onUpgrade when DATABASE_VERSION is raised.
        sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        return this;
    }

    public DbAdapter openToWrite() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes the database it opened, so the adapter must be opened again
        // before further use.
        sqLiteHelper.close();
    }

    /**
     * Adds an article row with only the listing fields set: author, timestamp, thumbnail, image,
     * image_desc and content stay null, and starred starts false. With CONFLICT_IGNORE a row whose
     * cid already exists is kept as it is, including its starred flag.
     */
    public long insertBlogListing(String cid, String title, String categories, String time, String url) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CID, cid);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_CATEGORIES, categories);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_STARRED, false);
        return sqLiteDatabase.insertWithOnConflict(DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns the row for cid as an Article, or null when no row matches.
     */
    public Article getBlogListing(String cid) throws SQLException {
        Article article = null;
        Cursor mCursor = sqLiteDatabase.query(true, DATABASE_TABLE, new String[]{
                        KEY_CID,
                        KEY_TITLE,
                        KEY_AUTHOR,
                        KEY_CATEGORIES,
                        KEY_TIME,
                        KEY_URL,
                        KEY_IMAGE,
                        KEY_IMAGE_DESC,
                        KEY_CONTENT,
                        KEY_STARRED
                }, KEY_CID + "= ?", new String[]{String.valueOf(cid)},
                null, null, null, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            // The getString and getInt indexes follow the projection order above, so adding or
            // reordering a column there means shifting every index. starred is read as an integer,
            // and any value above zero counts as starred.
            article = new Article();
            article.setCid(mCursor.getString(0));
            article.setTitle(mCursor.getString(1));
            article.setAuthor(mCursor.getString(2));
            article.setCategories(mCursor.getString(3));
            article.setTime(mCursor.getString(4));
            article.setUrl(mCursor.getString(5));
            article.setImage(mCursor.getString(6));
            article.setImageDesc(mCursor.getString(7));
            article.setContent(mCursor.getString(8));
            article.setStarred((mCursor.getInt(9) > 0));
        }
        // The cursor is closed whether or not a row was found.
        if (mCursor != null) {
            mCursor.close();
        }
        return article;
    }

    /**
     * Removes article from favorite.
     *
     * @param cid CID.
     * @return true if removal was successful, false otherwise.
     */
    public boolean removeFromFavorite(String cid) {
        ContentValues args = new ContentValues();
        args.put(KEY_STARRED, false);

        int ret = sqLiteDatabase.update(DATABASE_TABLE, args,
                KEY_CID + "=?", new String[]{String.valueOf(cid)});

        // update returns the number of rows changed, so false means no row has this cid.
        return ret > 0;
    }

    public boolean removeFromFavorite(Article article) {
        // The Article's flag changes before the database call and stays changed even if no row
        // matched.
        article.setStarred(false);
        return removeFromFavorite(article.getCid());
    }

    /**
     * Adds article to favorite.
     *
     * @param cid CID.
     * @return true if adding was successful, false otherwise.
     */
    public boolean addToFavorite(String cid) {
        ContentValues args = new ContentValues();
        args.put(KEY_STARRED, true);

        int ret = sqLiteDatabase.update(DATABASE_TABLE, args,
                KEY_CID + "=?", new String[]{String.valueOf(cid)});

        return ret > 0;
    }

    public boolean addToFavorite(Article article) {
        // As with removal, the object is marked before the row is updated.
        article.setStarred(true);
        return addToFavorite(article.getCid());
    }

    public class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDB) {
            sqLiteDB.execSQL(DATABASE_CREATE_LIST_TABLE);
        }

        /**
         * Any version change drops the table and recreates it empty, so stored articles and
         * starred flags are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDB, int oldVersion, int newVersion) {
            // Drop old article table
            sqLiteDB.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            // Create new table
            onCreate(sqLiteDB);
        }
    }
}
