/*
 * Drives the app through a Robolectric phone in which the Host helper plays Android's part and a
 * simulated Band answers over Bluetooth, then checks what the app leaves behind. The checks cover
 * rows in the companion's registration tables, shared preferences, the foreground notification's
 * text, broadcasts and band writes. Each test starts from Host.boot in setUp and ends with
 * Host.shutdown, so that singletons and the connection service do not carry over. Host.run must
 * follow any step whose effect runs on a looper, a started service or the band, or the assertions
 * see stale state.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.band.Band;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.DeviceInformationProfile;
import com.velnenor.bluetoothleutils.profiles.GenericAccessProfile;
import com.velnenor.smartconnect.hostapp.ellis.debug.UnsupportedHardwareActivity;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectConstants;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class ConnectionTest {

    private EllisAppCore mApp;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() {
        Host.boot();
        mApp = (EllisAppCore) Host.context();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Returns the same band so that a test can create, launch and keep it in one expression.
     */
    private Band launch(Band band) {
        Host.connect(band);
        return band;
    }

    /**
     * Counts every row the app's provider returns for the table; the try-with-resources closes the
     * cursor even when an assertion fails afterwards.
     */
    private static int rows(Uri table) {
        try (Cursor c = Host.context().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads the status line from the foreground notification by inflating its RemoteViews into a
     * throwaway FrameLayout; if no notification with that id is posted, status is null and the
     * call throws.
     */
    private String statusText() {
        Notification status = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE))
                .getNotification(EllisAppCore.FOREGROUND_NOTIFICATION_ID);
        View view = status.contentView.apply(mApp, new FrameLayout(mApp));
        return ((TextView) view.findViewById(R.id.notification_text)).getText().toString();
    }

    /**
     * Broadcasts pile up over a test, so the loop keeps the last battery-status intent, which
     * answers the latest query; it returns null when none was sent.
     */
    private Intent batteryAnswer() {
        Intent answer = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (SmartConnectConstants.Battery.ACTION_BATTERY_STATUS.equals(intent.getAction())) {
                answer = intent;
            }
        }
        return answer;
    }

    /**
     * Sending only queues the broadcast; Host.run then idles every looper and delivers any service
     * start the receivers make, so their effects are in place before the next assertion.
     */
    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        Host.run();
    }

    /**
     * Exactly one row is expected in each single-entry table; taps and capabilities are passed in
     * because their counts come from the app's configuration and are read at start.
     */
    private static void assertRegisteredOnce(int taps, int capabilities) {
        assertEquals(1, rows(Registration.HostApp.URI));
        assertEquals(1, rows(Registration.Device.URI));
        assertEquals(1, rows(Registration.Sensor.URI));
        assertEquals(1, rows(Registration.SensorType.URI));
        assertEquals(taps, rows(Registration.Tap.URI));
        assertEquals(1, rows(DeviceInfo.Bluetooth.URI));
        assertEquals(capabilities, rows(DeviceInfo.DeviceCapability.URI));
    }

    @Test
    public void registersWithTheCompanionAtStartAndOnlyOnce() {
        // Registration happens at app start, so only the loopers need to run here; no band is
        // connected yet.
        Host.run();
        int taps = rows(Registration.Tap.URI);
        int capabilities = rows(DeviceInfo.DeviceCapability.URI);
        assertTrue(taps > 0 && capabilities > 0);
        assertRegisteredOnce(taps, capabilities);
        boolean requested = false;
        // The register request is only looked for among the sent broadcasts; it may appear more
        // than once without failing.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            requested |= intent.getAction().equals(
                    "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST");
        }
        assertTrue(requested);

        // Connecting and then registering again must leave the same row counts taken at start,
        // which shows a later registration replaces rows rather than adding them.
        launch(new Band("5.1.0"));
        // After the launch, the Bluetooth device-info row carries the band's address.
        try (Cursor c = mApp.getContentResolver().query(DeviceInfo.Bluetooth.URI, null, null,
                null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Band.ADDRESS, c.getString(c.getColumnIndexOrThrow("address")));
        }
        SmartConnectUtils.registerHostApp(mApp, mApp.getHostAppConfig(), mApp.getDeviceConfig(),
                mApp.getDeviceConfigVersion(), mApp);
        Host.run();
        assertRegisteredOnce(taps, capabilities);
    }

    @Test
    @Config(application = EllisAppCore.class)
    public void triesAFailedRegistrationAgain() {
        // The companion's registration store can't be reached, so the registration fails.
        SmartConnectUtils.registerHostApp(mApp, mApp.getHostAppConfig(), mApp.getDeviceConfig(),
                mApp.getDeviceConfigVersion(), mApp);
        // The failed attempt must leave the registration marked as still needing an update, so
        // that a later pass tries it again.
        Host.run();
        assertTrue(SmartConnectUtils.isRegistrationUpdateNeeded(mApp,
                mApp.getDeviceConfigVersion()));
    }

    @Test
    public void retriesAFailedAppearanceRead() {
        Band band = new Band("5.1.0");
        band.failNextRead(GenericAccessProfile.APPEARANCE_UUID);
        launch(band);
        // The status text only reaches "Day mode" when the session has started, so it shows that
        // the connection went on after the failed appearance read.
        assertEquals("Day mode", statusText());
    }

    @Test
    public void givesUpOnABandWhoseServicesAreNeverFound() {
        Band band = new Band("5.1.0");
        band.failDiscovery();
        launch(band);
        // Retries every 15 s, one forced reconnect, then the link is dropped.
        for (int retry = 0; retry < 8; retry++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
            Host.run(band);
        }
        // Eight 15-second steps move the clock 120 s; the discovery count taken here must not grow
        // during a further 60 s, which shows the app stopped trying.
        int discoveries = band.discoveries();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        Host.run(band);
        assertEquals(discoveries, band.discoveries());
        assertFalse(mApp.isConnected());
    }

    @Test
    public void launchConnectsAndStartsTheBandsSession() {
        Band band = launch(new Band("5.1.0"));

        assertTrue(mApp.isConnected());
        assertEquals(Band.NAME, mPreferences.getString("preference_device_name", null));
        assertEquals("5.1.0", mPreferences.getString("preference_device_firmware_version", null));
        // 80 is the level the new band reports here; after setBattery(42) and a run, the app's
        // stored level follows the band without a new connection.
        assertEquals(80, mApp.getBatteryLevel());
        assertEquals(1, band.written(AHServiceProfile.CURRENT_TIME_UUID).size());
        assertTrue(band.notifying(AHServiceProfile.DATA_UUID));
        assertTrue(band.notifying(AHServiceProfile.EVENT_UUID));
        // Mode 0 pairs with the "Day mode" status text; the NFC tips on the start screen stay
        // hidden once a band is connected.
        assertEquals(0, mApp.getMode());
        assertEquals("Day mode", statusText());
        MainPreferences start = Screens.start();
        assertEquals(View.GONE, start.findViewById(R.id.nfc_tips_layout).getVisibility());

        band.setBattery(42);
        Host.run(band);
        assertEquals(42, mApp.getBatteryLevel());
    }

    @Test
    public void reconnectsAfterBluetoothBootOrALostLinkAndForgetsAnUnbondedBand() {
        Band band = launch(new Band("5.1.0"));
        // The same intent is sent several times; each putExtra replaces EXTRA_STATE, so the
        // broadcasts below carry OFF, then OFF, then ON in turn.
        Intent bluetooth = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        broadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(mApp.isConnected());
        // With Bluetooth off the link is gone; the boot broadcast followed by a band run is enough
        // for the app to connect again.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.run(band);
        assertTrue(mApp.isConnected());

        broadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        broadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.run(band);
        assertTrue(mApp.isConnected());

        // After a dropped link the app reconnects by itself within one run.
        band.dropLink();
        Host.run(band);
        assertTrue(mApp.isConnected());

        BluetoothDevice device =
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Band.ADDRESS);
        // A bond going from BONDED to NONE makes the app disconnect and erase the stored band
        // address, so it does not try to reconnect.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Host.run(band);
        assertFalse(mApp.isConnected());
        assertNull(mPreferences.getString("preference_device_mac_address", null));
    }

    @Test
    public void answersTheCompanionsBatteryQuery() {
        Intent query = new Intent(SmartConnectConstants.Battery.ACTION_QUERY_BATTERY_STATUS);
        broadcast(query);
        // With no band, the answer carries -1; the default passed to getIntExtra is 0, so -1
        // proves the app set the value itself.
        assertEquals(-1, batteryAnswer().getIntExtra(
                SmartConnectConstants.Battery.EXTRA_BATTERY_LEVEL, 0));

        launch(new Band("5.1.0"));
        broadcast(query);
        Intent answer = batteryAnswer();
        assertEquals(80, answer.getIntExtra(SmartConnectConstants.Battery.EXTRA_BATTERY_LEVEL, 0));
        assertEquals(Band.ADDRESS,
                answer.getStringExtra(SmartConnectConstants.EXTRA_SC_ACC_ADDRESS));
    }

    @Test
    public void rebuildsTheStatusNotificationWhenTheLocaleChanges() {
        Band band = launch(new Band("5.1.0"));
        // The event the band sends moves the app out of day mode, which the final assertion shows
        // as "Night mode".
        band.event(3, 1, 0);
        Host.run(band);
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("Night mode", statusText());
    }

    @Test
    public void stopsAtABandWithUnsupportedHardware() {
        Band band = new Band("5.1.0");
        // The hardware revision is replaced before launch, so the app reads "SP1" during its first
        // connection.
        band.set(DeviceInformationProfile.HARDWARE_REVISION_UUID,
                "SP1".getBytes(StandardCharsets.UTF_8));
        launch(band);
        assertEquals(UnsupportedHardwareActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // No current-time write means the session setup never began after the unsupported-hardware
        // screen was started.
        assertEquals(0, band.written(AHServiceProfile.CURRENT_TIME_UUID).size());
    }
}
