package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

public abstract class SensorTypeConfig {

    /**
     * @return the sensor type of the sensor.
     */
    public abstract String getType();

    /**
     * @return Does the sensor have a delicate data/calibration information
     */
    public abstract boolean hasDelicateData();

    /**
     * No device id here; sensors refer to this row through sensorTypeId.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("type", getType());
        cv.put("delicate_data", hasDelicateData());
        return cv;
    }


}
