/*
 * Exposes two SQLite tables, "alarm" and "device", as content URIs built from the authority the
 * subclass supplies, addressing either a whole table or one row by numeric id. onCreate must run
 * first: it gets the database helper from the subclass, registers the four URI patterns and
 * records the provider's own package name. Delete, insert, bulkInsert and update throw
 * SecurityException for any calling package other than that name, while query has no such check.
 * Write methods call notifyChange on the request URI, and cursors from query register for
 * notifications on their URI.
 */
package com.velnenor.smartwakeup.library.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.smartwakeup.library.helpers.SmartWakeUpDBHelper;

import java.util.Set;

/**
 * Provides access to a database of Devices and Agent Alarms. Changes to the data are only
 * accepted from the provider's own package.
 */
public abstract class SmartWakeUpProvider extends ContentProvider {

    private static final String UNSUPPORTED_URI = "Unsupported uri: ";
    private static final String NO_PERMISSION = "The package name %s does not have permission to "
            + "change data in this provider";

    /**
     * Match codes returned by mUriMatcher; each table has an item code for "table/#" and a
     * directory code for the bare table path.
     */
    private static final int ALARM_ID_URI = 0;
    private static final int ALARM_URI = 1;
    private static final int DEVICE_ID_URI = 2;
    private static final int DEVICE_URI = 3;

    /**
     * These suffixes are joined to the cursor dir and item base types to form the four MIME
     * strings that getType returns.
     */
    private static final String ALARM_CONTENT_TYPE =
            "vnd.com.sonymobile.smartwakeup.alarms";
    private static final String DEVICE_CONTENT_TYPE =
            "vnd.com.sonymobile.smartwakeup.devices";
    public static final String MIME_ALARM_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + ALARM_CONTENT_TYPE;
    public static final String MIME_ALARM_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + ALARM_CONTENT_TYPE;
    public static final String MIME_DEVICE_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + DEVICE_CONTENT_TYPE;
    public static final String MIME_DEVICE_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + DEVICE_CONTENT_TYPE;

    /**
     * Set in onCreate and compared with getCallingPackage() by every write method.
     */
    private String mPackageName;

    /** The authority of this provider. */
    public String AUTHORITY = getAuthority();

    /** The uri for the alarm table. */
    public Uri ALARM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");

    /** The uri for the device table. */
    public Uri DEVICE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/device");

    /**
     * Built with NO_MATCH, so any URI not registered in onCreate matches NO_MATCH and reaches each
     * switch's default branch.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SmartWakeUpDBHelper mDatabaseHelper;

    /**
     * Called from a field initializer while this class is being constructed, before the subclass's
     * constructor body and field initializers have run, so an implementation cannot rely on
     * subclass instance fields.
     */
    protected abstract String getAuthority();

    /**
     * Called once, from onCreate; a null result makes onCreate return false.
     */
    protected abstract SmartWakeUpDBHelper getSmartWakeUpDBHelper();

    /** {@inheritDoc} */
    @Override
    public final boolean onCreate() {
        mDatabaseHelper = getSmartWakeUpDBHelper();
        mUriMatcher.addURI(AUTHORITY, "alarm", ALARM_URI);
        mUriMatcher.addURI(AUTHORITY, "alarm/#", ALARM_ID_URI);
        mUriMatcher.addURI(AUTHORITY, "device", DEVICE_URI);
        mUriMatcher.addURI(AUTHORITY, "device/#", DEVICE_ID_URI);

        mPackageName = getContext().getPackageName();

        return mDatabaseHelper != null;
    }

    /** {@inheritDoc} */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // TextUtils.equals treats two nulls as equal and a null against a non-null name as
        // unequal.
        if (!TextUtils.equals(mPackageName, getCallingPackage())) {
            throw new SecurityException(
                    String.format(NO_PERMISSION, getCallingPackage()));
        }

        int uriType = mUriMatcher.match(uri);

        int rowsDeleted;

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (uriType) {

            // No break here: an id URI replaces the caller's selection with "_id = ?" bound to the
            // last path segment, then falls through to the table case. For alarm/7 only the row
            // with _id 7 is deleted, whatever selection was passed.
            case ALARM_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case ALARM_URI:
                rowsDeleted = db.delete("alarm",
                        selection, selectionArgs);
                break;
            case DEVICE_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case DEVICE_URI:
                rowsDeleted = db.delete("device",
                        selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri.toString());
        }
        // Observers are notified only when at least one row was deleted.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /** {@inheritDoc} */
    @Override
    public final String getType(Uri uri) {
        // Unregistered URIs leave type null; no exception is thrown here, unlike the other
        // methods.
        String type = null;
        int uriType = mUriMatcher.match(uri);
        switch (uriType) {
            case ALARM_ID_URI:
                type = MIME_ALARM_CONTENT_ITEM_TYPE;
                break;
            case ALARM_URI:
                type = MIME_ALARM_CONTENT_TYPE;
                break;
            case DEVICE_ID_URI:
                type = MIME_DEVICE_CONTENT_ITEM_TYPE;
                break;
            case DEVICE_URI:
                type = MIME_DEVICE_CONTENT_TYPE;
                break;
        }
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        if (!TextUtils.equals(mPackageName, getCallingPackage())) {
            throw new SecurityException(
                    String.format(NO_PERMISSION, getCallingPackage()));
        }

        int uriType = mUriMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        long insertID;
        switch (uriType) {

            // Only directory URIs are accepted, so an id URI such as alarm/3 throws.
            case ALARM_URI:
                insertID = db.insert("alarm",
                        null, values);
                break;
            case DEVICE_URI:
                insertID = db.insert("device",
                        null, values);
                break;
            default:
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri.toString());

        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The row id from db.insert is appended to the directory URI; an insert into alarm
        // returning 5 gives .../alarm/5.
        return ContentUris.withAppendedId(uri, insertID);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (!TextUtils.equals(mPackageName, getCallingPackage())) {
            throw new SecurityException(
                    String.format(NO_PERMISSION, getCallingPackage()));
        }

        int uriType = mUriMatcher.match(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int numInserted = 0;
        String tableName;
        switch (uriType) {

            case ALARM_URI:
                tableName = "alarm";
                break;
            case DEVICE_URI:
                tableName = "device";
                break;
            default:
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri.toString());
        }

        // An empty array returns 0 before any statement is compiled and sends no notification.
        int length = values.length;
        if (length <= 0) {
            return numInserted;
        }
        // The columns of the first entry are used for every row
        ContentValues cv = values[0];
        // The key set is turned into a fixed array so that keys[i] always binds to placeholder i +
        // 1. A later row missing a key binds null for that column, because ContentValues.get
        // returns null; keys absent from the first row are ignored.
        Set<String> keySet = cv.keySet();
        int keySetLength = keySet.size();
        String[] keys = keySet.toArray(new String[keySetLength]);

        String insert = createInsertStatement(tableName, keys);

        SQLiteStatement insertStmt = db.compileStatement(insert);
        // If any execute throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row, and the exception propagates instead of a count being returned.
        db.beginTransaction();

        try {
            for (ContentValues cvs : values) {
                for (int i = 0; i < keySetLength; i++) {
                    DatabaseUtils.bindObjectToProgram(insertStmt, i + 1, cvs.get(keys[i]));
                }
                insertStmt.execute();
                // Bindings are cleared so that no value from one row carries into the next.
                insertStmt.clearBindings();
                numInserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            insertStmt.close();
            db.endTransaction();
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numInserted;
    }

    /** {@inheritDoc} */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // The cursor comes from the writable database, and no calling-package check applies to
        // reads.
        int uriType = mUriMatcher.match(uri);
        Cursor cursor;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (uriType) {

            // Same fall-through as delete: an id URI overrides selection and selectionArgs with a
            // single _id match.
            case ALARM_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case ALARM_URI:
                cursor = db.query("alarm",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DEVICE_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case DEVICE_URI:
                cursor = db.query("device",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri.toString());
        }
        // Registering the URI lets the cursor see notifyChange calls that the write methods make
        // on that URI.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /** {@inheritDoc} */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (!TextUtils.equals(mPackageName, getCallingPackage())) {
            throw new SecurityException(
                    String.format(NO_PERMISSION, getCallingPackage()));
        }

        int uriType = mUriMatcher.match(uri);
        int rowsUpdated;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (uriType) {

            // Same fall-through as delete, so alarm/4 updates only the row with _id 4 using the
            // given values.
            case ALARM_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case ALARM_URI:
                rowsUpdated = db.update("alarm",
                        values, selection, selectionArgs);
                break;
            case DEVICE_ID_URI:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case DEVICE_URI:
                rowsUpdated = db.update("device",
                        values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri.toString());
        }
        // As with delete, observers are notified only when rows changed.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * For table "alarm" and columns hour and minute this builds "insert into alarm (hour,minute)
     * values(?,?)". columnNames[0] is read before any length check, so an empty array throws
     * ArrayIndexOutOfBoundsException. This happens in bulkInsert when the first ContentValues has
     * no keys.
     */
    private String createInsertStatement(final String tableName, final String... columnNames) {
        StringBuilder insertStringBuilder =
                new StringBuilder("insert into ")
                    .append(tableName)
                    .append(" (")
                    .append(columnNames[0]);
        StringBuilder valuesStringBuilder = new StringBuilder(" values(?");

        if (columnNames.length > 0) {
            // The first column and its "?" are already added, so the loop starts at 1 and adds a
            // comma-prefixed name and placeholder for each remaining column.
            for (int i = 1; i < columnNames.length; i++) {
                insertStringBuilder.append(",").append(columnNames[i]);
                valuesStringBuilder.append(",?");
            }
        }
        valuesStringBuilder.append(")");
        insertStringBuilder.append(")").append(valuesStringBuilder.toString());
        return insertStringBuilder.toString();
    }

}
