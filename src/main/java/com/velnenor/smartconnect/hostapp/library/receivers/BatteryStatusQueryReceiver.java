package com.velnenor.smartconnect.hostapp.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

/**
 * Broadcast receiver that is used to send the battery status of this device to the Smart Connect
 * backend.
 */
public abstract class BatteryStatusQueryReceiver extends BroadcastReceiver {


    /**
     * Get the device address.
     *
     * @return The device address.
     */
    public abstract String getDeviceAddress();

    /**
     * Get the current battery level of this device.
     *
     * @see #getMaxBatteryLevel()
     * @return The current battery level.
     */
    public abstract int getCurrentBatteryLevel();

    /**
     * Get the maximum battery level of this device.
     *
     * @see #getCurrentBatteryLevel()
     * @return The maximum battery level.
     */
    public abstract int getMaxBatteryLevel();


    protected Context mContext;


    /**
     * Abstract method for initialization of additional members returned in {@link #getDeviceAddress()},
     * {@link #getCurrentBatteryLevel()} and {@link #getMaxBatteryLevel()}.<br>
     * This methods is called from onReceive() just before the actual receiving of the broadcast
     * takes place.
     *
     */
    public abstract void onCreate();


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The context is stored before onCreate so subclasses can use mContext while preparing the
        // battery values and address.
        mContext = context;
        // onCreate runs on every broadcast, including null or unrelated intents that are ignored
        // afterwards.
        onCreate();
        if (intent == null) {
            HostAppLog.d("BatteryStatusQueryReceiver: Intent is null, ignoring");
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            HostAppLog.d("BatteryStatusQueryReceiver: Invalid empty action, ignoring");
            return;
        }

        if ("com.velnenor.smartconnect.QUERY_BATTERY_STATUS".equals(action)) {
            // The current and maximum levels are sent as a pair so the receiving side can compute
            // a ratio, such as 40 of 80 meaning half charge.
            SmartConnectUtils.sendBatteryStatus(context, getCurrentBatteryLevel(),
                    getMaxBatteryLevel(), getDeviceAddress());
        }

    }
}
