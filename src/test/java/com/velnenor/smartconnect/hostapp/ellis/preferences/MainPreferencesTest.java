/*
 * Checks the main settings header list and the controls built into its rows. The first test reads
 * every header title and shows the NFC tips banner only while the band is disconnected. It also
 * checks that a row reused for another header drops its next-alarm line. The second test flips
 * each row's control and reads default preferences to see what was written. App-side settings are
 * written at once, while the band's own settings open OfflineChangesFragment and stay unchanged
 * until the app is connected.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationAccessDialog;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPreferencesTest {

    @Test
    public void showsTheHeadersAndTheDisconnectedBanner() {
        MainPreferences screen = Screens.start();
        ListView list = screen.getListView();
        StringBuilder titles = new StringBuilder();
        // Builds each header row from the adapter in order and joins the titles with semicolons.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.title)).getText()).append(';');
        }
        // The alarm notification header is for the phone maker's clock only.
        assertEquals("Auto night mode;Notifications;Smart wake-up alarms;Out-of-range alert;"
                + "Incoming calls;Applications;Usage tips;", titles.toString());
        // While disconnected, the tips banner is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nfc_tips_layout).getVisibility());

        ((EllisAppCore) screen.getApplication()).setConnectionState(true);
        // After connecting, a new screen is started, and its banner is hidden.
        screen = Screens.start();
        assertEquals(View.GONE, screen.findViewById(R.id.nfc_tips_layout).getVisibility());

        // A row that showed the next alarm's days shows none when reused for another header.
        Host.ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        // The provider is registered before the helper is built, so alarms are read and saved
        // through it. Enabling the first stored alarm gives the alarm header a next-alarm line.
        SmartWakeUpHelper alarms = new SmartWakeUpHelper(Host.context());
        SmartWakeUpAlarm alarm = alarms.getSmartWakeUpAlarms()[0];
        alarm.setEnabled(true);
        alarms.saveSmartWakeUpAlarm(alarm);
        screen = Screens.start();
        // This is the alarm header's row, which now shows its extra summary.
        View row = Screens.headerRow(screen, R.id.header_smartband_alarm_settings);
        assertEquals(View.VISIBLE, row.findViewById(R.id.extra_summary).getVisibility());
        list = screen.getListView();
        // The alarm row is passed as the recycled view for the Applications header, as a scrolling
        // list would do.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PreferenceActivity.Header) list.getAdapter().getItem(i)).id
                    == R.id.header_applications_settings) {
                list.getAdapter().getView(i, row, list);
            }
        }
        assertEquals("Applications", ((TextView) row.findViewById(android.R.id.title)).getText());
        // The reused row must hide the extra summary it showed before; otherwise the Applications
        // header would show alarm days.
        assertEquals(View.GONE, row.findViewById(R.id.extra_summary).getVisibility());
    }

    @Test
    public void headerControlsWriteTheirSettingsAndNeedTheBandForItsOwn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Host.context());
        MainPreferences screen = Screens.start();

        // The incoming-call setting belongs to the app, so one click writes false over the default
        // of true without any band.
        Screens.headerRow(screen, R.id.header_incoming_call_setting_checkbox)
                .findViewById(R.id.header_setting).performClick();
        assertFalse(preferences.getBoolean("preference_notification_incomming_call", true));

        Switch notifications = (Switch) Screens.headerRow(screen,
                R.id.header_incoming_notification_switch).findViewById(R.id.switchWidget);
        // Turning notifications on saves the setting and asks for notification access through
        // NotificationAccessDialog.
        notifications.setChecked(true);
        assertTrue(preferences.getBoolean("preference_notifications", false));
        assertNotNull(Screens.dialog(screen, NotificationAccessDialog.TAG));

        // Out of range and auto night mode are the band's own settings.
        View outOfRange = Screens.headerRow(screen, R.id.header_out_of_rage_alert_checkbox);
        // While disconnected the click is refused: the offline dialog appears and the checkbox
        // stays unchecked.
        outOfRange.findViewById(R.id.header_setting).performClick();
        assertNotNull(Screens.dialog(screen, OfflineChangesFragment.TAG));
        assertFalse(((CheckBox) outOfRange.findViewById(R.id.checkboxWidget)).isChecked());
        Switch autoNight = (Switch) Screens.headerRow(screen, R.id.header_auto_night_mode_switch)
                .findViewById(R.id.switchWidget);
        // The switch flips straight back, and the preference keeps false.
        autoNight.setChecked(true);
        assertFalse(autoNight.isChecked());
        assertFalse(preferences.getBoolean("preference_auto_night_mode", false));

        ((EllisAppCore) screen.getApplication()).setConnectionState(true);
        // After connecting, the rows are fetched again, and the same controls now write true.
        outOfRange = Screens.headerRow(screen, R.id.header_out_of_rage_alert_checkbox);
        outOfRange.findViewById(R.id.header_setting).performClick();
        assertTrue(preferences.getBoolean("preference_security_lost_warning", false));
        ((Switch) Screens.headerRow(screen, R.id.header_auto_night_mode_switch)
                .findViewById(R.id.switchWidget)).setChecked(true);
        assertTrue(preferences.getBoolean("preference_auto_night_mode", false));
    }
}
