package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Accessor class for the lifelog database.
 * It extends SQLiteOpenHelper to assist in creating, opening and upgrading a database.
 */
public class LifeLogDBHelper extends SQLiteOpenHelper {

    /**
     * Table version.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Database name.
     */
    public static final String DATABASE_NAME = "lifelog.db";

    /**
     * Creates, opens a database and upgrades the database if necessary.
     *
     * @param context The Context to use to open the database.
     */
    public LifeLogDBHelper(final Context context) {
        // Passing a null cursor factory uses the default cursor; bumping DATABASE_VERSION makes
        // onUpgrade run on existing installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        LifeLogTable.onCreate(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int
            newVersion) {
        // Delegates to the table, whose upgrade drops and recreates it, so any version change
        // discards all stored lifelog rows.
        LifeLogTable.onUpgrade(db, oldVersion, newVersion);
    }
}
