package com.velnenor.bluetoothleutils.profiles;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Link Loss Service.
 */
public class LinkLossProfile {

    public static final UUID LINK_LOSS_SERVICE_UUID = UUID.fromString(
            "00001803-0000-1000-8000-00805F9B34FB");
    /**
     * Equal to ImmediateAlertProfile.ALERT_LEVEL_UUID, so both maps name it "Alert Level" and a
     * lookup by UUID alone can't tell the services apart.
     */
    public static final UUID ALERT_LEVEL_UUID = UUID.fromString(
            "00002A06-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Link Loss Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(LINK_LOSS_SERVICE_UUID, "Link Loss Service");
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
}
