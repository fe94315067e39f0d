/*
 * Stand-in for the companion app's SDK class of the same name: the content URI of its
 * notification provider's source events. Only what the app uses.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/**
 * URIs of the companion's notification provider.
 */
public final class Notification {

    /** The notification provider's base URI. */
    public static final Uri BASE_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification");

    private Notification() {
    }

    /** The events joined with their sources. */
    public interface SourceEvent {
        /** URI of the source events. */
        Uri URI = Uri.withAppendedPath(BASE_URI, "source_event");
    }
}
