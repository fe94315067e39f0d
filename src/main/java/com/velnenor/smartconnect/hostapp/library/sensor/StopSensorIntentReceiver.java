/*
 * Turns a sensor unregister intent into SensorManager.onStopSensorRequested, which tells the
 * sensor callback to stop and then closes that sensor's local socket.
 */
package com.velnenor.smartconnect.hostapp.library.sensor;

import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionIntentReceiver;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;

/**
 * Class responsible for receiving the stop sensor intents
 *
 */
public class StopSensorIntentReceiver extends ExtensionIntentReceiver {

    private final SensorManager mSensorManager;

    /**
     * Construct new StopSensorIntentReceiver.
     *
     * @param sensorManager The SensorManager.
     * @param extensionManager The ExtensionManager
     */
    public StopSensorIntentReceiver(final ExtensionManager extensionManager,
            final SensorManager sensorManager) {
        super(extensionManager);
        mSensorManager = sensorManager;
    }

    @Override
    public void onReceive(final Extension extension, final Intent intent) {
        // A missing sensor_id becomes 0, and the callback still receives it before close() logs an
        // unknown id and returns.
        int sensorId = intent.getIntExtra("sensor_id", 0);
        mSensorManager.onStopSensorRequested(extension, sensorId);
    }

    @Override
    public IntentFilter getIntentFilter() {
        // This action pairs with the REGISTER_LISTENER action in StartSensorIntentReceiver.
        return new IntentFilter("com.sonyericsson.extras.aef.sensor.UNREGISTER_LISTENER");
    }

}
