/*
 * Stand-in for the analytics service's client: it sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The analytics client of the app.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * @param context any context of the app
     * @return the one client
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Sets whether the user opted out. */
    public void setAppOptOut(boolean optOut) {
    }

    /** Sets whether hits are only built, not sent. */
    public void setDryRun(boolean dryRun) {
    }
}
