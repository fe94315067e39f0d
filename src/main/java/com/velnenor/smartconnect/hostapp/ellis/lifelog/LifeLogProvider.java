/*
 * Serves one SQLite table through a single content URI, the bare table path. Each query, insert,
 * bulk insert and delete first checks the URI, then works on the table through the database
 * helper. Every call that writes sends a change notification on that URI. Query cursors register
 * for that notification, so open cursors learn of the writes. Updates are refused.
 */
package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

/**
 * The app's own store of the lifelog read from the band, kept while debug logging is on.
 */
public class LifeLogProvider extends ContentProvider {

    public static final String AUTHORITY =
            "com.velnenor.smartconnect.hostapp.ellis.lifelog.provider";

    /**
     * The path is the table name, and it is the only path the matcher accepts.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LifeLogTable.TABLE_LIFELOG);

    private static final String UNSUPPORTED_URI = "Unsupported uri: ";

    private static final int LIFELOG_URI = 0;

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private LifeLogDBHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new LifeLogDBHelper(getContext());
        // Only the bare table path is registered, so any other path, including one with an id
        // appended, fails checkUri.
        mUriMatcher.addURI(AUTHORITY, LifeLogTable.TABLE_LIFELOG, LIFELOG_URI);
        return true;
    }

    private void checkUri(Uri uri) {
        if (mUriMatcher.match(uri) != LIFELOG_URI) {
            // An unmatched URI throws before the database is opened.
            throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(LifeLogTable.TABLE_LIFELOG,
                projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the URI lets this cursor's observers hear the notifyChange calls made by the
        // writing methods.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then appended to the
        // returned URI.
        long id = mDatabaseHelper.getWritableDatabase().insert(LifeLogTable.TABLE_LIFELOG, null,
                values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts the rows in one transaction; each row gives the columns of
     * {@link LifeLogTable#INSERT_TABLE_COLUMNS}, a missing one is stored as null.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkUri(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The statement is compiled once and reused for every row.
        SQLiteStatement insert = db.compileStatement(
                LifeLogTable.createInsertStatement(LifeLogTable.INSERT_TABLE_COLUMNS));
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // Bindings are cleared for each row so that a column missing from this row is
                // stored as null instead of keeping the previous row's value.
                insert.clearBindings();
                for (int i = 0; i < LifeLogTable.INSERT_TABLE_COLUMNS.length; i++) {
                    String value = row.getAsString(LifeLogTable.INSERT_TABLE_COLUMNS[i]);
                    if (value != null) {
                        // Every value is bound as text, with 1-based indexes in the order of
                        // INSERT_TABLE_COLUMNS.
                        insert.bindString(i + 1, value);
                    }
                }
                insert.executeInsert();
            }
            // If any row throws, this line is skipped, so endTransaction rolls back the whole
            // batch and the exception skips the notification.
            db.setTransactionSuccessful();
        } finally {
            insert.close();
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The count is the number of rows given; an empty array commits nothing, still notifies,
        // and returns 0.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection removes every row.
        int rows = mDatabaseHelper.getWritableDatabase().delete(LifeLogTable.TABLE_LIFELOG,
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(UNSUPPORTED_URI + uri);
    }
}
