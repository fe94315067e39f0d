/*
 * Stand-in for the analytics helper library's logging switch: it logs nothing.
 */
package com.velnenor.gagtmhelper;

/**
 * Turns the helper's logging on or off.
 */
public final class GaGtmLog {

    private GaGtmLog() {
    }

    /** Turns logging on or off. */
    public static void enable(boolean enabled) {
    }
}
