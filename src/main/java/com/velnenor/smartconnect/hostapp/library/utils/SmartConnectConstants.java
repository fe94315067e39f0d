package com.velnenor.smartconnect.hostapp.library.utils;

import android.content.ComponentName;
import android.net.Uri;

/**
 * Constant value
 */
public interface SmartConnectConstants {

    /** Name of the configuration version. */
    String CONFIGURATION_VERSION_KEY = "configuration_version_key";

    /** Used when settings default value when importing host app configuration. */
    int DEFAULT_CONFIGURATION_VALUE = -1;

    /** SmartConnect package name. */
    String SMARTCONNECT_PKG_NAME = "com.sonyericsson.extras.liveware";

    /** SmartConnect minimum version needed. */
    int SMARTCONNECT_VERSION_CODE = 50408;

    /** Name of the host application registration table. */
    String HOST_APPLICATION_TABLE_NAME = "host_application";

    /** Name of the registration table. */
    String REGISTRATION_TABLE_NAME = "registration";

    /** Name of the device table */
    String DEVICE_TABLE_NAME = "device";

    /** Name of the extension table. */
    String EXTENSION_TABLE_NAME = "extension";

    /** Access the Smart Connect registration content provider. */
    Uri BASE_URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration");

    /** Raw query path to the Smart Connect registration content provider. */
    String RAW_QUERY_PATH = "raw_query";

    /** Access the Smart Connect raw query URI. */
    Uri RAW_QUERY_URI = Uri.withAppendedPath(BASE_URI, RAW_QUERY_PATH);

    /**
     * The action, component and extra keys below must match what the Smart Connect device page
     * activity reads.
     */
    String LAUNCH_DEVICEPAGE_ACTION = "com.sonyericsson.extras.intent.DEVICE_PAGE";
    String SMARTCONNECT_DEVICE_PAGE_ACTIVITY = "com.sonyericsson.extras.liveware.ui.StartActivity";
    ComponentName SMARTCONNECT_DEVICE_PAGE_COMPONENTNAME = new ComponentName(SMARTCONNECT_PKG_NAME, SMARTCONNECT_DEVICE_PAGE_ACTIVITY);
    /**
     * The device page reads this extra as a long, as put by createDevicePageIntent.
     */
    String EXTRA_SC_ACC_ID = "DeviceId";
    String EXTRA_SC_ACC_ADDRESS = "Address";
    String EXTRA_SC_NFC = "ViaNFC";

    /**
     * Names used for battery status broadcasts sent to the Smart Connect receiver.
     */
    class Battery {

       public static final String ACTION_BATTERY_STATUS = "com.velnenor.smartconnect.DEVICE_BATTERY_STATUS";

        public static final String ACTION_QUERY_BATTERY_STATUS = "com.velnenor.smartconnect.QUERY_BATTERY_STATUS";
        public static final String BATTERY_INFO_RECEIVER = "com.velnenor.smartconnect.BatteryInfoReceiver";
        /**
         * An explicit component, so the battery broadcast reaches only this receiver inside the
         * Smart Connect package.
         */
        public static final ComponentName BATTERY_RECEIVER_COMPONENT = new ComponentName(SmartConnectConstants.SMARTCONNECT_PKG_NAME,
                BATTERY_INFO_RECEIVER);

        public static final String EXTRA_BATTERY_LEVEL = "Level";
        public static final String EXTRA_MAX_BATTERY_LEVEL = "Max";
        public static final String EXTRA_BATTERY_TIME_STAMP = "Timestamp";
    }
}
