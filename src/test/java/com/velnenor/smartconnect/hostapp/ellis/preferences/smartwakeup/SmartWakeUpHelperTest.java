/*
 * Robolectric tests of SmartWakeUpHelper against the app's own alarm provider. Each test saves
 * alarms through the helper, then checks one of four things: the packed words sent to the band,
 * the overlap check, the next alarm, or the scheduled disabling of a once alarm. setUp makes the
 * test process own the provider's authority before building the helper. tearDown restores the
 * default time zone, which the first test changes for the whole JVM. The two default alarms are
 * present and off from the start, so saved alarms follow them from list index 2.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartconnect.hostapp.ellis.receivers.ScheduledWorkReceiver;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SmartWakeUpHelperTest {

    /**
     * Day masks with Sunday as bit 0 and Monday as bit 1: 62 sets bits 1 to 5, the weekday mask,
     * and 127 sets all seven bits.
     */
    private static final int MONDAY = 2;
    private static final int SUNDAY = 1;
    private static final int WEEKDAYS = 62;
    private static final int EVERY_DAY = 127;

    /**
     * Captured when the test object is built, before any test changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private SmartWakeUpHelper mHelper;

    @Before
    public void setUp() {
        Host.ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        mHelper = new SmartWakeUpHelper(Host.context());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /**
     * Saves with id and index 0 and returns the last alarm read back, which relies on a new alarm
     * being listed last.
     */
    private SmartWakeUpAlarm save(boolean enabled, int hour, int minute, int interval,
            int repeat) {
        mHelper.saveSmartWakeUpAlarm(
                new SmartWakeUpAlarm(0, 0, enabled, hour, minute, interval, repeat, 1));
        SmartWakeUpAlarm[] alarms = mHelper.getSmartWakeUpAlarms();
        return alarms[alarms.length - 1];
    }

    /**
     * Builds an enabled candidate that is never stored, only passed to getConflictingAlarms.
     */
    private static SmartWakeUpAlarm alarm(int hour, int minute, int interval, int repeat) {
        return new SmartWakeUpAlarm(9, 0, true, hour, minute, interval, repeat, 1);
    }

    @Test
    public void givesTheBandItsAlarmsInUtcWithTheIntervalInFiveMinutes() {
        // In UTC the words are unshifted: repeat mask in the low bits, hour at bit 14, interval in
        // five-minute steps at bit 20, so 30 minutes packs as 6 and 60 as 12.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The two default alarms: 07:00 weekdays 30 min and 09:00 weekends 60 min, both off.
        assertArrayEquals(new int[]{(6 << 20) | (7 << 14) | WEEKDAYS,
                        (1 << 25) | (12 << 20) | (9 << 14) | 65},
                mHelper.getAllAHSSmartAlarmConfig().getIntArray());
        // With no alarm enabled, the enabled list is the single word 0.
        assertArrayEquals(new int[]{0}, mHelper.getEnabledAHSmartAlarmConfig().getIntArray());

        // 01:00 on Mondays two hours east of UTC rings at 23:00 UTC on Sundays.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Hour 1 minus 2 gives 23 on the day before, so the Monday mask 2 becomes the Sunday mask
        // 1; bit 24 is set here but on neither default, both of which are off.
        save(true, 1, 0, 30, MONDAY);
        assertArrayEquals(new int[]{(2 << 25) | (1 << 24) | (6 << 20) | (23 << 14) | SUNDAY},
                mHelper.getEnabledAHSmartAlarmConfig().getIntArray());
    }

    @Test
    public void findsTheEnabledAlarmsWhoseWindowsOverlapOnACommonDay() {
        // Every candidate below is checked against this 07:00 weekday alarm with a 30-minute
        // interval.
        SmartWakeUpAlarm weekdays = save(true, 7, 0, 30, WEEKDAYS);
        long[] conflict = {weekdays.getID()};

        assertArrayEquals(conflict, mHelper.getConflictingAlarms(alarm(7, 15, 30, MONDAY)));
        // Windows that only share an end still overlap.
        assertArrayEquals(conflict, mHelper.getConflictingAlarms(alarm(7, 30, 30, MONDAY)));
        // An hour later does not overlap, and 07:15 misses on Sunday because Sunday is outside the
        // weekday mask.
        assertEquals(0, mHelper.getConflictingAlarms(alarm(8, 0, 30, MONDAY)).length);
        assertEquals(0, mHelper.getConflictingAlarms(alarm(7, 15, 30, SUNDAY)).length);
        // An alarm doesn't overlap itself, nor a disabled one.
        assertEquals(0, mHelper.getConflictingAlarms(weekdays).length);
        mHelper.turnOffSmartWakeUpAlarms(conflict);
        // The 07:15 Monday candidate that matched before now finds nothing, since its only match
        // is off.
        assertEquals(0, mHelper.getConflictingAlarms(alarm(7, 15, 30, MONDAY)).length);

        // A window from the midnight hour to one o'clock meets those inside it, and those on
        // either side of one.
        SmartWakeUpAlarm midnight = save(true, 0, 50, 10, MONDAY);
        assertArrayEquals(new long[]{midnight.getID()},
                mHelper.getConflictingAlarms(alarm(1, 0, 30, MONDAY)));
        // Turning this alarm off first leaves the 01:30 alarm as the only enabled one that can
        // match the next candidate.
        mHelper.turnOffSmartWakeUpAlarms(new long[]{midnight.getID()});
        SmartWakeUpAlarm one = save(true, 1, 30, 30, MONDAY);
        assertArrayEquals(new long[]{one.getID()},
                mHelper.getConflictingAlarms(alarm(1, 20, 30, MONDAY)));
    }

    @Test
    public void nextAlarmIsTheSoonestEnabledOne() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Null because both default alarms are off.
        assertNull(mHelper.getNextAlarm());

        // Modulo 24 wraps past midnight: at hour 23 these are 00:00 and 01:00, still one and two
        // hours ahead.
        SmartWakeUpAlarm sooner = save(true, (hour + 1) % 24, 0, 30, EVERY_DAY);
        SmartWakeUpAlarm later = save(true, (hour + 2) % 24, 0, 30, EVERY_DAY);
        assertEquals(sooner.getID(), mHelper.getNextAlarm().getID());

        mHelper.turnOffSmartWakeUpAlarms(new long[]{sooner.getID()});
        assertEquals(later.getID(), mHelper.getNextAlarm().getID());

        // A once alarm whose time has passed today rings tomorrow, after the repeating one.
        save(true, (hour + 23) % 24, 0, 30, SmartWakeUpHelper.REPEAT_ONCE);
        // (hour + 23) % 24 is the previous hour, whose minute 0 has passed, so this alarm is about
        // 23 hours away and the two-hour alarm stays next.
        assertEquals(later.getID(), mHelper.getNextAlarm().getID());
    }

    @Test
    public void aOnceAlarmIsTurnedOffWhenItHasRung() throws InterruptedException {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // One hour ahead, so it is still to come today.
        SmartWakeUpAlarm once = save(true, (hour + 1) % 24, 0, 30, SmartWakeUpHelper.REPEAT_ONCE);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.context()
                .getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm whose pending intent targets ScheduledWorkReceiver is taken as the
        // disabling job; the loop keeps the last such match.
        ShadowAlarmManager.ScheduledAlarm disable = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (ScheduledWorkReceiver.class.getName().equals(shadowOf(scheduled.operation)
                    .getSavedIntent().getComponent().getClassName())) {
                disable = scheduled;
            }
        }
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(disable.getTriggerAtMs());
        assertEquals(once.getHour(), ring.get(Calendar.HOUR_OF_DAY));

        alarms.fireAlarm(disable);
        // Idling delivers the broadcast; the loop then polls up to 100 times 50 ms, five seconds,
        // until index 2, the once alarm after the two defaults, reads back disabled.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && mHelper.getSmartWakeUpAlarms()[2].isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertFalse(mHelper.getSmartWakeUpAlarms()[2].isEnabled());
    }
}
