package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.protobuf.MessageLite;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.accessories.Battery;
import com.sonyericsson.idd.probe.android.accessories.Wireless;
import com.velnenor.band.Band;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.receivers.AnalyticsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * Runs a single end-to-end test: the Phone application is driven by Host together with a simulated
 * Band, and the test checks what the app reports. It checks that the analytics container loads, a
 * periodic sync alarm pushes preference events, closing a settings screen logs an app view, mode
 * changes log events, a reconnect emits Idd connection and battery events, and the MTBF alarm puts
 * a status entry in DropBox. The steps depend on the state that earlier steps leave, such as the
 * connected band and its current mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class AnalyticsAndReportsTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void pushesAnalyticsAndReportsTheBandsState() throws InterruptedException {
        EllisAppCore app = (EllisAppCore) Host.context();
        Host.boot();
        Host.run();
        GaGtmUtils analytics = GaGtmUtils.getInstance(app);
        assertNotNull(analytics.getContainerHolder());
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // If several alarms carry the sync action, the last one wins. If none does, sync stays
        // null and the type check below fails the test.
        ShadowAlarmManager.ScheduledAlarm sync = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent operation = shadowOf(alarm.operation).getSavedIntent();
            if (AnalyticsReceiver.ACTION_GA_PERIODIC_SYNC.equals(operation.getAction())) {
                sync = alarm;
            }
        }
        // The sync runs on wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, sync.type);

        Band band = new Band("5.1.0");
        Host.connect(band);
        // The alarm fires only once the band is connected, so the sync reports the connected
        // setup.
        alarms.fireAlarm(sync);
        Host.run(band);
        assertTrue(analytics.getEvents().contains("Preference/Incoming Call/Enabled/0"));

        MainPreferences screen = Screens.openHeader(Screens.start(),
                R.id.header_usage_tips_settings);
        // commitNow removes the fragment synchronously, so its app view is logged before the next
        // assertion.
        screen.getFragmentManager().beginTransaction().remove(Screens.fragment(screen))
                .commitNow();
        assertTrue(analytics.getAppViews().contains("Usage Tips: Button Interaction"));
        // Event code 3 sets the band's mode from its value, and 1 is night mode.
        band.event(3, 1, 0);
        Host.run(band);
        assertTrue(analytics.getEvents().contains("Ellis/Mode changed/Night/0"));
        // Night inside an auto night window that runs across midnight, from half an hour ago
        // to a minute before that, is auto night.
        Calendar now = Calendar.getInstance();
        // For example, at 10:00 the window runs from 09:30 across midnight to 09:29, which covers
        // the current time.
        now.add(Calendar.MINUTE, -30);
        AutoNightModeHelper.Time start = new AutoNightModeHelper.Time(
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        now.add(Calendar.MINUTE, -1);
        new AutoNightModeHelper(app).saveAutoNightSettings(true, start,
                new AutoNightModeHelper.Time(now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE)));
        // Going back to mode 0 first makes the next night event a change again, so it is logged
        // with the auto night window in force.
        band.event(3, 0, 0);
        band.event(3, 1, 0);
        Host.run(band);
        assertTrue(analytics.getEvents().contains("Ellis/Mode changed/Auto Night/0"));

        // A reconnect reports the band as the first connection learnt it.
        band.dropLink();
        Host.run(band);
        Wireless.ConnectionState connection = null;
        Battery.BatteryLevel battery = null;
        // The loop keeps the last event of each type, so the assertions see the ones logged by the
        // reconnect.
        for (MessageLite event : Idd.getEvents()) {
            if (event instanceof Wireless.ConnectionState) {
                connection = (Wireless.ConnectionState) event;
            } else if (event instanceof Battery.BatteryLevel) {
                battery = (Battery.BatteryLevel) event;
            }
        }
        assertEquals(Band.NAME, connection.getDeviceName());
        // The expected firmware version is the one given to the Band constructor.
        assertEquals("5.1.0", connection.getFwVersion());
        assertEquals(Band.ADDRESS, connection.getMacAddress());
        assertEquals(80, battery.getBatteryLevel());

        // The MTBF status comes every five hours; its work runs on a thread of its own.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only ELAPSED_REALTIME_WAKEUP alarms due between four and five hours from now are
            // fired.
            long due = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
            if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
                    && due > 4 * DateUtils.HOUR_IN_MILLIS && due <= 5 * DateUtils.HOUR_IN_MILLIS) {
                alarms.fireAlarm(alarm);
            }
        }
        // The main looper delivers the alarm first, the sleep gives the worker thread time to
        // finish, and only then does Host.run let the band traffic complete.
        ShadowLooper.idleMainLooper();
        DropBoxManager dropBox = (DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE);
        Thread.sleep(200);
        Host.run(band);
        // Reads the first entry with this tag that comes after time 0; getText returns at most
        // 1000 characters.
        DropBoxManager.Entry status = dropBox.getNextEntry("somc_acc_entry", 0);
        String text = status.getText(1000);
        // The entry text is passed as the failure message, so a failing run shows what was
        // written.
        assertTrue(text, text.contains("type: status") && text.contains("uptime: 3600"));
    }
}
