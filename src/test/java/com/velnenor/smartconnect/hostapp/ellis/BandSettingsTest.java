package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.autonight.AHSAutoNightConfig;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.LinkLossProfile;
import com.velnenor.bluetoothleutils.smartalarm.SmartAlarm;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * Checks that the band's settings follow the app's. Smart wake-up alarms are written when enabled,
 * when the time zone changes, and on connect only if the band's copy differs. Alarm times and days
 * are shifted to UTC. A once alarm that the band turned off is turned off in the app. Auto night
 * mode is taken from the band while the app has none and written back on change. The out-of-range
 * alert level follows its preference.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class BandSettingsTest {

    /**
     * Saved so that tearDown can restore the time zone that the tests change.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private EllisAppCore mApp;
    private SharedPreferences mPreferences;
    private SmartWakeUpHelper mAlarms;

    @Before
    public void setUp() {
        // With UTC as the default, local alarm times need no shift on their way to the band.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Host.boot();
        mApp = (EllisAppCore) Host.context();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        mAlarms = new SmartWakeUpHelper(mApp);
    }

    @After
    public void tearDown() {
        Host.shutdown();
        TimeZone.setDefault(mTimeZone);
    }

    private Band connect(Band band) {
        Host.connect(band);
        return band;
    }

    private void reconnect(Band band) {
        band.dropLink();
        Host.run(band);
    }

    /**
     * Joins the first four bytes little-endian, so {1, 2, 3, 4} gives 0x04030201. Masking with
     * 0xff stops sign extension from spilling into the higher bits.
     */
    private static int alarmValue(Band band) {
        byte[] value = band.value(AHServiceProfile.ALARM_UUID);
        return (value[0] & 0xff) | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16
                | (value[3] & 0xff) << 24;
    }

    /**
     * Enables the stored alarm at this position, saves it and sends the alarms, then runs Host so
     * the send is processed.
     */
    private void enable(int alarm) {
        SmartWakeUpAlarm stored = mAlarms.getSmartWakeUpAlarms()[alarm];
        stored.setEnabled(true);
        mAlarms.saveSmartWakeUpAlarm(stored);
        mAlarms.sendSmartWakeUpAlarm();
        Host.run();
    }

    @Test
    public void keepsTheBandsAlarmsInStepWithTheApp() {
        Band band = connect(new Band("5.1.0"));
        enable(0);
        Host.run(band);
        assertEquals(new SmartAlarm(0, true, 6, 7, 0, 62).getIntValue(), alarmValue(band));

        int writes = band.written(AHServiceProfile.ALARM_UUID).size();
        // A time zone change resends the alarms exactly once.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Host.run(band);
        assertEquals(writes + 1, band.written(AHServiceProfile.ALARM_UUID).size());

        // The band lost its alarms: they are written again on connect, and only then.
        band.set(AHServiceProfile.ALARM_UUID, Band.uint(0, 4));
        // The band's zeroed value differs from the app's, so connecting rewrites it; a second
        // reconnect finds them equal and writes nothing.
        reconnect(band);
        assertEquals(new SmartAlarm(0, true, 6, 7, 0, 62).getIntValue(), alarmValue(band));
        writes = band.written(AHServiceProfile.ALARM_UUID).size();
        reconnect(band);
        assertEquals(writes, band.written(AHServiceProfile.ALARM_UUID).size());
    }

    @Test
    public void movesTheDaysOfAnAlarmThatFallsOnTheDayBeforeInUtc() {
        // 05:15 at UTC+5:30 is 23:45 UTC on the day before: Monday to Friday become Sunday to
        // Thursday.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        SmartWakeUpAlarm stored = mAlarms.getSmartWakeUpAlarms()[0];
        mAlarms.saveSmartWakeUpAlarm(new SmartWakeUpAlarm(stored.getAlarmIndex(), stored.getID(),
                true, 5, 15, 30, 62, stored.getDeviceID()));
        SmartAlarm sent = new SmartAlarm(alarmValue(connect(new Band("5.1.0"))));
        // Moving each day back one shifts the day mask right by one bit: 62 (bits 1 to 5) becomes
        // 31 (bits 0 to 4).
        assertEquals("23:45 31", sent.getHour() + ":" + sent.getMinute() + " " + sent.getRepeat());
    }

    @Test
    public void numbersTheBandsAlarmsByTheirOwnIndex() {
        // After alarm 0 is deleted, the first remaining alarm carries its own index 1, and the
        // band receives that index rather than the position 0.
        mAlarms.deleteSmartWakeUpAlarm(new long[]{mAlarms.getSmartWakeUpAlarms()[0].getID()});
        Band band = connect(new Band("5.1.0"));
        enable(0);
        Host.run(band);
        assertEquals(new SmartAlarm(1, true, 12, 9, 0, 65).getIntValue(), alarmValue(band));

        int writes = band.written(AHServiceProfile.ALARM_UUID).size();
        reconnect(band);
        // The band already holds the same value, so a reconnect writes nothing.
        assertEquals(writes, band.written(AHServiceProfile.ALARM_UUID).size());
    }

    @Test
    public void turnsOffAOnceAlarmThatTheBandTurnedOff() {
        mAlarms.saveSmartWakeUpAlarm(new SmartWakeUpAlarm(0, 0, true, 6, 30, 30, 0, 1));
        SmartWakeUpAlarm once = mAlarms.getSmartWakeUpAlarms()[2];
        Band band = new Band("5.1.0");
        // Before connecting, the band holds that alarm's index marked as disabled; reading it on
        // connect disables the app's copy.
        band.set(AHServiceProfile.ALARM_UUID, Band.uint(new SmartAlarm(once.getAlarmIndex(),
                false, 6, 6, 30, 0).getIntValue(), 4));
        connect(band);
        assertFalse(mAlarms.getSmartWakeUpAlarms()[2].isEnabled());
    }

    @Test
    public void keepsAutoNightModeInStepWithTheApp() {
        Band band = new Band("5.1.0");
        // The band's own setting, 23:00 to 06:00, is taken while the app has none.
        band.set(AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID,
                Band.uint(new AHSAutoNightConfig(true, 23, 0, 6, 0).getIntValue(), 4));
        connect(band);
        AutoNightModeHelper autoNight = new AutoNightModeHelper(mApp);
        assertTrue(autoNight.isAutoNightEnabled());
        assertEquals(23, autoNight.getStartTime().getHour());

        // New times are saved first; unchecking the header switch then writes the setting to the
        // band as disabled with the times 22:30 to 07:00.
        autoNight.saveAutoNightSettings(true, new AutoNightModeHelper.Time(22, 30),
                new AutoNightModeHelper.Time(7, 0));
        ((Switch) Screens.headerRow(Screens.start(), R.id.header_auto_night_mode_switch)
                .findViewById(R.id.switchWidget)).setChecked(false);
        Host.run(band);
        assertArrayEquals(Band.uint(new AHSAutoNightConfig(false, 22, 30, 7, 0).getIntValue(), 4),
                band.value(AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID));
    }

    @Test
    public void setsTheOutOfRangeAlertOnConnectAndOnEachChange() {
        // commit is synchronous, so the preference is in place when connecting writes alert level
        // 2 (high); turning it off then writes 0 (no alert).
        mPreferences.edit().putBoolean("preference_security_lost_warning", true).commit();
        Band band = connect(new Band("5.1.0"));
        assertArrayEquals(new byte[]{2}, band.value(LinkLossProfile.ALERT_LEVEL_UUID));
        mPreferences.edit().putBoolean("preference_security_lost_warning", false).commit();
        Host.run(band);
        assertArrayEquals(new byte[]{0}, band.value(LinkLossProfile.ALERT_LEVEL_UUID));
    }
}
