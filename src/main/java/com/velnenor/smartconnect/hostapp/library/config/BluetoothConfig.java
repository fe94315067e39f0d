package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

/**
 * Configuration class for Bluetooth capabilities.
 */
public abstract class BluetoothConfig {

    /**
     * This method provides the bluetooth address specified for this device
     * @return The bluetooth address
     */
    public abstract String getAddress();

    /**
     * This method provides what bluetooth profile the accessory supports
     * @return The bluetooth profile of the device.
     */
    public abstract int getDeviceType();

    /**
     * Builds the row for this Bluetooth configuration, linked to the registration by the given id
     * under the key "deviceId".
     */
    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("address", getAddress());
        cv.put("devicetype", getDeviceType());
        return cv;
    }


}
