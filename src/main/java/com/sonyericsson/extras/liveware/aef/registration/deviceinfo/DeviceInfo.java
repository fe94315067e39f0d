package com.sonyericsson.extras.liveware.aef.registration.deviceinfo;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class contains base URI, URI paths and database columns names for the
 * content provider AefRegistrationContentProvider.
 */
public interface DeviceInfo {
    /**
     * Base URI for the content provider AefRegistrationContentProvider.
     */
    public static final Uri BASE_URI = Uri.parse("content://"
            + "com.sonyericsson.extras.liveware.aef.registration");

    /**
     * Constants for values in column {@link DeviceCapabilityColumns#CAPABILITY}
     * in table {@link DeviceCapability}.
     */
    public interface DeviceCapabilityValues {
        /**
         * Capability indicating that accessory can wakeup.
         */
        public static final int CAPABILITY_WAKEUP = 0x01;

        /**
         * Capability indicating that the accessory supports raw sensor data
         * version 1.
         */
        public static final int CAPABILITY_LIFELOGDATA_V1 = 0x02;

        /**
         * Capability indicating that the accessory can unlock the lock screen.
         */
        public static final int CAPABILITY_LOCKSCREEN_UNLOCK = 0x03;
    }

    /**
     * The values are stored in the devicetype column of the bluetooth table, not in devicecap.
     * They are fixed numbers written into a shared content provider, so other code reading that
     * column sees the same values. Changing or renumbering a constant breaks rows that are already
     * stored and any code that compares against the old number. Add new types under new numbers
     * and leave the existing ones unchanged. The numbers are not flags, so they are compared
     * exactly, never combined with a bitwise OR.
     */
    public interface DeviceTypes {

        /**
         * Device type for headsets. Use the contants {@link DeviceTypes}
         * to set device type. To the device type column {@link BluetoothColumns#DEVICE_TYPE}
         */
        public static final int HEADSET = 5;

        /**
         * Device type for clocks. Use the contants {@link DeviceTypes} 
         * to set device type. To the device type column {@link BluetoothColumns#DEVICE_TYPE}
         */
        public static final int CLOCK = 15;

        /**
         * Device type for smartbands. Use the contants {@link DeviceTypes}
         * to set device type. To the device type column {@link BluetoothColumns#DEVICE_TYPE}
         */
        public static final int SMARTBAND = 29;
    }

    /**
     * The bluetooth table columns.
     */
    public interface BluetoothColumns extends BaseColumns {

        /**
         * The device id (row _id in devicecap table).
         * The application must use the row _ID from the devicecap table.
         */
        public static final String DEVICE_ID = "deviceId";

        /**
         * The Bluetooth address of supported devices. An (optional) column. If
         * the bluetooth address is available it shall be supplied as an
         * address.
         */
        public static final String ADDRESS = "address";

        /**
         * The device type. Use one of the values defined in {@link DeviceTypes}.
         */
        public static final String DEVICE_TYPE = "devicetype";
    }

    /**
     * The device capability table columns.
     */
    public interface DeviceCapabilityColumns extends BaseColumns {

        /**
         * The device id (row id in devicecap table).
         */
        public static final String DEVICE_ID = "deviceId";

        /**
         * The device capability bit field. For values see
         * {@link DeviceCapabilityValues}
         */
        public static final String CAPABILITY = "capability";
    }

    /**
     * Content paths for table {@link BluetoothColumns}.
     */
    public interface Bluetooth {

        /**
         * The start path for the Bluetooth device table.
         */
        public static final String BLUETOOTH_PATH = "bluetooth";

        /**
         * The MIME type for the AefRegistration Bluetooth table.
         */
        public static final String MIME_TYPE = "aef-bluetooth";

        /**
         * URI for table {@link BluetoothColumns}.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, BLUETOOTH_PATH);
    }

    /**
     * Content paths for table {@link DeviceCapabilityColumns}.
     */
    public interface DeviceCapability {

        /**
         * The start path for the Device Capability device table.
         */
        public static final String DEVICECAP_PATH = "devicecap";

        /**
         * The MIME type for the AefRegistration Capabilities table.
         */
        public static final String MIME_TYPE = "aef-devcap";

        /**
         * URI for table {@link DeviceCapabilityColumns}.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, DEVICECAP_PATH);
    }
}
