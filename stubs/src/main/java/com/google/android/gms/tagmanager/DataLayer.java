/*
 * Stand-in for the tag manager service's data layer: only its map helper.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * The data layer's helpers.
 */
public final class DataLayer {

    private DataLayer() {
    }

    /**
     * @param objects keys and values, alternating
     * @return the map of them
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            map.put(String.valueOf(objects[i]), objects[i + 1]);
        }
        return map;
    }
}
