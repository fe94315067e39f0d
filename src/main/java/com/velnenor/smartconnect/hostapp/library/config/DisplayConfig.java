package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;

/**
 * Configuration class for the accessory display configuration
 */
public abstract class DisplayConfig {

    /**
     * @return The display width in pixels
     */
    public abstract int getDisplayWidth();

    /**
     * @return the display height in pixels
     */
    public abstract int getDisplayHeight();

    /**
     * @return the number of bits per channel
     */
    public abstract int getColors();

    /**
     * @return the refresh rate in Hz
     */
    public abstract int getRefreshRate();

    /**
     * @return the hardware latency in ms (worst case)
     */
    public abstract int getLatency();

    /**
     * @return does the accessory support tap touch
     */
    public abstract boolean hasTapTouch();

    /**
     * @return does the accessory support motion touch
     */
    public abstract boolean hasMotionTouch();

    /**
     * One display row per registration; the two touch flags are stored as booleans.
     */
    public ContentValues getContentValues(int registrationId) {
        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("width", getDisplayWidth());
        cv.put("height", getDisplayHeight());
        cv.put("colors", getColors());
        cv.put("refreshRate", getRefreshRate());
        cv.put("latency", getLatency());
        cv.put("tapTouch", hasTapTouch());
        cv.put("motionTouch", hasMotionTouch());
        return cv;
    }


}
