/*
 * Stand-in for the tag manager service's entry point: it keeps its logging setting and fetches
 * nothing.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * The tag manager of the app.
 */
public final class TagManager {

    private static TagManager sInstance;

    private boolean mVerboseLogging;

    private TagManager() {
    }

    /**
     * @param context any context of the app
     * @return the one tag manager
     */
    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    /** Sets verbose logging. */
    public void setVerboseLoggingEnabled(boolean enabled) {
        mVerboseLogging = enabled;
    }
}
