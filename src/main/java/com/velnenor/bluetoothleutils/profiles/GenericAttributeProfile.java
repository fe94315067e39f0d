package com.velnenor.bluetoothleutils.profiles;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Generic Attribute Profile.
 */
public class GenericAttributeProfile {

    /**
     * Service 0x1801 and characteristic 0x2A05, placed in the Bluetooth base UUID.
     */
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = UUID.fromString(
            "00001801-0000-1000-8000-00805F9B34FB");
    public static final UUID SERVICE_CHANGED_UUID = UUID.fromString(
            "00002A05-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Generic Attribute Profile UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(GENERIC_ATTRIBUTE_SERVICE_UUID, "Generic Attribute Service");
        sUUIDNameMap.put(SERVICE_CHANGED_UUID, "Service Changed");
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
