/*
 * Wraps one SQLite table of queued notifications, one row per notification id, with that id as the
 * row key. Callers construct an instance, call open() to get a writable database, run queries or
 * writes, then call close(). Query cursors return columns in the order fixed by the Columns index
 * constants, and getNextNotification sorts by time so its first row is the one to arm next.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabase {

    /**
     * Database creation SQL statement
     */
    public static final String CREATE_DATABASE = "CREATE TABLE notifications(_id INTEGER PRIMARY KEY,title TEXT, content TEXT, " +
            "ticker TEXT, time_millis LONG, icon_id INTEGER, user_data INTEGER );";

    private static final String NOTIFICATIONS = "notifications";
    private static final String TAG = "NotificationDatabase";

    /**
     * Both are set only by open(); they are null until then, so any database method other than
     * createContentValues needs open() first.
     */
    private SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    private final Context mContext;

    /**
     * The column names also serve as the Intent extra keys that carry a row through the alarm to
     * the service.
     */
    public static final class Columns {

        public static final String _ID = "_id";
        public static final String TITLE = "title";

        public static final String CONTENT = "content";
        public static final String TICKER = "ticker";
        public static final String TIME_MILLIS = "time_millis";
        public static final String ICON_ID = "icon_id";
        public static final String USER_DATA = "user_data";

        // note:  these indices must match the column order used in the queries.
        public static final int _ID_IDX = 0;
        public static final int TITLE_IDX = 1;
        public static final int CONTENT_IDX = 2;
        public static final int TICKER_IDX = 3;
        public static final int TIME_MILLIS_IDX = 4;
        public static final int ICON_ID_IDX = 5;
        public static final int USER_DATA_IDX = 6;
    }

    /**
     * Database constructor.  Use open() to open the database.
     * 
     * @param context The application context.
     */
    public NotificationDatabase(Context context) {
        this.mContext = context;
    }

    /**
     * Closes the database.
     */
    public void close() {
        // Closing the helper also closes the database it handed out in open(); another open() is
        // needed before further use.
        mOpenHelper.close();
    }

    /**
     * Builds the column values for a notification row.
     */
    public ContentValues createContentValues(int notifId, String title, String content, String ticker, long timeMillis, int iconId,
            String userData) {
        ContentValues values = new ContentValues();
        // _id is the INTEGER PRIMARY KEY, so the caller's notification id becomes the SQLite row
        // id instead of an auto-assigned one.
        values.put(Columns._ID, notifId);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeMillis);
        values.put(Columns.ICON_ID, iconId);
        values.put(Columns.USER_DATA, userData);

        return values;
    }

    /**
     * Deletes all notifications in the database.
     */
    public boolean deleteAllNotifications() {
        // A null where clause removes every row; returns false when the table was already empty.
        int doneDelete = mDb.delete(NOTIFICATIONS, null, null);
        return doneDelete > 0;
    }

    /**
     * Deletes a specific notification from the database.
     * 
     * @param rowId The notification id.
     */
    public boolean deleteNotification(long rowId) {

        // _id is the primary key, so at most one row matches; false means no row had that id.
        int doneDelete = mDb.delete(NOTIFICATIONS, Columns._ID + "=" + rowId, null);
        return doneDelete > 0;
    }

    /**
     * Retrieves all notifications in the database.
     */
    public Cursor getAllNotifications() {

        return mDb.query(NOTIFICATIONS, new String[] { Columns._ID, Columns.TITLE, Columns.CONTENT,
                Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID, Columns.USER_DATA }, null,
                null, null, null, Columns._ID);
    }

    /**
     * Retrieves the next pending notification that was scheduled.
     */
    public Cursor getNextNotification() {

        // Ascending time_millis puts the soonest row first: rows due at 5000 and 2000 ms come back
        // with the 2000 row first.
        Cursor mCursor = mDb.query(NOTIFICATIONS, new String[] { Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                Columns.USER_DATA }, null, null, null, null, Columns.TIME_MILLIS);
        if (mCursor != null) {
            // Leaves the cursor on the first row so callers read it directly; on an empty table
            // getCount() is 0, which callers check.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Retrieves a specific notification.
     * 
     * @param rowId The notification id.
     */
    public Cursor getNotification(int rowId) {

        // Used as an existence check before choosing insert or update; an empty cursor means the
        // id is not stored.
        Cursor mCursor = mDb.query(NOTIFICATIONS, new String[] { Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                Columns.USER_DATA }, Columns._ID + "=" + rowId, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Inserts a notification into the database.
     */
    public long insertNotification(int notifId, String title, String contentText, String tickerText, long timeInMilliseconds, int icon,
            String userData) {
        // Returns the new row id, here equal to notifId, or -1 when the insert fails, as for an id
        // already present.
        return mDb.insert(NOTIFICATIONS, null,
                createContentValues(notifId, title, contentText, tickerText, timeInMilliseconds, icon, userData));
    }

    /**
     * Opens the database.
     */
    public NotificationDatabase open() {
        // A fresh helper is built on each open; the first open creates the table, and an older
        // stored version drops and recreates it.
        mOpenHelper = new NotificationDatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }

    /**
     * Updates a specific notification.
     */
    public int updateNotification(int rowId, String title, String contentText, String tickerText, long timeInMilliseconds, int iconId,
            String userData) {

        ContentValues values = createContentValues(rowId, title, contentText, tickerText, timeInMilliseconds, iconId, userData);
        // Rewrites every column, including _id with its own value, so the row keeps its key;
        // returns the number of rows changed, 0 if the id is absent.
        return mDb.update(NOTIFICATIONS, values, Columns._ID + "=" + rowId, null);
    }
}
