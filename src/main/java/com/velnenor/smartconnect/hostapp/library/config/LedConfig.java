/*
 * Subclasses give an LED color value, which getContentValues stores under colors next to the
 * registration id under deviceId.
 */
package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

public abstract class LedConfig {

    /**
     * @return The LED colors
     */
    public abstract int getColors();

    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("colors", getColors());
        return cv;
    }



}
