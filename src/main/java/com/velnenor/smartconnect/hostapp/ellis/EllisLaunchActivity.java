/*
 * Launch activity with no screen of its own. It reads the stored device address, id and NFC flag
 * from the application, asks BLEConnectionService to create a connection, and then closes.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.library.HostAppCore;
import com.velnenor.smartconnect.hostapp.library.HostAppLaunchActivity;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * The EllisLaunchActivity is the main launch activity.
 * This activity initiates the bluetooth connection to Ellis.
 */
public class EllisLaunchActivity extends HostAppLaunchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be a HostAppCore, or this cast throws ClassCastException.
        HostAppCore appCore = (HostAppCore) getApplication();
        final String deviceAddress = appCore.getDeviceAddress();
        final long deviceId = appCore.getSmartConnectDeviceId();
        final boolean startedViaNfc = appCore.getStartedViaNfc();
        // With no stored address, no service is started; the activity still finishes below.
        if (deviceAddress != null) {
            HostAppLog.d("Starting host service with device address: %s, id: %d", deviceAddress,
                    deviceId);
            Intent connect = new Intent(this, BLEConnectionService.class);
            connect.setAction("com.velnenor.smartconnect.hostapp.ellis.action.createConnection");
            connect.putExtra("Address", deviceAddress);
            connect.putExtra("DeviceId", deviceId);
            connect.putExtra("ViaNFC", startedViaNfc);
            startService(connect);
        } else {
            HostAppLog.d("Cannot start host service since address is null");
        }
        finish();
    }
}
