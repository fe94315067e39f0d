package com.velnenor.smartconnect.hostapp.library.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This class should be used if an evententsource's database has been updated
 *
 */
public class EventSourceUpdatedReceiver extends BroadcastReceiver {

    /**
     * Interface to be used as a callback when database is changed
     */
    public interface EventSourceUpdatedListener {

        /**
        * Callback when database is changed
        */
        public void notificationDatabaseChanged();
    }

    /**
     * Stays null until setListener is called; a matching broadcast before that makes onReceive
     * throw.
     */
    private EventSourceUpdatedListener mListener;

    /**
     * Method used to register this receiver
     *
     * @param context The context to register the receiver on.
     */
    public void registerReceiver(Context context) {
        if (context == null) {
            throw new NullPointerException(
                    "NotificationReceiver.registerReceiver Context must not be null");
        }
        IntentFilter filter =
                new IntentFilter(EventSourceObserver.NOTIFICATION_BROADCAST_ACTION);
        // Each call registers again; it must be paired with unregisterReceiver on the same
        // context, or that context leaks the receiver.
        context.registerReceiver(this, filter);
    }

    /**
     * Method used to unregister this receiver
     *
     * @param context The context to unregister the receiver from.
     */
    public void unregisterReceiver(Context context) {
        if (context == null) {
            throw new NullPointerException(
                    "NotificationReceiver.unregisterReceiver Context must not be null");
        }
        // Throws IllegalArgumentException if this receiver was never registered on this context.
        context.unregisterReceiver(this);
    }

    /**
     * Sets the listener for the callback
     *
     * @param listener The listener
     */
    public void setListener(EventSourceUpdatedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Only the observer's action reaches the listener, so any other action delivered
                // here is dropped without a callback.
                if (EventSourceObserver.NOTIFICATION_BROADCAST_ACTION.equals(action)) {
                    // The extra carrying the changed URI is not passed on; listeners have to
                    // re-read the whole database.
                    mListener.notificationDatabaseChanged();
                }
            }
        }
    }
}
