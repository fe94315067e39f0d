package com.velnenor.smartwakeup.library.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.smartwakeup.library.tables.AlarmTable;
import com.velnenor.smartwakeup.library.tables.DeviceTable;

/**
 * Abstract helper class for the database. Use the method getDefaultDevices() and getDefaultAlarms()
 * to provide default values to the tables.
 */
public abstract class SmartWakeUpDBHelper extends SQLiteOpenHelper {

    /** The Database version */
    public static final int DATABASE_VERSION = 1;

    /** The Database Name */
    private static final String DATABASE_NAME = "smartwakeup.db";

    /**
     * Constructor for SmartWakeUpDBHelper.
     * @param context the context to use
     */
    public SmartWakeUpDBHelper(Context context) {
        // Every subclass opens the same database file. Raising DATABASE_VERSION sends existing
        // databases through onUpgrade with the old and new numbers.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables exist before any default rows are inserted. The defaults come from the
        // subclass through the abstract getters.
        DeviceTable.createTable(db);
        AlarmTable.createTable(db);
        DeviceTable.insertDefaultValues(db, getDefaultDevices());
        AlarmTable.insertDefaultValues(db, getDefaultAlarms());
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table performs its own migration from oldVersion to newVersion.
        DeviceTable.upgradeTable(db, oldVersion, newVersion);
        AlarmTable.upgradeTable(db, oldVersion, newVersion);
    }

    /**
     * Get an array of default values to insert into the device table.
     * @return ContentValues array
     */
    public abstract ContentValues[] getDefaultDevices();

    /**
     * Get an array of default values to insert into the alarm table.
     * @return ContentValues array
     */
    public abstract ContentValues[] getDefaultAlarms();

}
