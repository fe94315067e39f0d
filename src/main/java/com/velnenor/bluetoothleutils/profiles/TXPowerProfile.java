package com.velnenor.bluetoothleutils.profiles;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Tx Power Service.
 */
public class TXPowerProfile {

    /**
     * Service 0x1804 and characteristic 0x2A07, placed in the Bluetooth base UUID.
     */
    public static final UUID TX_POWER_SERVICE_UUID = UUID.fromString(
            "00001804-0000-1000-8000-00805F9B34FB");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString(
            "00002A07-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Tx Power Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(TX_POWER_SERVICE_UUID, "Tx Power Service");
        sUUIDNameMap.put(TX_POWER_LEVEL_UUID, "Tx Power Level");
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
}
