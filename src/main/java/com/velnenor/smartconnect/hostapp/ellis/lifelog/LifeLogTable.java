package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class is responsible for the lifelog database table.
 */
public class LifeLogTable {

    /** Table to store information about the lifelog. */
    public static final String TABLE_LIFELOG = "lifelog";
    public static final String ID = "_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String IDENTITY = "identity";
    public static final String ACTIVITY_TYPE = "activity_type";
    public static final String ACTIVITY_DATA = "activity_data";

    /**
     * Column order here fixes the order in which callers must bind the ? placeholders from
     * createInsertStatement.
     */
    static final String[] INSERT_TABLE_COLUMNS = new String[] {
        TIMESTAMP, IDENTITY, ACTIVITY_TYPE, ACTIVITY_DATA
    };

    /**
     * SQL Statement to create a new table
     */
    private static final String CREATE_TABLE =
            "create table " + TABLE_LIFELOG + "("
            + ID + " integer primary key autoincrement, "
            + TIMESTAMP + " integer, "
            + IDENTITY + " text, "
            + ACTIVITY_TYPE + " integer, "
            + ACTIVITY_DATA + " integer);";

    /**
     * Query to drop a table.
     */
    public static final String DROP_TABLE_IF_EXISTS = "drop table if exists " + TABLE_LIFELOG;

    /**
     * Creates an insert statement to use for the lifelog database.
     * @param attributes the columns to included in the statement.
     * @return string with the statement.
     */
    public static String createInsertStatement(final String... attributes) {
        // At least one attribute is required, since attributes[0] is read without a check. For
        // example, (TIMESTAMP, IDENTITY) builds "insert into lifelog (timestamp,identity)
        // values(?,?)".
        StringBuilder sb = new StringBuilder("insert into ");
        sb.append(TABLE_LIFELOG);
        sb.append(" (").append(attributes[0]);
        StringBuilder values = new StringBuilder(" values(?");
        for (int i = 1; i < attributes.length; i++) {
            sb.append(",").append(attributes[i]);
            values.append(",?");
        }
        values.append(")");
        sb.append(")").append(values.toString());
        return sb.toString();
    }

    /**
     * Helper method to create a order by statement for the query.
     * @param key the column key to which to order by.
     * @param asc boolean to determine if it should be ascending or descending order
     * @return string with the full statement.
     */
    public static String createOrderByStatement(final String key, final boolean asc) {
        // The key is inserted as-is, so it must be a column name and not user input. For example,
        // ("timestamp", false) gives "timestamp desc".
        StringBuilder statement = new StringBuilder(key).append(asc ? " asc" : " desc");
        return statement.toString();
    }

    /**
     * Creates a database table.
     * @param database an instance of SQLiteDatabase.
     */
    public static void onCreate(final SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Upgrades the database table.
     * @param database an instance of SQLiteDatabase.
     * @param oldVersion the old database version.
     * @param newVersion the new database version.
     */
    public static void onUpgrade(
            final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Any version change drops every row and recreates an empty table; no data is migrated.
        database.execSQL(DROP_TABLE_IF_EXISTS);
        onCreate(database);
    }
}
