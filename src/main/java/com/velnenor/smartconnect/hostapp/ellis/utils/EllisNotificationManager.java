package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;

public final class EllisNotificationManager {

    /** The instance. */
    private static EllisNotificationManager sInstance;

    /** The current notification type. */
    private NotificationTypes mCurrentNotificationType;

    /** The context. */
    private Context mContext;

    /** The power manager wake lock. */
    private PowerManager.WakeLock mWakeLock;

    /** The timeout configuration for wake locks. */
    private static final long INTENT_WAKELOCK_TIMEOUT = 2 * 1000;

    /** Reference to the thread manager. */
    private ThreadManager mThreadManager;

    public enum NotificationTypes {
        NONE, MESSAGE, ALARM, CALL
    }

    /**
     * Singleton get instance method.
     * 
     * @return the instance
     */
    public static EllisNotificationManager getInstance() {
        // Lazy creation is not synchronized, so the first call must not race across threads.
        if (null == sInstance) {
            sInstance = new EllisNotificationManager();
        }
        return sInstance;
    }

    /**
     * Starts at NONE so any notification type passes the first priority check.
     */
    private EllisNotificationManager() {
        mCurrentNotificationType = NotificationTypes.NONE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                EllisNotificationManager.class.getSimpleName());

        mThreadManager = ThreadManager.getInstance(context);
    }

    /**
     * Run a notification on Ellis.
     * 
     * @param config The notification config.
     * @param type The notification type.
     */
    public boolean notifyEllis(AHSNotificationConfig config, NotificationTypes type) {
        // init must be called first; without it the wake lock and thread manager are unset.
        if (mContext == null) {
            throw new IllegalStateException("EllisNotificationManager has not been initialized");
        }
        boolean showNotification = false;
        // A null config is ignored and returns false without changing the current type.
        if (config != null && showNotification(type)) {
            mCurrentNotificationType = type;
            sendNotificationIntent(config);
            showNotification = true;
        }
        return showNotification;
    }

    /**
     * Cancels a certain notification.
     * 
     * @param type The notification type.
     */
    public void cancelNotification(NotificationTypes type) {
        // Only cancels when the requested type is the one currently shown, so a lower-priority
        // cancel cannot stop a higher one.
        if (mCurrentNotificationType == type) {
            mCurrentNotificationType = NotificationTypes.NONE;
            AHSNotificationConfig config = AHSNotificationUtils.getCancelNotificationsConfig();
            sendNotificationIntent(config);
        }
    }

    /**
     * Cancel all notifications.
     * 
     * @param cancelledByButtonPress True if the notification is cancelled by pressing the cancel
     *            button, false if the notification is cancelled for another reason.
     */
    public void cancelAllNotifications(boolean cancelledByButtonPress) {
        if (mCurrentNotificationType != NotificationTypes.NONE) {
            mCurrentNotificationType = NotificationTypes.NONE;
            // A button press already stopped the device, so only the state is reset and no cancel
            // config is sent.
            if (!cancelledByButtonPress) {
                AHSNotificationConfig config =
                        AHSNotificationUtils.getCancelNotificationsConfig();
                sendNotificationIntent(config);
            }
        }
    }

    /**
     * Gets the current notification.
     * 
     * @return The current notification type.
     */
    public NotificationTypes getCurrentNotification() {
        return mCurrentNotificationType;
    }

    /**
     * Returns true if the notification should be shown, i.e. its priority
     * is not lower than the priority of the current notification.
     * 
     * @param type The notification type.
     * @return true if we show the notification.
     */
    private boolean showNotification(NotificationTypes type) {
        // Relies on enum declaration order NONE < MESSAGE < ALARM < CALL; e.g. MESSAGE is rejected
        // while an ALARM is active, an equal type replaces itself. Reordering the enum changes
        // priorities.
        return type.ordinal() >= mCurrentNotificationType.ordinal();
    }

    /**
     * Sends a notification intent to Ellis.
     * 
     * @param notificationConfig The notification config.
     */
    private void sendNotificationIntent(AHSNotificationConfig notificationConfig) {
        Intent notifyEllisIntent = new Intent("action.send_notification");
        notifyEllisIntent.putExtra("notification_config", notificationConfig);
        // The wake lock is timed at 2 seconds so the CPU stays up while the command is dispatched
        // and is released even if nothing releases it.
        mWakeLock.acquire(INTENT_WAKELOCK_TIMEOUT);
        mThreadManager.sendClientCommand(notifyEllisIntent);
    }
}
