package com.sonyericsson.extras.liveware.sdk;

/**
 * String resource ids for the Sdk library module.
 */
public final class R {

    /**
     * String resource class
     */
    public static final class string {
        /**
         * App name
         */
        public static final int app_name=0x7f0d000b;
    }
}
