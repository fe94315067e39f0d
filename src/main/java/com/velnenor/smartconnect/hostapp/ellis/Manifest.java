/*
 * Holds the host application permission name as a string constant.
 */
package com.velnenor.smartconnect.hostapp.ellis;

public final class Manifest {

    public static final class permission {

        /**
         * Host application permission.
         */
        public static final String HOSTAPP_PERMISSION = "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";

    }
}
