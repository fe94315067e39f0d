/*
 * Defines the device table that alarm rows reference by _id, with static helpers to create it,
 * drop it on upgrade and seed it with rows. A drop through upgradeTable must be followed by
 * createTable before the table can be used again.
 */
package com.velnenor.smartwakeup.library.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Device database table.
 */
public class DeviceTable implements BaseColumns {
    public static final String TABLE_NAME = "device";

    public static final String NAME = "name";

    private static final String DROP_TABLE_IF_EXISTS_SQL = "drop table if exists " + TABLE_NAME;
    private static final String CREATE_TABLE_SQL =
            "create table " + TABLE_NAME + " ( "
                    + _ID + " integer primary key autoincrement, "
                    + NAME + " text not null "
                    + " );";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any target version above 1 drops the table and every stored device name with it.
        if (newVersion > 1) {
            db.execSQL(DROP_TABLE_IF_EXISTS_SQL);
        }
    }

    public static void insertDefaultValues(SQLiteDatabase db, ContentValues[] values) {
        if (values != null && values.length > 0) {
            for (ContentValues value : values) {
                // A null or empty array inserts nothing, and a value without a name fails the
                // not-null rule and is skipped, because the return of insert is ignored.
                db.insert(TABLE_NAME, null, value);
            }
        }
    }

    private DeviceTable() {
    }
}
