package com.velnenor.smartconnect.hostapp.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The device will be launched from this activity.
 */
public abstract class HostAppLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // Only intents carrying extras update the application state; the previous values remain
         // otherwise.
         super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null) {
            HostAppCore app = (HostAppCore) getApplication();
            Bundle extras = intent.getExtras();
            // Address is overwritten with null if the extra is absent.
            app.setDeviceAddress(extras.getString("Address"));
            //Store the id for the device, if one was passed.
            if (extras.containsKey("DeviceId")) {
                app.setDeviceId(extras.getLong("DeviceId"));
            }
            // Defaults to false when the extra is missing.
            app.setStartedViaNfc(extras.getBoolean("ViaNFC"));
        }
    }

}
