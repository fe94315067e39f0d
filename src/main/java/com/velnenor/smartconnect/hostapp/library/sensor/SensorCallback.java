package com.velnenor.smartconnect.hostapp.library.sensor;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;

/**
 * Materials that are to receive request for sensor has to implement this interface.
 *
 */
public interface SensorCallback {

    /**
     * This method is invoked when a sensor start is requested. If the sensor is successfully
     * started and events on the sensor are about to be sent, this method should return true.
     * Otherwise, if something prevents the sensor from being started, this method should
     * return false. If false is returned, any socket used for this sensor will be closed automatically
     * and the caller of this method will send an error message to the registered extension.
     *
     * @param extension The extension that requested the sensor start.
     * @param sensorId The identifier of the sensor to start.
     * @param rate The sample rate for the sensor.
     * @param interruptMode The interrupt mode.
     * @return true is returned if the sensor is successfully started.
     */
    public boolean onStartSensorRequested(final Extension extension, final int sensorId,
            final int rate, final int interruptMode);

    /**
     * This method is invoked when a sensor stop is requested.
     *
     * @param extension The extension that requested the sensor stop.
     * @param sensorId The identifier of the sensor to stop.
     */
    public void onStopSensorRequested(final Extension extension, final int sensorId);
}
