/*
 * Forwards notifications from other apps to the band and clears them again. When a post comes in
 * during day mode, from a package the user selected, with notifications turned on, it asks
 * EllisNotificationManager to send a message notification and records the package name in a set.
 * When a removal empties that set, it cancels the band's message notification. onCreate must run
 * before the callbacks, since it sets up the manager, the set and the app core they use.
 */
package com.velnenor.smartconnect.hostapp.ellis.observers;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.AHSNotificationUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.EllisNotificationManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationService extends NotificationListenerService {

    private EllisAppCore mAppCore;
    private EllisNotificationManager mEllisNotificationManager;
    //The set containing the current active notifications for Ellis
    private Set<String> mActiveNotifications;
    //The config used for incoming notifications
    private static final AHSNotificationConfig INCOMING_NOTIFICATION_CONFIG =
            AHSNotificationUtils.getIncomingNotificationsConfig();

    @Override
    public void onCreate() {
        super.onCreate();
        mEllisNotificationManager = EllisNotificationManager.getInstance();

        //Initiate the set
        mActiveNotifications = new HashSet<>();

        // The cast throws ClassCastException unless the process's Application is an EllisAppCore.
        mAppCore = (EllisAppCore) getApplication();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        boolean isEnabled = NotificationsUtils.isNotificationEnabled(this);
        List<String> selectedPackagesList = NotificationsUtils.getSelectedPackageList(this);

        // All three conditions must hold. Posts that fail any of them are neither sent nor
        // tracked, so removing them later changes nothing.
        if (mAppCore.getMode() == AHServiceProfile.ACCESSORY_MODE.DAY
                && selectedPackagesList.contains(sbn.getPackageName())
                && isEnabled) {
            //Notify the smartband
            mEllisNotificationManager.notifyEllis(INCOMING_NOTIFICATION_CONFIG,
                    EllisNotificationManager.NotificationTypes.MESSAGE);
            //Add the package name to the set
            mActiveNotifications.add(sbn.getPackageName());
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (mActiveNotifications.contains(sbn.getPackageName())) {
            //Remove the package name that is dismissed
            mActiveNotifications.remove(sbn.getPackageName());
            // The band keeps its message notification while any tracked package remains. For
            // example, after posts from A and B, removing A leaves it on, and removing B cancels
            // it.
            if (mActiveNotifications.isEmpty()) {
                mEllisNotificationManager
                        .cancelNotification(EllisNotificationManager.NotificationTypes.MESSAGE);
            }
        }
    }

}
