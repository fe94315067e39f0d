/*
 * Stand-in for the lifelog companion app's provider of the band's data: it keeps the rows that
 * it is given in SQLite.
 */
package com.velnenor.lifelog.logger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The lifelog companion's store of the band's activity data.
 */
public class SmartwearProvider extends ContentProvider {

    private SQLiteOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), "smartwear.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table data (_id integer primary key autoincrement,"
                        + " identity, timestamp, activity_type, activity_data)");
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
        return mDatabase.getReadableDatabase().query("data", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.getWritableDatabase().insert("data", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
