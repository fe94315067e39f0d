/*
 * Feeds LifeLogParser byte chunks shaped like the band's life-log transfer and checks what ends up
 * stored. A first chunk holding a header and entries leaves the log open, and a second chunk ends
 * it. The parsed log's content values are then inserted through LifeLogProvider and read back in
 * ID order, each tagged with the band address taken from preferences. A second test shows that
 * entries arriving before any header end the log at once, with no rows in it.
 */
package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.smartconnect.hostapp.ellis.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifeLogParserTest {

    /**
     * This is the start time in the band's seconds. rows() converts it to a date so that stored
     * timestamps can be printed as minutes after it.
     */
    private static final int SECONDS = 0x01020304;

    private static final byte[] HEADER_AND_ENTRIES = {
            0, 0, 0, 0, 0x04, 0x03, 0x02, 0x01,
            // minute 0, day mode: 5 run steps, 20 walk steps
            0, 0x01, 5, 20,
            // minute 1, day mode with a life bookmark
            1, 0x03, 0, 0,
            // minute 2, night mode in deep sleep
            2, 0x08, 0, 0,
            // minute 3, day mode with 300 steps: implausible, so none
            3, 0x11, 0, 44,
            // an empty entry
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    /**
     * This chunk is sent on its own after the first one, and the parser reports the log complete
     * only once it has arrived.
     */
    private static final byte[] EOF = {(byte) 0xff, (byte) 0xee, (byte) 0xee, (byte) 0xee};

    /**
     * Sorting by ID returns rows in insert order. Each row is printed as minutes since the start,
     * identity, type and data, with a semicolon after each.
     */
    private String rows(ContentResolver resolver) {
        long start = ProfileUtils.convertAHSSecondsToDate(SECONDS).getTime();
        StringBuilder rows = new StringBuilder();
        try (Cursor c = resolver.query(LifeLogProvider.CONTENT_URI, null, null, null,
                LifeLogTable.ID)) {
            while (c.moveToNext()) {
                rows.append((c.getLong(c.getColumnIndex(LifeLogTable.TIMESTAMP)) - start) / 60000)
                        .append(' ').append(c.getString(c.getColumnIndex(LifeLogTable.IDENTITY)))
                        .append(' ').append(c.getInt(c.getColumnIndex(LifeLogTable.ACTIVITY_TYPE)))
                        .append(' ').append(c.getInt(c.getColumnIndex(LifeLogTable.ACTIVITY_DATA)))
                        .append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void storesTheBandsChunksAsRowsOfTheBand() {
        // The rows take their identity from this stored address, so it has to be set before the
        // log's content values are built.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("preference_device_mac_address", "00:11:22:AA:BB:CC").commit();
        LifeLogParser parser = new LifeLogParser();
        parser.addLifeLogData(HEADER_AND_ENTRIES);
        assertFalse(parser.isLifeLogComplete());
        parser.addLifeLogData(EOF);
        assertTrue(parser.isLifeLogComplete());
        assertTrue(parser.getLifeLog().hasLifebookmark());

        ContentResolver resolver = Host.context().getContentResolver();
        // Four rows are stored: two from minute 0, one step count each, and one each from minutes
        // 1 and 2. The implausible minute 3 and the empty entry add none.
        assertEquals(4, resolver.bulkInsert(LifeLogProvider.CONTENT_URI,
                parser.getLifeLog().getContentValues(Host.context())));
        String band = "00:11:22:AA:BB:CC";
        assertEquals("0 " + band + " 1 20;0 " + band + " 2 5;1 " + band + " 4 0;2 " + band
                + " 3 2;", rows(resolver));

        // A delete with no selection removes every row, so rows() then prints nothing.
        resolver.delete(LifeLogProvider.CONTENT_URI, null, null);
        assertEquals("", rows(resolver));
    }

    @Test
    public void endsALogWhoseEntriesComeBeforeAnyHeader() {
        LifeLogParser parser = new LifeLogParser();
        // A single entry with no header before it.
        parser.addLifeLogData(new byte[]{1, 0x01, 0, 10});
        assertTrue(parser.isLifeLogComplete());
        assertFalse(parser.getLifeLog().hasLifebookmark());
        assertEquals(0, parser.getLifeLog().getSmartWearContentValues(Host.context()).length);
    }
}
