package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Battery Service.
 */
public class BatteryProfile {

    /**
     * The 16-bit UUIDs 0x180F and 0x2A19 placed in the Bluetooth base UUID.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString(
            "0000180F-0000-1000-8000-00805F9B34FB");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString(
            "00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Battery Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(BATTERY_SERVICE_UUID, "Battery Service");
        sUUIDNameMap.put(BATTERY_LEVEL_UUID, "Battery Level");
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
     * @param characteristic the battery level characteristic
     * @return the battery level in percent, a UINT8 at offset 0
     */
    public static int readBatteryLevel(BluetoothGattCharacteristic characteristic) {
        // getIntValue gives null when the value has no byte at offset 0, and unboxing that null
        // throws NullPointerException.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }
}
