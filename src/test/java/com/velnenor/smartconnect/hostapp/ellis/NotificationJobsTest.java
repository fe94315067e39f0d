/*
 * Checks the alerts the app writes to the band's notification characteristic and what a band event
 * then does. The triggers are notifications of the chosen apps, a ringing call, the clock's alarm
 * and a change in the companion's notification store. Every test starts from a freshly booted host
 * with a new band connected, and the host is shut down after it. lastAlert and alerts read back
 * what the band recorded as written, and each trigger is followed by Host.run before anything is
 * checked.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification.SourceEvent;
import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.observers.NotificationService;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.AHSNotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class NotificationJobsTest {

    private static final byte[] CANCEL = AHSNotificationUtils.getCancelNotificationsConfig()
            .getBytes();

    private EllisAppCore mApp;
    private SharedPreferences mPreferences;
    private Band mBand;

    @Before
    public void setUp() {
        Host.boot();
        mApp = (EllisAppCore) Host.context();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        mBand = new Band("5.1.0");
        Host.connect(mBand);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Returns null when nothing was written, so comparing it with an expected array fails the
     * assertion instead of indexing an empty list.
     */
    private byte[] lastAlert() {
        List<byte[]> alerts = mBand.written(AHServiceProfile.NOTIFICATION_UUID);
        return alerts.isEmpty() ? null : alerts.get(alerts.size() - 1);
    }

    private int alerts() {
        return mBand.written(AHServiceProfile.NOTIFICATION_UUID).size();
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        Host.run(mBand);
    }

    /**
     * Builds a posted notification with the package as both its package and op package, id 1, no
     * tag, uid and pid 0, an empty Notification and the current user.
     */
    private static StatusBarNotification posted(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void forwardsTheChosenAppsNotificationsInDayMode() {
        NotificationsUtils.enableNotification(true, mApp);
        NotificationsUtils.saveSelectedPackageList(mApp, Collections.singleton("com.example.chat"));
        NotificationService service =
                Robolectric.buildService(NotificationService.class).create().get();

        // Only com.example.chat is selected, so a post from another package writes nothing.
        service.onNotificationPosted(posted("com.example.other"));
        Host.run(mBand);
        assertEquals(0, alerts());

        service.onNotificationPosted(posted("com.example.chat"));
        Host.run(mBand);
        assertArrayEquals(AHSNotificationUtils.getIncomingNotificationsConfig().getBytes(),
                lastAlert());
        // Removing the forwarded notification writes the cancel config to the band.
        service.onNotificationRemoved(posted("com.example.chat"));
        Host.run(mBand);
        assertArrayEquals(CANCEL, lastAlert());

        // After the band event (3, 1, 0), a further post from the chosen app writes nothing: the
        // count stays at the two writes so far, the incoming alert and the cancel.
        mBand.event(3, 1, 0);
        Host.run(mBand);
        service.onNotificationPosted(posted("com.example.chat"));
        Host.run(mBand);
        assertEquals(2, alerts());
    }

    @Test
    public void alertsAnIncomingCallAndSilencesTheRingerOnTheButton() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal makes both the change made by the button and the return when the
        // call goes idle visible.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // Both the broadcast's extra and the telephony service report ringing.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(ringing);
        assertArrayEquals(AHSNotificationUtils.getIncomingCallConfig(mPreferences).getBytes(),
                lastAlert());

        mBand.event(1, 0, 0);
        Host.run(mBand);
        // 1 is AudioManager.RINGER_MODE_VIBRATE.
        assertEquals(1, audio.getRingerMode());

        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void alertsTheClockAlarmAndSnoozesItOnTheButton() {
        // commit writes the flag synchronously, so it is set before the alert is broadcast.
        mPreferences.edit().putBoolean("preference_alarm_notification", true).commit();
        // The last eight bytes of the raw alarm start with its type: 0 is the clock's own.
        Intent alert = new Intent("com.sonyericsson.alarm.ALARM_ALERT")
                .putExtra("intent.extra.alarm_raw", new byte[16]);
        broadcast(alert);
        assertArrayEquals(AHSNotificationUtils.getAlarmAlertConfig(mPreferences).getBytes(),
                lastAlert());
        broadcast(new Intent("com.sonyericsson.alarm.ALARM_DONE"));
        assertArrayEquals(CANCEL, lastAlert());

        // A non-zero type byte marks an alarm other than the clock's own: no alert is written, and
        // the last write is still the cancel sent on ALARM_DONE.
        byte[] smartAlarm = new byte[16];
        smartAlarm[8] = 1;
        broadcast(new Intent(alert).putExtra("intent.extra.alarm_raw", smartAlarm));
        assertArrayEquals(CANCEL, lastAlert());

        broadcast(alert);
        mBand.event(1, 0, 0);
        Host.run(mBand);
        boolean snoozed = false;
        // Scans every broadcast the app sent, since the test's own broadcasts are recorded there
        // too.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            snoozed |= "com.sonyericsson.alarm.ALARM_SNOOZE".equals(sent.getAction());
        }
        assertTrue(snoozed);
    }

    @Test
    public void alertsWhenTheCompanionsNotificationStoreChanges() {
        ContentValues event = new ContentValues();
        event.put("sourceId", 1);
        event.put("readStatus", "false");
        event.put("packageName", "com.example.chat");
        // The SourceEvent provider is the one Phone installs with the companion app before the app
        // starts; one unread event from it gives one alert.
        mApp.getContentResolver().insert(SourceEvent.URI, event);
        Host.run(mBand);
        assertEquals(1, alerts());

        // The event read on the phone leaves nothing unread to alert of.
        event.put("readStatus", "true");
        mApp.getContentResolver().update(SourceEvent.URI, event, null, null);
        Host.run(mBand);
        assertEquals(1, alerts());
    }
}
