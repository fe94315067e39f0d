package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one lifelog sync from the band.
 */
public class LifeLog {

    /**
     * Kept in the order added; the rows built from them follow that order.
     */
    private final List<LifeLogEntry> mEntries = new ArrayList<LifeLogEntry>();

    /**
     * Adds a one-minute entry.
     * @param entry the entry.
     */
    public void add(LifeLogEntry entry) {
        mEntries.add(entry);
    }

    /**
     * Get if the user set a bookmark in any entry
     * @return true if a bookmark is set, else false.
     */
    public boolean hasLifebookmark() {
        // Stops at the first bookmark. An empty log gives false.
        for (LifeLogEntry entry : mEntries) {
            if (entry.hasBookmark()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows for the app's own lifelog store, {@link LifeLogProvider}.
     * @param context the context to read the band's address with.
     * @return the rows, as {@link #getSmartWearContentValues(Context)} gives them.
     */
    public ContentValues[] getContentValues(Context context) {
        // Delegates, so the app's store gets exactly the rows the companion gets.
        return getSmartWearContentValues(context);
    }

    /**
     * Rows for the lifelog companion's provider: for each entry, its walk and run steps when
     * there are any, its sleep state in night mode, and its bookmark, each with the entry's time
     * and the band's address.
     * @param context the context to read the band's address with.
     * @return the rows, in entry order.
     */
    public ContentValues[] getSmartWearContentValues(Context context) {
        // Read once per call and put into every row.
        String identity = Utils.getDeviceMacAddress(context, false);
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (LifeLogEntry entry : mEntries) {
            // Milliseconds since the epoch.
            long timestamp = entry.getTimestamp().getTime();
            // A zero step count adds no row. One entry gives zero to four rows, e.g. walk, run,
            // sleep and bookmark.
            if (entry.getWalkSteps() > 0) {
                rows.add(row(timestamp, identity, Smartwear.Data.ACTIVITY_TYPE_WALK,
                        entry.getWalkSteps()));
            }
            if (entry.getRunSteps() > 0) {
                rows.add(row(timestamp, identity, Smartwear.Data.ACTIVITY_TYPE_RUN,
                        entry.getRunSteps()));
            }
            // Mode 0 is night mode, the only mode in which the band reports a sleep state.
            if (entry.getMode() == 0) {
                // Added in night mode even when the sleep state is 0.
                rows.add(row(timestamp, identity, Smartwear.Data.ACTIVITY_TYPE_SLEEP,
                        entry.getSleepState()));
            }
            if (entry.hasBookmark()) {
                // A bookmark carries no value; 0 fills the data column.
                rows.add(row(timestamp, identity, Smartwear.Data.ACTIVITY_TYPE_LIFE_BOOKMARK, 0));
            }
        }
        // An empty log gives an empty array, never null.
        return rows.toArray(new ContentValues[rows.size()]);
    }

    /**
     * One row of the four Smartwear data columns.
     */
    private static ContentValues row(long timestamp, String identity, int type, int data) {
        ContentValues values = new ContentValues();
        values.put(Smartwear.DataColumns.TIMESTAMP, timestamp);
        values.put(Smartwear.DataColumns.IDENTITY, identity);
        values.put(Smartwear.DataColumns.ACTIVITY_TYPE, type);
        values.put(Smartwear.DataColumns.ACTIVITY_DATA, data);
        return values;
    }
}
