/*
 * Checks the About screen opened from the main settings menu. Its rows show the band firmware
 * version and address from preferences, the app version, an update entry and a licences entry. The
 * rows are filled in the background, so the test waits for the adapter before reading them. It
 * then clicks the licences and update rows. Finally it opens a fresh About screen and tears it
 * down before that screen's background work runs.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Asks the adapter for a new row view with nothing to recycle, so rows can be read without the
     * list being laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBandAndAppAndOpensTheNoticeAndTheUpdate() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("preference_device_firmware_version", "4.0.1")
                .putString("preference_device_mac_address", "00:11:22:AA:BB:CC").commit();
        MainPreferences main = Screens.start();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Activity screen = Screens.next(main);
        ListView list = ((AboutFragment) Screens.fragment(screen)).getListView();
        // Rows only arrive after the background work has run, so reading the adapter any earlier
        // would find it empty.
        Screens.waitFor(() -> list.getAdapter().getCount() != 0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(text(row(list, i), android.R.id.title)).append(": ")
                    .append(text(row(list, i), android.R.id.summary)).append(';');
        }
        assertEquals("Band firmware version: 4.0.1;App version: 1.0;"
                + "Band address: 00:11:22:AA:BB:CC;Update firmware: Check for a new band firmware;"
                + "Open source licences: ;", rows.toString());

        // Position 4 is the licences row, and clicking it shows the dialog tagged
        // OpenSourceDialog.
        list.performItemClick(row(list, 4), 4, 4);
        assertNotNull(Screens.dialog(screen, "OpenSourceDialog"));

        // Position 3 is the update row. It starts FirmwareDialogActivity with the same action that
        // the firmware screen's own test uses.
        list.performItemClick(row(list, 3), 3, 3);
        Intent update = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirmwareDialogActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("action.update_firmware", update.getAction());

        // Left at once, before the rows were built: they are built all the same.
        Queue<Runnable> background = Host.holdBackgroundTasks();
        // Background tasks are held first. The About activity that this click starts is built as a
        // MainPreferences and torn down before any held task runs, and runHeld then runs those
        // tasks after the screen is gone.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Robolectric.buildActivity(MainPreferences.class, shadowOf(main).getNextStartedActivity())
                .setup().pause().stop().destroy();
        Host.runHeld(background);
    }
}
