/*
 * Stand-in for the companion host app's notification provider: its source events (the events
 * of the apps that notify, with their read state), kept in SQLite.
 */
package com.sonyericsson.extras.liveware;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The companion's notification store: the source_event path holds the events.
 */
public class NotificationProvider extends ContentProvider {

    /** The provider's authority. */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    private SQLiteOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), "notification.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table event (_id integer primary key autoincrement,"
                        + " sourceId, readStatus, packageName)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDatabase.getReadableDatabase().query("event", projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.getWritableDatabase().insert("event", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = mDatabase.getWritableDatabase().update("event", values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = mDatabase.getWritableDatabase().delete("event", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
