/*
 * Checks that the activity log a band holds ends up both in the app's lifelog store and in the
 * Smartwear provider. It also checks that the log is read from the band again on a force-refresh
 * broadcast and when a wakeup alarm set 15 minutes ahead fires. Each PAGE given to the band adds
 * two rows, so the Smartwear count goes 2, 4, 6 over the three rounds. tearDown shuts the host
 * down after the test.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.lifelog.logger.SmartwearProvider;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogProvider;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class LifelogSyncTest {

    /** A page at 400000000 AHS seconds: 20 steps walked, then one minute later 5 run. */
    private static final byte[] PAGE = {0, 0, 0, 0, 0, (byte) 0x84, (byte) 0xd7, 0x17,
            0, 0x01, 0, 20, 1, 0x01, 5, 0};

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Counts every row the content resolver returns for the URI; the try-with-resources closes the
     * cursor once it is counted.
     */
    private static int rows(Uri uri) {
        try (Cursor c = Host.context().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void storesTheBandsLogAndFetchesItAgainOnRequestAndEveryQuarterHour()
            throws IOException, InterruptedException {
        EllisAppCore app = (EllisAppCore) Host.context();
        app.getFileStreamPath("hostapp_debug").createNewFile();
        HostAppLog.initHostAppLog(app);
        // Registered before Host.boot so that the Smartwear authority resolves to a provider when
        // the app first writes to it.
        Robolectric.setupContentProvider(SmartwearProvider.class, Smartwear.AUTHORITY);
        Host.boot();
        Band band = new Band("5.1.0");
        band.log(PAGE);
        Host.connect(band);
        assertEquals(2, rows(LifeLogProvider.CONTENT_URI));
        assertEquals(2, rows(Smartwear.Data.CONTENT_URI));
        try (Cursor c = app.getContentResolver().query(Smartwear.Data.CONTENT_URI, null, null,
                null, "_id")) {
            // Ordered by _id, the first row is the first one stored, here the walking entry of the
            // page.
            c.moveToFirst();
            assertEquals(Band.ADDRESS, c.getString(c.getColumnIndex("identity")));
            assertEquals(Smartwear.Data.ACTIVITY_TYPE_WALK,
                    c.getInt(c.getColumnIndex("activity_type")));
        }

        band.log(PAGE);
        app.sendBroadcast(new Intent(Smartwear.Intents.ACTION_FORCE_REFRESH));
        Host.run(band);
        assertEquals(4, rows(Smartwear.Data.CONTENT_URI));

        band.log(PAGE);
        // The read count taken before the alarm fires lets the loop below tell when the timer's
        // read has happened.
        int reads = band.reads(AHServiceProfile.DATA_UUID);
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm quarter = null;
        // Picks the elapsed-realtime wakeup alarm whose trigger lies exactly 15 minutes from now,
        // which holds only while the clock has not moved since the alarm was set. If several
        // match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP && alarm.getTriggerAtMs()
                    - SystemClock.elapsedRealtime() == 15 * DateUtils.MINUTE_IN_MILLIS) {
                quarter = alarm;
            }
        }
        alarms.fireAlarm(quarter);
        ShadowLooper.idleMainLooper();
        // The timer's work runs on a thread of its own; the band takes its read there.
        for (int i = 0; i < 100 && band.reads(AHServiceProfile.DATA_UUID) == reads; i++) {
            Thread.sleep(20);
        }
        // The loop above polls at most 100 times 20 ms, two seconds in all; the extra 100 ms gives
        // the timer's thread time to finish after its read, before Host.run.
        Thread.sleep(100);
        Host.run(band);
        assertEquals(6, rows(Smartwear.Data.CONTENT_URI));
    }
}
