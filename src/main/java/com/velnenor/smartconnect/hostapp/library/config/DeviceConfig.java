package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

/**
 * Configuration class for the accessory configuration.
 **/
public abstract class DeviceConfig {

    /**
     * @return The model name of this accessory
     */
    public abstract String getModel();

    /**
     * @return The accessory type name
     */
    public abstract String getType();

    /**
     * @return optional: The accessory sub type name
     */
    public abstract String getSubType();

    /**
     * @return optional: The marketing name for users
     */
    public abstract String getMarketingName();

    /**
     * @return The vendor name of this accessory
     */
    public abstract String getVendor();

    /**
     * @return the firmware version of the accessory.
     */
    public abstract String getFirmwareVersion();

    /**
     * @return Does the device have a vibrator
     */
    public abstract boolean hasVibrator();

    /**
     * @return the configuration object
     * @see BluetoothConfig
     */
    public abstract BluetoothConfig getBluetoothConfig();

    /**
     * @return the configuration object
     * @see DisplayConfig
     */
    public abstract DisplayConfig getDisplayConfig();

    /**
     * @return a list of sensor configurations
     * @see SensorConfig
     * @see SensorTypeConfig
     */
    public abstract SensorConfig[] getSensorConfigs();

    /**
     * The tap configurations
     * @return a list of accessory tap/slide configurations
     * @see TapConfig
     */
    public abstract TapConfig[] getTapConfigs();

    /**
     * The list of capabilities
     * @see DeviceCapabilityConfig
     * @return A list of capabilities the device has.
     */
    public abstract DeviceCapabilityConfig[] getDeviceCapabilityConfig();
    /**
     * Input configurations of the accessory; each one's rows come from InputConfig.
     */
    public abstract InputConfig[] getInputConfigs();

    /**
     * Builds the main accessory row; unlike the other configs, the registration id goes under
     * "hostAppId". Sub-configs such as Bluetooth, display and sensors are not included and produce
     * their own rows.
     */
    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("hostAppId", registrationId);
        cv.put("model", getModel());
        cv.put("type", getType());
        cv.put("subType", getSubType());
        cv.put("marketingName", getMarketingName());
        cv.put("vendor", getVendor());
        cv.put("firmwareVersion", getFirmwareVersion());
        cv.put("vibrator", hasVibrator());
        return cv;
    }



}
