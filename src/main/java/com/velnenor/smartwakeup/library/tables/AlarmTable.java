/*
 * Defines the alarm table's SQL schema and column names, with static helpers to create it, drop it
 * on upgrade and seed it with rows. Each alarm row points at a device row through device_id.
 * Because upgradeTable only drops the table, callers must run createTable after it.
 */
package com.velnenor.smartwakeup.library.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Alarm database table.
 */
public class AlarmTable implements BaseColumns {
    public static final String TABLE_NAME = "alarm";

    public static final String ALARM_INDEX = "alarm_index";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String SMART_INTERVAL = "smart_interval";
    public static final String REPEAT = "repeat";
    public static final String ENABLED = "enabled";
    public static final String DEVICE_ID = "device_id";

    private static final String DROP_TABLE_IF_EXISTS_SQL = "drop table if exists " + TABLE_NAME;
    /**
     * Inserts fail when repeat falls outside 0 to 127, when smart_interval is negative, or when a
     * device already has a row with that alarm_index.
     */
    private static final String CREATE_TABLE_SQL =
            "create table " + TABLE_NAME + " ( "
                    + _ID + " integer primary key autoincrement, "
                    + ALARM_INDEX + " integer, "
                    + HOUR + " integer, "
                    + MINUTE + " integer, "
                    + SMART_INTERVAL + " integer, "
                    + REPEAT + " integer, "
                    + ENABLED + " integer, "
                    + DEVICE_ID + " integer, "
                    + "check (" + REPEAT + " >= 0 and " +REPEAT + " < 128), "
                    + "check (" + SMART_INTERVAL + " >= 0), "
                    + "foreign key (" + DEVICE_ID + ") references " + DeviceTable.TABLE_NAME + "("
                    + DeviceTable._ID +"), "
                    + "unique ( " + ALARM_INDEX + "," + DEVICE_ID + ")"
                    + ");";

    /**
     * Lists the columns in their create-statement order, for use as a query projection.
     */
    public static final String[] COLUMNS = {
            _ID,
            ALARM_INDEX,
            HOUR,
            MINUTE,
            SMART_INTERVAL,
            REPEAT,
            ENABLED,
            DEVICE_ID
    };

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops whenever the target version is above 1, whatever oldVersion is, so stored alarms
        // are lost on each such upgrade.
        if (newVersion > 1) {
            db.execSQL(DROP_TABLE_IF_EXISTS_SQL);
        }
    }

    public static void insertDefaultValues(SQLiteDatabase db, ContentValues[] values) {
        if (values != null && values.length > 0) {
            for (ContentValues value : values) {
                // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a
                // constraint, and the result is unchecked, so such rows are skipped.
                db.insert(TABLE_NAME, null, value);
            }
        }
    }

    private AlarmTable() {
    }
}
