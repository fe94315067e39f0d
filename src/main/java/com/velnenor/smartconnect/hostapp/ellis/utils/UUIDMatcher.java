package com.velnenor.smartconnect.hostapp.ellis.utils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Matcher that correlates a UUID to an integer.
 */
public final class UUIDMatcher {

    private HashMap<UUID, Integer> mUUIDMap = new HashMap<UUID, Integer>();

    public void addUUID(UUID uuid, int uuidCode) {
        // A later call with an equal UUID replaces the earlier code.
        mUUIDMap.put(uuid, uuidCode);
    }

    /**
     * @param uuid the UUID to look up
     * @return integer representing the UUID, or -1 if not in the list of matchers
     */
    public int matchUUID(UUID uuid) {
        // Callers must not register -1 as a code, or a match becomes indistinguishable from a
        // miss.
        return mUUIDMap.containsKey(uuid) ? mUUIDMap.get(uuid) : -1;
    }
}
