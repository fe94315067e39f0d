/*
 * Holds the string names of two custom Android permissions in a nested permission class.
 */
package com.velnenor.lifelog.logger.smartwear;

public final class Manifest
{
    public static final class permission
    {
        public static final String ACCESS_LIFE_LOG = "com.velnenor.smartwear.permission.ACCESS_LIFE_LOG";
        public static final String SET_USER_GOAL = "com.velnenor.smartwear.permission.SET_USER_GOAL";
    }
}
