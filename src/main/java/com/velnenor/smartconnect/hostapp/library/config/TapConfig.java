package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

/**
 * Configuration class for the configuration of tap and side tap detection
 */
public abstract class TapConfig {

    /**
     * @return Defines which tap/slide combinations the accessory is capable of detecting.
     */
    public abstract int getAction();

    /**
     * One row per tap configuration; a device can register several actions.
     */
    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("action", getAction());
        return cv;
    }


}
