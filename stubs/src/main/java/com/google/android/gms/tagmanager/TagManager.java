/*
 * Stand-in for the tag manager service's entry point: it fetches nothing and logs nothing.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * The tag manager of the app.
 */
public final class TagManager {

    private static TagManager sInstance;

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
    }
}
