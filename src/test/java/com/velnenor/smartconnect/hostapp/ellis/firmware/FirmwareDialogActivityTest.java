/*
 * Drives the firmware update screen through one outcome at a time. Each pass stores the band's
 * firmware version in default preferences, starts the activity with the update action, and presses
 * a button on a dialog found by its tag. It then checks that the activity is finishing and that
 * the shared FirmwareDialogManager is back at NO_UPDATE. The manager is a singleton whose state
 * outlives each activity, so every pass ends in close before the next open. The later steps set
 * the manager's state from the test to reach outcomes that the band would otherwise report.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDialogActivityTest {

    /**
     * This is the same instance the activity reads, so a state set here is the state the screen
     * reacts to.
     */
    private final FirmwareDialogManager mManager = FirmwareDialogManager.getInstance();

    /**
     * The version is stored before setup because the activity picks its first dialog while it is
     * created. Idling the main looper lets dialogs posted during startup appear before any lookup
     * by tag.
     */
    private static ActivityController<FirmwareDialogActivity> open(String bandVersion) {
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("preference_device_firmware_version", bandVersion).commit();
        ActivityController<FirmwareDialogActivity> controller = Robolectric.buildActivity(
                FirmwareDialogActivity.class,
                new Intent(Host.context(), FirmwareDialogActivity.class)
                        .setAction("action.update_firmware")).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static AlertDialog dialog(FirmwareDialogActivity screen, String tag) {
        return (AlertDialog) Screens.dialog(screen, tag).getDialog();
    }

    /**
     * The looper is idled after the click so that any dialog change the click posts has happened
     * before the next lookup.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The checks come first. Pausing, stopping and destroying then release the finished activity,
     * so the next open starts from a fresh one.
     */
    private void close(ActivityController<FirmwareDialogActivity> controller) {
        assertTrue(controller.get().isFinishing());
        assertEquals(FirmwareDialogState.NO_UPDATE, mManager.getDialogState());
        controller.pause().stop().destroy();
    }

    @Test
    public void leadsFromTheOfferThroughEachOutcome() {
        EllisAppCore app = (EllisAppCore) Host.context();

        ActivityController<FirmwareDialogActivity> upToDate = open("5.1.0");
        press(dialog(upToDate.get(), FirmwareNoUpdateDialog.TAG), DialogInterface.BUTTON_NEUTRAL);
        close(upToDate);

        // The band is connected at 5 percent battery, so accepting the offer leads to the
        // low-battery dialog rather than to the update.
        app.setConnectionState(true);
        app.setCurrentBatteryLevel(5);
        ActivityController<FirmwareDialogActivity> lowBattery = open("4.0.1");
        press(dialog(lowBattery.get(), FirmwareUpdateAvailableDialog.TAG),
                DialogInterface.BUTTON_POSITIVE);
        press(dialog(lowBattery.get(), FirmwareLowBatteryDialog.TAG),
                DialogInterface.BUTTON_NEUTRAL);
        close(lowBattery);

        // At 80 percent the same offer goes on to the life-log backup, shown with the progress
        // dialog.
        app.setCurrentBatteryLevel(80);
        ActivityController<FirmwareDialogActivity> update = open("4.0.1");
        FirmwareDialogActivity screen = update.get();
        press(dialog(screen, FirmwareUpdateAvailableDialog.TAG), DialogInterface.BUTTON_POSITIVE);
        assertEquals(FirmwareDialogState.LIFELOG_BACKUP, mManager.getDialogState());
        assertNotNull(Screens.dialog(screen, FirmwareProgressDialog.TAG));

        // The looper must idle after each state change made from outside. Only then does the
        // activity swap in the dialog that matches the new state.
        mManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP_FAILED);
        ShadowLooper.idleMainLooper();
        press(dialog(screen, FirmwareBackupFailedDialog.TAG), DialogInterface.BUTTON_POSITIVE);
        assertEquals(FirmwareDialogState.FIRMWARE_UPDATING, mManager.getDialogState());

        mManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_FAILED);
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.dialog(screen, FirmwareUpdateFailedDialog.TAG));
        // The screen turns, and the update completes meanwhile: its dialog replaces the other.
        Bundle saved = new Bundle();
        // The state changes while no activity exists. The rebuilt one must therefore show the
        // completed dialog from the manager's state and not restore the failed one from the
        // bundle.
        update.saveInstanceState(saved).pause().stop().destroy();
        mManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_COMPLETE);
        update = Robolectric.buildActivity(FirmwareDialogActivity.class, screen.getIntent())
                .setup(saved);
        screen = update.get();
        assertNull(Screens.dialog(screen, FirmwareUpdateFailedDialog.TAG));
        press(dialog(screen, FirmwareUpdateCompleteDialog.TAG), DialogInterface.BUTTON_NEUTRAL);
        close(update);
    }
}
