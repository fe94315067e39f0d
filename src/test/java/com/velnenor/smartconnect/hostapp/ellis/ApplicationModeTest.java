package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sonyericsson.extras.liveware.Companion;
import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.ExtensionsListFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.MediaPlayerSettingsActivity;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.SelectActiveExtensionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests application mode, in which the band's events go to the active extension. A registered
 * camera extension is chosen on the Applications screen, and band mode changes and taps then reach
 * it as control broadcasts. Its stop request writes mode 0 to the band, and the mode is also left
 * when the timeout alarm fires or when the notification's button is pressed. Before each test,
 * setUp boots Host, registers the extension and connects a band running 5.1.0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class ApplicationModeTest {

    /**
     * Package that setUp registers as an extension; broadcasts are picked out by this name.
     */
    private static final String CAMERA = "com.example.camera";

    private EllisAppCore mApp;
    private Band mBand;

    @Before
    public void setUp() {
        Host.boot();
        mApp = (EllisAppCore) Host.context();
        Companion.registerExtension(mApp, CAMERA, "Camera");
        mBand = new Band("5.1.0");
        Host.connect(mBand);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Collects the actions of the broadcasts addressed to the camera, in send order and without
     * the common prefix, so "com.sonyericsson.extras.aef.control.START" becomes "control.START".
     */
    private List<String> sentToCamera() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (CAMERA.equals(sent.getPackage())) {
                actions.add(sent.getAction().replace("com.sonyericsson.extras.aef.", ""));
            }
        }
        return actions;
    }

    /**
     * Imitates a broadcast from the camera: it is addressed to this app and names the camera in
     * aea_package_name. Host.run then lets any band traffic that follows complete.
     */
    private void fromCamera(String action) {
        mApp.sendBroadcast(new Intent("com.sonyericsson.extras.aef." + action)
                .setPackage(mApp.getPackageName()).putExtra("aea_package_name", CAMERA));
        Host.run(mBand);
    }

    private void event(int code, int value) {
        mBand.event(code, value, 0);
        Host.run(mBand);
    }

    /**
     * Opens the Applications screen, clicks the active extension row, selects the first entry in
     * the dialog and confirms. It returns the first row under my extensions, which the caller
     * checks is the camera.
     */
    private Preference chooseCamera() throws InterruptedException {
        ExtensionsListFragment list = Screens.applications();
        MainPreferences screen = (MainPreferences) list.getActivity();
        PreferenceCategory mine =
                (PreferenceCategory) list.findPreference("preference_my_extensions");
        PreferenceCategory active =
                (PreferenceCategory) list.findPreference("preference_active_extension");
        Preference current = active.getPreference(0);
        current.getOnPreferenceClickListener().onPreferenceClick(current);
        AlertDialog choice = (AlertDialog) Screens.dialog(screen, SelectActiveExtensionDialog.TAG)
                .getDialog();
        ListView choices = choice.getListView();
        // Clicks the entry at position 0 with no view, which is enough to select it in the list.
        choices.performItemClick(null, 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(mBand);
        return mine.getPreference(0);
    }

    @Test
    public void runsTheActiveExtensionInApplicationMode() throws InterruptedException {
        Preference camera = chooseCamera();
        assertEquals("Camera", camera.getTitle());

        // Mode 2 is application mode, which makes the camera start and resume; the tap with value
        // 1 is then forwarded as a tap event.
        event(3, 2);
        event(0, 1);
        assertEquals("[control.START, control.RESUME, control.TAP_EVENT]",
                sentToCamera().toString());

        // Only senders that hold the host app permission are heard; Robolectric hands a
        // receiver the sender's context, so another app's broadcast can't be played here.
        List<String> permissions = new ArrayList<>();
        // Gathers the permission of every receiver registered for the start request action;
        // exactly one is expected.
        for (ShadowApplication.Wrapper receiver : shadowOf(mApp).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(
                    "com.sonyericsson.extras.aef.control.START_REQUEST")) {
                permissions.add(receiver.broadcastPermission);
            }
        }
        assertEquals("[" + Manifest.permission.HOSTAPP_PERMISSION + "]", permissions.toString());
        fromCamera("control.START_REQUEST");
        // The reply to the start request is the fourth broadcast to the camera, after the three
        // above.
        assertEquals("control.ERROR", sentToCamera().get(3));

        fromCamera("control.STOP_REQUEST");
        // The last value written to the mode characteristic is 0, so the stop request took the
        // band out of application mode.
        List<byte[]> modes = mBand.written(AHServiceProfile.MODE_UUID);
        assertArrayEquals(new byte[]{0}, modes.get(modes.size() - 1));
    }

    @Test
    public void leavesApplicationModeOnTimeoutOrFromTheNotification()
            throws InterruptedException {
        event(3, 2);
        // The mode writes so far are the baseline; each exit from application mode should add
        // exactly one.
        int modes = mBand.written(AHServiceProfile.MODE_UUID).size();
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Robolectric's clock stands still unless advanced, so the timeout alarm set on
            // entering application mode is exactly 15000 ms away.
            if (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() == 15000) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();
        // The timer's work runs on a thread of its own; the phone runs on once it is done.
        Thread.sleep(200);
        Host.run(mBand);
        assertEquals(modes + 1, mBand.written(AHServiceProfile.MODE_UUID).size());

        // Enters application mode again, this time to leave it through the notification's action
        // button.
        event(3, 2);
        Notification status = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE))
                .getNotification(EllisAppCore.FOREGROUND_NOTIFICATION_ID);
        // Inflating the notification's RemoteViews into real views lets the button's click handler
        // run.
        status.contentView.apply(mApp, new FrameLayout(mApp))
                .findViewById(R.id.notification_action_button).performClick();
        Host.run(mBand);
        assertEquals(modes + 2, mBand.written(AHServiceProfile.MODE_UUID).size());
    }

    @Test
    public void opensTheMediaPlayerSettings() throws InterruptedException {
        ExtensionsListFragment list = Screens.applications();
        MainPreferences screen = (MainPreferences) list.getActivity();
        PreferenceCategory mine =
                (PreferenceCategory) list.findPreference("preference_my_extensions");
        Preference player = null;
        // The last row titled "Media player" is kept; if there is none, player stays null and the
        // click below fails the test.
        for (int i = 0; i < mine.getPreferenceCount(); i++) {
            if ("Media player".equals(mine.getPreference(i).getTitle())) {
                player = mine.getPreference(i);
            }
        }
        player.getOnPreferenceClickListener().onPreferenceClick(player);
        // Returns the intent that the click started, which names the settings activity.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaPlayerSettingsActivity.class.getName(),
                settings.getComponent().getClassName());
        assertTrue(Screens.show(settings).findViewById(R.id.media_player_settings_text) != null);
    }
}
