/*
 * Stand-in for the tag manager service's container: the values of a container, read from the
 * app's default container resource.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * A loaded container: keys and their values.
 */
public class Container {

    private final Map<String, Object> mValues;

    /**
     * @param values the container's keys and values
     */
    public Container(Map<String, Object> values) {
        mValues = values;
    }

    /**
     * @param key a key of the container
     * @return its value as a string, or "" where there is none
     */
    public String getString(String key) {
        Object value = mValues.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * @param key a key of the container
     * @return its value as a number, or 0 where there is none
     */
    public long getLong(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
