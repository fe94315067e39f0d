/*
 * Ties the sensor and control managers to this service's lifecycle. onCreate sets up each shared
 * singleton and registers its intent receivers, and onDestroy unregisters them. Each manager is
 * handled only when the app config asks for its API version above zero.
 */
package com.velnenor.smartconnect.hostapp.library.service;

import android.app.Service;

import com.velnenor.smartconnect.hostapp.library.HostAppCore;
import com.velnenor.smartconnect.hostapp.library.control.ControlManager;
import com.velnenor.smartconnect.hostapp.library.sensor.SensorManager;

/**
 * Service for SDK services.
 */
public abstract class HostAppService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast assumes the application class is a HostAppCore; any other application makes it
        // throw ClassCastException.
        HostAppCore core = (HostAppCore) getApplication();

        if (core.getHostAppConfig().requiresSensorAPIVersion() > 0) {
            SensorManager sensorManager = SensorManager.getInstance();
            // The manager is given the extension manager, callback and sensor configs before its
            // receivers are registered.
            sensorManager.init(core.getExtensionManager(), core.getSensorCallback(),
                    core.getDeviceConfig().getSensorConfigs());
            sensorManager.registerIntentReceivers(getApplicationContext());
        }

        if (core.getHostAppConfig().requiresControlAPIVersion() > 0) {
            ControlManager controlManager = ControlManager.getInstance();
            controlManager.init(core.getExtensionManager(), core.getControlCallback());
            controlManager.registerIntentReceivers(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HostAppCore core = (HostAppCore) getApplication();

        // These repeat the checks in onCreate, so as long as the config returns the same versions,
        // only managers registered there are unregistered here.
        if (core.getHostAppConfig().requiresSensorAPIVersion() > 0) {
            SensorManager sensorManager = SensorManager.getInstance();
            sensorManager.unregisterSensorIntentReceivers();
        }
        if (core.getHostAppConfig().requiresControlAPIVersion() > 0) {
            ControlManager controlManager = ControlManager.getInstance();
            controlManager.unregisterIntentReceivers();
        }
    }
}
