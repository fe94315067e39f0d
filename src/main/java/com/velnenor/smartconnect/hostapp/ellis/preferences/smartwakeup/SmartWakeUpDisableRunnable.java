/*
 * A Runnable that disables a still-enabled smart wake-up alarm whose repeat value is 0 and saves
 * it, refreshing the status notification only while connected.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

public class SmartWakeUpDisableRunnable implements Runnable {

    private SmartWakeUpAlarm mSmartWakeUpAlarm;
    private SmartWakeUpHelper mSmartWakeUpHelper;
    private EllisAppCore mAppCore;

    public SmartWakeUpDisableRunnable(Context context,
            SmartWakeUpAlarm smartWakeUpAlarm) {
        // The cast requires the application context to be an EllisAppCore.
        mAppCore = (EllisAppCore) context.getApplicationContext();
        mSmartWakeUpHelper = new SmartWakeUpHelper(context);
        mSmartWakeUpAlarm = smartWakeUpAlarm;
    }

    @Override
    public void run() {
        // Repeating alarms and already disabled alarms are left unchanged.
        if (mSmartWakeUpAlarm.isEnabled() && mSmartWakeUpAlarm.getRepeat() == 0) {
            mSmartWakeUpAlarm.setEnabled(false);
            mSmartWakeUpHelper.saveSmartWakeUpAlarm(mSmartWakeUpAlarm);
            if (mAppCore.isConnected()) {
                mAppCore.updateStatusNotification();
            }
        }
    }
}
