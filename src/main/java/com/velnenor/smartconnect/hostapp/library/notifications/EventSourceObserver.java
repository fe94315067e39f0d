/*
 * Watches the notification content URI and every URI below it, and turns each change into a
 * broadcast carrying the changed URI, which EventSourceUpdatedReceiver listens for through the
 * same action constant. Build it with a non-null context, call register() to start watching and
 * unregister() to stop.
 */
package com.velnenor.smartconnect.hostapp.library.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Observes the Notification URI and sends a broadcast when the URI is updated.
 *
 */
public class EventSourceObserver extends ContentObserver {

    public static final String NOTIFICATION_BROADCAST_ACTION =
            "com.sonyericsson.extras.liveware.aef.notification.Notification";

    public static final String URI_EXTRA = "uri_extra";

    private Context mContext;

    /**
     * Create a NotificationObserver
     *
     * @param context The context.
     */
    public EventSourceObserver(Context context) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, and change callbacks are delivered on that thread.
        super(new Handler());
        if (context == null) {
            throw new NullPointerException("NotificationObserver: Context must not be null");
        }
        // Keeping only the application context means the registration does not hold the passed
        // Activity or Service alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Register this observer to the Notification URI
     */
    public void register() {
        // Passing true makes changes to descendant URIs also trigger onChange.
        mContext.getContentResolver().registerContentObserver(getNotificationUri(), true, this);
    }

    /**
     * Unregister the observer
     */
    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Intent notificationBroadcast = new Intent(NOTIFICATION_BROADCAST_ACTION);
        notificationBroadcast.putExtra(URI_EXTRA, uri);
        mContext.sendBroadcast(notificationBroadcast);
    }

    private Uri getNotificationUri() {
        return Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification");
    }

}
