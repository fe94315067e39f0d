/*
 * Exercises the app's debug screen against a connected simulated Band by clicking its list items
 * by label and checking the values shown or the bytes written to the band. setUp boots the phone,
 * enables the host log, connects the band and opens DebugActivity, then keeps the DebugFragment's
 * list. click, shown and press each finish by idling the main looper and running Host with the
 * band, so dialog results and band writes are in place when a test asserts. Host.shutdown in
 * tearDown clears the singletons between tests.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.DropBoxManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.AHSLedConfig;
import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.AHSVibrationConfig;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugActivity;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugAcc;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugDialog;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugFragment;
import com.velnenor.smartconnect.hostapp.ellis.debug.NotificationActivity;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class DebugCommandsTest {

    private EllisAppCore mApp;
    private Band mBand;
    private DebugActivity mDebug;
    private ListView mList;

    @Before
    public void setUp() throws IOException {
        mApp = (EllisAppCore) Host.context();
        Host.boot();
        // The empty hostapp_debug file is created before HostAppLog.initHostAppLog runs;
        // createNewFile returns false without error when the file already exists, and that result
        // is ignored.
        mApp.getFileStreamPath("hostapp_debug").createNewFile();
        HostAppLog.initHostAppLog(mApp);
        mBand = new Band("5.1.0");
        Host.connect(mBand);
        mDebug = (DebugActivity) Screens.show(new Intent(mApp, DebugActivity.class));
        // The list is taken from the fragment the activity shows; a test that swaps fragments must
        // read it again.
        mList = ((DebugFragment) Screens.fragment(mDebug)).getListView();
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Matches rows by the exact text of android.R.id.text1, building a fresh row view for each
     * index; after the click, the main looper runs the UI response and the band run carries any
     * write it triggered.
     */
    private void click(String item) {
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            TextView row = (TextView) mList.getAdapter().getView(i, null, mList)
                    .findViewById(android.R.id.text1);
            if (row.getText().toString().equals(item)) {
                mList.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                Host.run(mBand);
                return;
            }
        }
        // Fails the test with the missing label, so a renamed menu item shows up by name.
        throw new AssertionError("no item " + item);
    }

    /**
     * The clicked item must start DebugDialog; the returned string joins its title and data
     * extras, for example "Battery Level: 80".
     */
    private String shown(String item) {
        click(item);
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DebugDialog.class.getName(), dialog.getComponent().getClassName());
        Screens.show(dialog);
        return dialog.getStringExtra("dialog_title") + ": "
                + dialog.getStringExtra("dialog_data_string");
    }

    /**
     * Looks up the dialog fragment shown under the tag; it throws a ClassCastException if that
     * fragment's dialog is not an AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) Screens.dialog(mDebug, tag).getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        Host.run(mBand);
    }

    @Test
    public void showsTheBandsValues() {
        assertEquals("Protocol Version: 1", shown("Get Protocol Version"));
        assertEquals("Mode: Day", shown("Get Mode"));
        assertTrue(shown("Get current Time").startsWith("Current Time: "));
        assertEquals("Battery Level: 80", shown("Get Battery Level"));
    }

    @Test
    public void sendsTheBandItsCommands() {
        click("Change Mode");
        AlertDialog modes = dialog("DebugModeDialog");
        // Item 1 of the mode list is written to the band as the single byte 1.
        modes.getListView().performItemClick(null, 1, 1);
        Host.run(mBand);
        assertArrayEquals(new byte[]{1}, mBand.value(AHServiceProfile.MODE_UUID));

        click("Set Step Goal");
        AlertDialog goal = dialog("DebugGoalDialog");
        // The goal dialog's first EditText holds the step count; 8000 must reach the band as a
        // 4-byte value built the same way as Band.uint(8000, 4).
        firstEditText(goal.getWindow().getDecorView()).setText("8000");
        press(goal, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(Band.uint(8000, 4), mBand.value(AHServiceProfile.USER_TARGET_UUID));

        click("Send Factory reset");
        // Factory reset is a single click with no confirmation; the control point then holds the
        // byte 255.
        assertArrayEquals(new byte[]{(byte) 255},
                mBand.value(AHServiceProfile.AHS_CONTROL_POINT_UUID));

        click("Force Accessory Crash");
        // The crash command needs the dialog's positive button; the band's crash report then lands
        // in the DropBox under somc_acc_entry, read here up to 1000 characters and printed if the
        // check fails.
        press(dialog("ControlPointDialog"), DialogInterface.BUTTON_POSITIVE);
        DropBoxManager.Entry report = ((DropBoxManager) mApp.getSystemService(
                Context.DROPBOX_SERVICE)).getNextEntry("somc_acc_entry", 0);
        String text = report.getText(1000);
        assertTrue(text, text.contains("type: crash") && text.contains("filename: main.c:42"));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void testsNotificationsAndTheAccelerometer() {
        click("Send notification");
        NotificationActivity notification = (NotificationActivity) Screens.next(mDebug);
        // The options menu is filled by calling onCreateOptionsMenu on a RoboMenu, so findItem can
        // find the send item.
        RoboMenu menu = new RoboMenu(notification);
        notification.onCreateOptionsMenu(menu);
        // An empty field sends nothing.
        EditText vibration = (EditText) notification.findViewById(R.id.vib_duration);
        vibration.setText("");
        notification.onOptionsItemSelected(menu.findItem(R.id.send));
        Host.run(mBand);
        assertTrue(mBand.written(AHServiceProfile.NOTIFICATION_UUID).isEmpty());
        vibration.setText("400");
        notification.onOptionsItemSelected(menu.findItem(R.id.send));
        Host.run(mBand);
        // The expected bytes come from the same config classes the app uses: three LEDs with
        // indices 0 to 2 and equal settings, and a 400 vibration value.
        AHSLedConfig[] leds = new AHSLedConfig[3];
        for (int led = 0; led < 3; led++) {
            leds[led] = new AHSLedConfig(false, false, led, 3, 10, 0);
        }
        assertArrayEquals(new AHSNotificationConfig(
                new AHSVibrationConfig(false, false, 0, 400, 0), leds).getBytes(),
                mBand.value(AHServiceProfile.NOTIFICATION_UUID));

        click("Acc debug");
        DebugAcc acc = (DebugAcc) Screens.next(mDebug);
        // Pressing the interval button writes 100 as a 4-byte value to the accelerometer
        // characteristic, and the second button turns on its notifications.
        acc.findViewById(R.id.acc_interval_btn).performClick();
        acc.findViewById(R.id.acc_enable_notification_btn).performClick();
        Host.run(mBand);
        assertArrayEquals(Band.uint(100, 4), mBand.value(AHServiceProfile.ACCELEROMETER_DATA_UUID));
        assertTrue(mBand.notifying(AHServiceProfile.ACCELEROMETER_DATA_UUID));
    }

    @Test
    public void disconnectsScansConnectsAndSendsTheLog() {
        click("Disconnect");
        assertFalse(mApp.isConnected());

        click("Connect");
        BluetoothAdapter.LeScanCallback scan =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The band is reported twice by the scan, yet the device list must show one row, so
        // repeated results for one address are merged.
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Band.ADDRESS), -50,
                new byte[0]);
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Band.ADDRESS), -50,
                new byte[0]);
        ShadowLooper.idleMainLooper();
        ListView devices = ((android.app.ListFragment) Screens.fragment(mDebug)).getListView();
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        Host.run(mBand);
        assertTrue(mApp.isConnected());

        // Leaving the device list restores DebugFragment with a new view, so mList is read again
        // before clicking by label.
        mDebug.getFragmentManager().popBackStackImmediate();
        mList = ((DebugFragment) Screens.fragment(mDebug)).getListView();
        click("Send Log");
        Host.run(mBand);
        // Sending the log ends in an ACTION_SEND activity start, which here is the share chooser's
        // intent.
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }
}
