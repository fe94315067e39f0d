package com.velnenor.smartconnect.hostapp.library;

/**
 * This file has been created to be able to reference permissions
 */

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string, kept here so code can reference it as a constant.
         */
        public static final String HOSTAPP_PERMISSION="com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";
    }
}
