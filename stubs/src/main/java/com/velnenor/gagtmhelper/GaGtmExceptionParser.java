/*
 * Stand-in for the analytics helper library's crash reporting: it reports nothing.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Crash reporting to analytics.
 */
public final class GaGtmExceptionParser {

    private GaGtmExceptionParser() {
    }

    /** Turns crash reporting on. */
    public static void enableExceptionParsing(Context context) {
    }
}
