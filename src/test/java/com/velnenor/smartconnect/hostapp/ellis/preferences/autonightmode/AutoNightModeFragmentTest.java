/*
 * Opens the auto night mode settings from the main header list, picks start and stop times through
 * the time picker dialog, and presses the Done view in the action bar. While the band is
 * disconnected, Done only shows OfflineChangesFragment and saves nothing. After the activity is
 * recreated the picked times are still there, and once the band is connected Done saves them
 * together with the enabled flag. AutoNightModeHelper then reads the saved times back.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.OfflineChangesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoNightModeFragmentTest {

    /**
     * Opens the picker from the given button, sets the time, confirms, and idles the main looper
     * so the button text reflects the choice.
     */
    private static void pickTime(Activity screen, int buttonId, int hour, int minute) {
        screen.findViewById(buttonId).performClick();
        TimePickerDialog picker = (TimePickerDialog) Screens.dialog(screen, "time_picker_dialog")
                .getDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savesTheChosenTimesOnlyWhileTheBandIsConnected() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Host.context());
        ActivityController<MainPreferences> controller =
                Robolectric.buildActivity(MainPreferences.class).setup();
        MainPreferences screen = Screens.openHeader(controller.get(),
                R.id.header_auto_night_mode_switch);
        assertTrue(Screens.fragment(screen) instanceof AutoNightModeFragment);

        pickTime(screen, R.id.auto_night_start_time_button, 23, 30);
        pickTime(screen, R.id.auto_night_stop_time_button, 6, 15);
        // The stop button shows the picked time before anything is saved.
        assertEquals("6:15 AM",
                ((Button) screen.findViewById(R.id.auto_night_stop_time_button)).getText());

        // Done is the action bar's custom view, not a menu item.
        screen.getActionBar().getCustomView().performClick();
        assertNotNull(Screens.dialog(screen, OfflineChangesFragment.TAG));
        // Nothing has been written: the start hour key is still absent.
        assertFalse(preferences.contains("preference_auto_night_mode_start_hour"));

        // The screen turns: the picked times stay, and the new bar has Done too.
        screen = controller.recreate().get();
        ((EllisAppCore) screen.getApplication()).setConnectionState(true);
        // Done on the recreated bar saves the times kept across recreation, 23:30 and 06:15.
        screen.getActionBar().getCustomView().performClick();
        assertTrue(preferences.getBoolean("preference_auto_night_mode", false));
        AutoNightModeHelper helper = new AutoNightModeHelper(Host.context());
        assertEquals(23, helper.getStartTime().getHour());
        assertEquals(30, helper.getStartTime().getMinute());
        assertEquals(6, helper.getStopTime().getHour());
        assertEquals(15, helper.getStopTime().getMinute());
        // After saving, the header list is shown only once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getListView().isShown());
    }
}
