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
            "host_application (_id integer primary key autoincrement, packageName text,"
                    + " version integer, notificationApiVersion integer, widgetApiVersion integer,"
                    + " controlApiVersion integer, sensorApiVersion integer,"
                    + " widgetRefreshrate integer)",
            "device (_id integer primary key autoincrement, hostAppId integer, model text,"
                    + " type text, subType text, marketingName text, vendor text,"
                    + " firmwareVersion text, vibrator integer, accessory_connected integer)",
            "display (_id integer primary key autoincrement, deviceId integer, width integer,"
                    + " height integer, colors integer, refreshRate integer, latency integer,"
                    + " tapTouch integer, motionTouch integer)",
            "sensor (_id integer primary key autoincrement, deviceId integer, sensorId integer,"
                    + " sensorTypeId integer, resolution real, minimumDelay integer,"
                    + " maximumRange real, sensorInterrupt integer, name text)",
            "sensor_type (_id integer primary key autoincrement, type text,"
                    + " delicate_data integer)",
            "keypad (_id integer primary key autoincrement, type text)",
            "input (_id integer primary key autoincrement, deviceId integer, keyPadId integer,"
                    + " enabled integer)",
            "tap (_id integer primary key autoincrement, deviceId integer, action integer)",
            "bluetooth (_id integer primary key autoincrement, deviceId integer, address text,"
                    + " devicetype integer)",
            "devicecap (_id integer primary key autoincrement, deviceId integer,"
                    + " capability integer)",
            "extension (_id integer primary key autoincrement, packageName text,"
                    + " extension_key text, configurationActivity text, name text)",
            "registration (_id integer primary key autoincrement, extensionId integer,"
                    + " hostAppPackageName text)"};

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
        return uri.getPathSegments().size() > 1 ? "_id = ?" : selection;
    }

    private static String[] arguments(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1 ? new String[] {uri.getLastPathSegment()}
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = "raw_query".equals(table(uri)) ? db.rawQuery(selection, selectionArgs)
                : db.query(table(uri), projection, selection(uri, selection),
                        arguments(uri, selectionArgs), null, null, sortOrder);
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
                selection(uri, selection), arguments(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = mDatabase.getWritableDatabase().delete(table(uri), selection(uri, selection),
                arguments(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
