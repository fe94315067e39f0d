/*
 * Describes one accessory input as two ContentValues rows: getKeyPadContentValues holds only the
 * type, and getInputContentValues holds the enabled flag with a registration id and a key pad id
 * that the caller passes in.
 */
package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;
import android.content.Context;

public abstract class InputConfig {

    /**
     * @return Is it enabled or disabled.
     */
    public abstract boolean isEnabled();

    /**
     * @return the type of the input
     */
    public abstract String getType();

    public ContentValues getKeyPadContentValues(Context context) {

        ContentValues cv = new ContentValues();
        cv.put("type", getType());
        return cv;
    }

    public ContentValues getInputContentValues(int registrationId, int keyPadId) {

        ContentValues cv = new ContentValues();
        cv.put("deviceId", registrationId);
        cv.put("keyPadId", keyPadId);
        cv.put("enabled", isEnabled());
        return cv;
    }


}
