/*
 * Checks the firmware update path of the app against a simulated Band that holds older firmware
 * and a newer image. connect launches the app, then opens each FirmwareDialogActivity the app
 * starts and runs the band after it, so the dialogs' choices drive the update. Outcomes are read
 * from the band's firmware, image and DFU writes, from the app's stored version, from the OTA
 * status events recorded through Idd, and from the dialog fragment shown. tearDown resets the
 * FirmwareDialogManager singleton, whose state would otherwise reach the next test.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.MessageLite;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.accessories.Ota;
import com.velnenor.accessories.iddprobe.domain.FotaStates;
import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.DFUProfile;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogState;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareLowBatteryDialog;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareUpdateAvailableDialog;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareUpdateCompleteDialog;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareUpdateFailedDialog;
import com.velnenor.smartconnect.hostapp.ellis.preferences.AboutFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class FirmwareUpdateTest {

    private EllisAppCore mApp;

    @Before
    public void setUp() {
        Host.boot();
        mApp = (EllisAppCore) Host.context();
    }

    @After
    public void tearDown() {
        Host.shutdown();
        FirmwareDialogManager.getInstance().setDialogState(FirmwareDialogState.NO_UPDATE);
    }

    /** Connects, and shows each firmware screen that the app opens while the phone runs. */
    private FirmwareDialogActivity connect(Band band) {
        Host.connect(band);
        FirmwareDialogActivity screen = null;
        Intent started;
        // Drains every started activity; those that are not firmware screens are dropped, and the
        // band run after each shown screen can start the next one, which the loop picks up.
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (FirmwareDialogActivity.class.getName().equals(
                    started.getComponent().getClassName())) {
                screen = (FirmwareDialogActivity) Screens.show(started);
                Host.run(band);
            }
        }
        // The last firmware screen shown is returned, or null when the app started none.
        return screen;
    }

    private static String lastOtaOutcome() {
        String outcome = null;
        // Events stay in order, so the loop keeps the result of the last OTA status, or null when
        // none was reported.
        for (MessageLite event : Idd.getEvents()) {
            if (event instanceof Ota.OTAStatus) {
                outcome = ((Ota.OTAStatus) event).getUpdateResult();
            }
        }
        return outcome;
    }

    private Band olderBand(int battery) {
        Band band = new Band("5.0.0");
        band.imageOf("5.1.0");
        band.setBattery(battery);
        // The battery value is set both on the band and as a 1-byte battery level characteristic,
        // so either read returns the same level.
        band.set(com.velnenor.bluetoothleutils.profiles.BatteryProfile.BATTERY_LEVEL_UUID,
                Band.uint(battery, 1));
        return band;
    }

    @Test
    public void updatesAnOlderBandOnConnect() {
        // A level of 10 still allows the update, while 5 in the low-battery test does not.
        Band band = olderBand(10);
        FirmwareDialogActivity screen = connect(band);

        assertEquals("5.1.0", band.firmware());
        assertFalse(band.inDfu());
        assertEquals("5.1.0", Utils.getDeviceFirmwareVersion(mApp));
        // At least two reads of the data characteristic show the app went back to reading the band
        // after the update.
        assertTrue(band.reads(AHServiceProfile.DATA_UUID) >= 2);
        assertEquals(FotaStates.OTA_DONE.toString(), lastOtaOutcome());
        assertNotNull(Screens.dialog(screen, FirmwareUpdateCompleteDialog.TAG));
        assertTrue(mApp.isConnected());
    }

    @Test
    public void anUpdateFromAboutFailsWhileTheBandIsAway() throws InterruptedException {
        // Storing 5.0.0 as the known firmware makes the About screen offer an update, though no
        // band is connected.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("preference_device_firmware_version", "5.0.0").commit();
        MainPreferences main = Screens.start();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        ListView rows = ((AboutFragment) Screens.fragment(Screens.next(main))).getListView();
        // The About list fills asynchronously, so the test waits for rows before clicking the item
        // at index 3.
        Screens.waitFor(() -> rows.getAdapter().getCount() != 0);
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        FirmwareDialogActivity screen = (FirmwareDialogActivity) Screens.show(
                shadowOf(mApp).getNextStartedActivity());
        ((AlertDialog) Screens.dialog(screen, FirmwareUpdateAvailableDialog.TAG).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No band is passed to Host.run, so the update can only fail and the failed dialog must be
        // shown.
        Host.run();
        assertNotNull(Screens.dialog(screen, FirmwareUpdateFailedDialog.TAG));
    }

    @Test
    public void resumesAnInterruptedImageTransferWhereTheBandLeftOff() throws IOException {
        Band band = olderBand(80);
        band.dropLinkAt(3000);
        connect(band);
        StringBuilder commands = new StringBuilder();
        for (byte[] command : band.written(DFUProfile.DFU_CONTROL_POINT_UUID)) {
            commands.append(command[0]).append(' ');
        }
        // Start, init, receipts, receive; after the cut: the size received, and no reset.
        assertEquals("1 2 8 3 7 ", commands.toString().substring(0, 10));
        assertFalse(commands.toString().contains("6"));
        byte[] image = band.image();
        // An image longer than 3000 bytes puts the cut in the middle of the transfer; a single
        // read of the raw firmware must fill the whole buffer before the bytes are compared.
        assertTrue(image.length > 3000);
        byte[] firmware = new byte[image.length];
        try (InputStream in = mApp.getResources().openRawResource(R.raw.firmware)) {
            assertEquals(image.length, in.read(firmware));
        }
        assertArrayEquals(firmware, image);
    }

    @Test
    public void retriesAnImageThatTheBandRefused() {
        Band band = olderBand(80);
        band.failValidation();
        connect(band);
        boolean refused = false;
        // The refusal must appear as an invalid-CRC status at some point, and the final version
        // shows a later attempt got through.
        for (MessageLite event : Idd.getEvents()) {
            refused |= event instanceof Ota.OTAStatus && FotaStates.OTA_INVALID_CRC.toString()
                    .equals(((Ota.OTAStatus) event).getUpdateResult());
        }
        assertTrue(refused);
        assertEquals("5.1.0", band.firmware());
    }

    @Test
    public void asksToChargeABandWithALowBattery() {
        Band band = olderBand(5);
        FirmwareDialogActivity screen = connect(band);
        assertNotNull(Screens.dialog(screen, FirmwareLowBatteryDialog.TAG));
        assertEquals("5.0.0", band.firmware());
        // With the update refused, the app also drops the connection and reports a low-battery
        // outcome.
        assertFalse(mApp.isConnected());
        assertEquals(FotaStates.OTA_BATTERY_LOW.toString(), lastOtaOutcome());
    }

    @Test
    public void resetsABandBelowFiveBeforeUpdatingIt() {
        Band band = new Band("4.0.1");
        connect(band);
        // The first write to the control point is 255, the same byte as the debug screen's factory
        // reset.
        assertArrayEquals(new byte[]{(byte) 255},
                band.written(AHServiceProfile.AHS_CONTROL_POINT_UUID).get(0));
    }
}
