package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Generic Access Profile.
 */
public class GenericAccessProfile {

    /**
     * Service 0x1800 and characteristics 0x2A00 and 0x2A01, each placed in the Bluetooth base
     * UUID.
     */
    public static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString(
            "00001800-0000-1000-8000-00805F9B34FB");
    public static final UUID DEVICE_NAME_UUID = UUID.fromString(
            "00002A00-0000-1000-8000-00805F9B34FB");
    public static final UUID APPEARANCE_UUID = UUID.fromString(
            "00002A01-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Generic Access Profile UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(GENERIC_ACCESS_SERVICE_UUID, "Generic Access Service");
        sUUIDNameMap.put(DEVICE_NAME_UUID, "Device Name");
        sUUIDNameMap.put(APPEARANCE_UUID, "Appearance");
    }

    /**
     * Returns the UUID name map
     *
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        // Returns the static map itself, so a change by any caller is seen by all.
        return sUUIDNameMap;
    }

    /**
     * @param characteristic the appearance characteristic
     * @return the appearance, a UINT16 at offset 0
     */
    public static int readApperance(BluetoothGattCharacteristic characteristic) {
        // Reads two bytes, low byte first; a value shorter than that gives null, and unboxing it
        // throws NullPointerException.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    /**
     * @param characteristic the device name characteristic
     * @return the device name
     */
    public static String readDeviceName(BluetoothGattCharacteristic characteristic) {
        // Decodes from offset 0 to the end of the value; null when no value has been read yet.
        return characteristic.getStringValue(0);
    }
}
