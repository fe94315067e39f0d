package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogProvider;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;

/**
 * Feeds events from a simulated band to the app and checks its reactions. A mode change updates
 * getMode and the text of the status notification. Taps in application mode dispatch media keys,
 * and a life bookmark is stored in the LifeLog provider and broadcast. A time event rewrites the
 * band's current time, and hardware events start the low battery screen or pull a log record into
 * the provider. setUp creates the hostapp_debug file and initializes HostAppLog before it boots
 * Host and connects a band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class BandEventsTest {

    private EllisAppCore mApp;
    private Band mBand;

    @Before
    public void setUp() throws IOException {
        mApp = (EllisAppCore) Host.context();
        mApp.getFileStreamPath("hostapp_debug").createNewFile();
        HostAppLog.initHostAppLog(mApp);
        Host.boot();
        mBand = new Band("5.1.0");
        Host.connect(mBand);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Event code, its value and a payload; Host.run lets the app's replies to the band complete
     * before any check.
     */
    private void event(int code, int value, int payload) {
        mBand.event(code, value, payload);
        Host.run(mBand);
    }

    /**
     * Reads the status notification's text by inflating its content view and finding the text
     * field.
     */
    private String statusText() {
        Notification status = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE))
                .getNotification(EllisAppCore.FOREGROUND_NOTIFICATION_ID);
        return ((TextView) status.contentView.apply(mApp, new FrameLayout(mApp))
                .findViewById(R.id.notification_text)).getText().toString();
    }

    @Test
    public void tapsInApplicationModeControlTheMediaPlayer() {
        event(3, 2, 0);
        assertEquals(2, mApp.getMode());
        assertTrue(statusText().startsWith("Application mode"));
        // Tap values 0, 1 and 2 map to play/pause, next and previous. Each tap dispatches two key
        // events, so the codes are checked at positions 0, 2 and 4 out of 6.
        event(0, 0, 0);
        event(0, 1, 0);
        event(0, 2, 0);
        List<KeyEvent> keys = shadowOf((AudioManager) mApp.getSystemService(
                Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(6, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(2).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, keys.get(4).getKeyCode());

        // Mode 1 is night mode, and it replaces the application mode text in the notification.
        event(3, 1, 0);
        assertEquals(1, mApp.getMode());
        assertEquals("Night mode", statusText());
    }

    @Test
    public void storesAndBroadcastsALifeBookmark() {
        // The payload is a time in the band's seconds; convertAHSSecondsToDate turns it into the
        // timestamp expected in both the database row and the broadcast.
        int seconds = 400000000;
        event(2, 0, seconds);
        long time = ProfileUtils.convertAHSSecondsToDate(seconds).getTime();
        try (Cursor c = mApp.getContentResolver().query(LifeLogProvider.CONTENT_URI, null,
                "activity_type = ?",
                new String[] {String.valueOf(Smartwear.Data.ACTIVITY_TYPE_LIFE_BOOKMARK)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(time, c.getLong(c.getColumnIndex("timestamp")));
        }
        Intent bookmark = null;
        // Keeps the last LIFE_BOOKMARK broadcast; if there is none, the extra lookups below fail
        // the test.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.velnenor.smartwear.action.LIFE_BOOKMARK".equals(sent.getAction())) {
                bookmark = sent;
            }
        }
        assertEquals(time, bookmark.getLongExtra("timestamp", 0));
        // The bookmark's identity is the band's address.
        assertEquals(Band.ADDRESS, bookmark.getStringExtra("identity"));
    }

    @Test
    public void answersHardwareAndTimeEvents() {
        int readsOfTime = mBand.written(AHServiceProfile.CURRENT_TIME_UUID).size();
        // Event code 5 makes the app write the current time to the band once.
        event(5, 0, 0);
        assertEquals(readsOfTime + 1, mBand.written(AHServiceProfile.CURRENT_TIME_UUID).size());

        // Event code 4 with value 2 starts the low battery screen.
        event(4, 2, 0);
        assertEquals(LowBatteryActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Queues a log record on the band; event 4 with value 1 then makes the app read it and
        // store it as a walk row, whose activity_data is checked below.
        mBand.log(new byte[] {0, 0, 0, 0, 0, 0x5a, 0x62, 0x02, 0, 0x01, 0, 12});
        event(4, 1, 0);
        try (Cursor c = mApp.getContentResolver().query(LifeLogProvider.CONTENT_URI, null,
                "activity_type = ?",
                new String[] {String.valueOf(Smartwear.Data.ACTIVITY_TYPE_WALK)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(12, c.getInt(c.getColumnIndex("activity_data")));
        }
    }
}
