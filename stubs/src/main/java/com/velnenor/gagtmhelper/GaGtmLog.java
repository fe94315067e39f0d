/*
 * Stand-in for the analytics helper library's logging switch.
 */
package com.velnenor.gagtmhelper;

/**
 * Turns the helper's logging on or off.
 */
public final class GaGtmLog {

    private static boolean sEnabled;

    private GaGtmLog() {
    }

    /** Turns logging on or off. */
    public static void enable(boolean enabled) {
        sEnabled = enabled;
    }
}
