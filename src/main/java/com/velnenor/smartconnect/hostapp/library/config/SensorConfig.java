package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

/**
 * Configuration class for the sensors configuration.
 */
public abstract class SensorConfig {

    /**
     * @return from 0 and up.
     * The id of the sensor, must be unique for device.
     */
    public abstract int getId();

    /**
     * @return the sensor name
     */
    public abstract String getName();

    /**
     * @return the sensor type and the data it is sending
     * @see SensorTypeConfig
     */
    public abstract SensorTypeConfig getSensorTypeConfig();

    /**
     * @return the resolution of the sensor data.
     * Example: the sensor data has 1 decimal place and therefore its resolution is 0.1f
     */
    public abstract float getResolution();

    /**
     * @see android.hardware.Sensor#getMaximumRange()
     * @return the maximum range of the sensor output
     */
    public abstract float getMaxRange();

    /**
     * @see android.hardware.Sensor#getMinDelay()
     * @return the minimum delay of the sensor.
     */
    public abstract int getMinimumDelay();

    /**
     * @return does the sensor have interrupt enabled
     */
    public abstract boolean supportsInterruptMode();

    /**
     * sensorTypeId must refer to the row built from this sensor's SensorTypeConfig, so that row
     * has to exist first. getId() must be unique per device.
     */
    public ContentValues getContentValues(int registrationId, int sensorTypeId) {

        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("sensorId", getId());
        cv.put("sensorTypeId", sensorTypeId);
        cv.put("resolution", getResolution());
        cv.put("minimumDelay", getMinimumDelay());
        cv.put("maximumRange", getMaxRange());
        cv.put("sensorInterrupt", supportsInterruptMode());
        cv.put("name", getName());
        return cv;
    }

}
