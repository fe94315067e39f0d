/*
 * Turns a sensor register intent from an extension into a call to
 * SensorManager.onStartSensorRequested, which checks control state and the sensor id, connects
 * that sensor's local socket and asks the sensor callback to start.
 * SensorManager.registerIntentReceivers creates and registers this receiver.
 */
package com.velnenor.smartconnect.hostapp.library.sensor;

import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionIntentReceiver;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;

/**
 * Class responsible for receiving the start sensor intent
 *
 */
public class StartSensorIntentReceiver extends ExtensionIntentReceiver {

    private final SensorManager mSensorManager;

    /**
     * Construct new StartSensorIntentReceiver.
     *
     * @param extensionManager The ExtensionManager.
     * @param sensorManager The SensorManager
     */
    public StartSensorIntentReceiver(final ExtensionManager extensionManager,
            final SensorManager sensorManager) {
        super(extensionManager);
        mSensorManager = sensorManager;
    }

    @Override
    public void onReceive(final Extension extension, final Intent intent) {
        // A missing sensor_id becomes 0, which SensorManager rejects with an error intent unless
        // some SensorConfig uses id 0.
        int sensorId = intent.getIntExtra("sensor_id", 0);
        String localServerSocketName
                = intent.getStringExtra("local_server_socket_name");
        int rate = intent.getIntExtra("requested_rate", 3);
        int interruptMode = intent.getIntExtra("interrupt_mode", 0);
        // The socket name comes before sensorId here, unlike the order the extras are read in.
        mSensorManager.onStartSensorRequested(extension, localServerSocketName, sensorId, rate, interruptMode);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER");
    }

}
