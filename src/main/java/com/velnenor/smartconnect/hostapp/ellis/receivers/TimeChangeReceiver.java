package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;

/**
 * Receiver that resends the time dependent settings to the Ellis
 * when the time settings of the Android phone change.
 *
 */

public class TimeChangeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Both time-dependent settings are resent on every broadcast delivered here, whatever its
    // action.
    SmartWakeUpHelper smartWakeUpHelper = new SmartWakeUpHelper(context);
    smartWakeUpHelper.sendSmartWakeUpAlarm();

    AutoNightModeHelper autoNightModeHelper = new AutoNightModeHelper(context);
    autoNightModeHelper.sendAutoNightSettings();
  }
}
