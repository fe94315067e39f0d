/*
 * Stand-in for the companion host app's registration provider: an SQLite store of the host
 * applications, their accessories and the extensions registered with them, with the tables and
 * columns that the host app writes and reads, and raw_query running the SQL given as the
 * selection.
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
 * The companion's registration store; each path is a table, raw_query runs SQL.
 */
public class RegistrationProvider extends ContentProvider {

    /** The provider's authority. */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";

    private static final String[] TABLES = {
            "host_application (_id integer primary key autoincrement, packageName, version,"
                    + " notificationApiVersion, widgetApiVersion, controlApiVersion,"
                    + " sensorApiVersion, widgetRefreshrate)",
            "device (_id integer primary key autoincrement, hostAppId, model, type, subType,"
                    + " marketingName, vendor, firmwareVersion, vibrator, accessory_connected)",
            "display (_id integer primary key autoincrement, deviceId, width, height, colors,"
                    + " refreshRate, latency, tapTouch, motionTouch)",
            "sensor (_id integer primary key autoincrement, deviceId, sensorId, sensorTypeId,"
                    + " resolution, minimumDelay, maximumRange, sensorInterrupt, name)",
            "sensor_type (_id integer primary key autoincrement, type, delicate_data)",
            "keypad (_id integer primary key autoincrement, type)",
            "input (_id integer primary key autoincrement, deviceId, keyPadId, enabled)",
            "tap (_id integer primary key autoincrement, deviceId, action)",
            "bluetooth (_id integer primary key autoincrement, deviceId, address, devicetype)",
            "devicecap (_id integer primary key autoincrement, deviceId, capability)",
            "extension (_id integer primary key autoincrement, packageName, extension_key,"
                    + " configurationActivity, name)",
            "registration (_id integer primary key autoincrement, extensionId,"
                    + " hostAppPackageName)"};

    private SQLiteOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), "registration.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("create table " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String selection(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = "raw_query".equals(table(uri)) ? db.rawQuery(selection, selectionArgs)
                : db.query(table(uri), projection, selection(uri, selection), selectionArgs, null,
                        null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = mDatabase.getWritableDatabase().update(table(uri), values,
                selection(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = mDatabase.getWritableDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
