package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Immediate Alert Service.
 */
public class ImmediateAlertProfile {

    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString(
            "00001802-0000-1000-8000-00805F9B34FB");
    /**
     * Equal to LinkLossProfile.ALERT_LEVEL_UUID; only the service it is found under tells the two
     * apart.
     */
    public static final UUID ALERT_LEVEL_UUID = UUID.fromString(
            "00002A06-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Immediate Alert Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(IMMEDIATE_ALERT_SERVICE_UUID, "Immediate Alert Service");
        sUUIDNameMap.put(ALERT_LEVEL_UUID, "Alert Level");
    }

    /**
     * Returns the UUID name map
     *
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    /**
     * Sets the alert level as a UINT8 at offset 0.
     *
     * @param chara an alert level characteristic
     * @param level the alert level: 0 none, 1 mild, 2 high
     * @return the characteristic, or null when the value could not be set
     */
    public static BluetoothGattCharacteristic setAlertlevel(BluetoothGattCharacteristic chara,
            int level) {
        // Only changes the locally held value; the characteristic must still be written to the
        // device. A failed setValue gives null instead of the characteristic.
        if (!chara.setValue(level, BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
            return null;
        }
        return chara;
    }
}
