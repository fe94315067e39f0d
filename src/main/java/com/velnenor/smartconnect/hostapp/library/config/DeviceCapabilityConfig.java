/*
 * Subclasses supply one capability value, and getContentValues packs it with the registration id
 * into a ContentValues row keyed deviceId and capability.
 */
package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

public abstract class DeviceCapabilityConfig {

    /**
     * @return A value representing what capabilities the device has.
     */
    public abstract int getCapability();

    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("capability", getCapability());
        return cv;
    }


}
