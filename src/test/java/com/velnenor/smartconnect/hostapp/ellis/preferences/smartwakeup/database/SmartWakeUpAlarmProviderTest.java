/*
 * Robolectric tests of SmartWakeUpAlarmProvider through the app's ContentResolver. Rows are read
 * back as one compact string and compared, so a test checks both the default rows and what a write
 * adds. Reading works before the test owns the authority, while writing needs ownership. A write
 * from another calling package is refused with a SecurityException.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;
import com.velnenor.smartwakeup.library.tables.AlarmTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartWakeUpAlarmProviderTest {

    private static final Uri ALARMS =
            Uri.parse("content://com.velnenor.smartconnect.hostapp.ellis.smartwakeup.provider/alarm");

    /**
     * Each row, ordered by alarm index, becomes "hour:minute repeat interval enabled;", so the two
     * defaults read "7:0 62 30 0;9:0 65 60 0;".
     */
    private String alarms(ContentResolver resolver) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = resolver.query(ALARMS, null, null, null, AlarmTable.ALARM_INDEX)) {
            while (c.moveToNext()) {
                rows.append(c.getInt(c.getColumnIndex(AlarmTable.HOUR))).append(':')
                        .append(c.getInt(c.getColumnIndex(AlarmTable.MINUTE))).append(' ')
                        .append(c.getInt(c.getColumnIndex(AlarmTable.REPEAT))).append(' ')
                        .append(c.getInt(c.getColumnIndex(AlarmTable.SMART_INTERVAL))).append(' ')
                        .append(c.getInt(c.getColumnIndex(AlarmTable.ENABLED))).append(';');
            }
        }
        return rows.toString();
    }

    /**
     * A row for 06:15 with repeat 2, a 30-minute interval, enabled and device 1, at the given
     * index.
     */
    private static ContentValues alarm(int index) {
        ContentValues values = new ContentValues();
        values.put(AlarmTable.ALARM_INDEX, index);
        values.put(AlarmTable.HOUR, 6);
        values.put(AlarmTable.MINUTE, 15);
        values.put(AlarmTable.REPEAT, 2);
        values.put(AlarmTable.SMART_INTERVAL, 30);
        values.put(AlarmTable.ENABLED, 1);
        values.put(AlarmTable.DEVICE_ID, 1);
        return values;
    }

    @Test
    public void storesTheDefaultsAndOnlyTheAppsOwnAlarms() {
        ContentResolver resolver = Host.context().getContentResolver();
        assertEquals("7:0 62 30 0;9:0 65 60 0;", alarms(resolver));

        Host.ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        // The insert returns a URI one path segment below the alarm table's URI.
        Uri row = resolver.insert(ALARMS, alarm(2));
        assertTrue(row.toString().startsWith(ALARMS.toString() + "/"));
        assertEquals("7:0 62 30 0;9:0 65 60 0;6:15 2 30 1;", alarms(resolver));

        // Another package becomes the caller, so the next insert must throw and leave the three
        // rows as they were.
        Host.callingPackage(SmartWakeUpAlarmProvider.AUTHORITY, "com.example.other");
        try {
            resolver.insert(ALARMS, alarm(3));
            fail("another package wrote an alarm");
        } catch (SecurityException expected) {
            assertEquals("7:0 62 30 0;9:0 65 60 0;6:15 2 30 1;", alarms(resolver));
        }
    }

    @Test
    public void bulkInsertKeepsTheAlarmsEnabled() {
        ContentResolver resolver = Host.context().getContentResolver();
        Host.ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        // The row comes from an enabled alarm's own content values; bulkInsert reports one row,
        // and the stored enabled flag stays 1.
        SmartWakeUpAlarm alarm = new SmartWakeUpAlarm(2, 0, true, 6, 15, 30, 2, 1);
        assertEquals(1, resolver.bulkInsert(ALARMS, new ContentValues[] {alarm.getContentValues()}));
        assertEquals("7:0 62 30 0;9:0 65 60 0;6:15 2 30 1;", alarms(resolver));
    }
}
