/*
 * Turns phone-state broadcasts into accessory call notifications. A ringing state in day mode
 * posts a CALL notification via EllisNotificationManager, and any non-ringing state cancels it and
 * restores the ringer through Utils. Nothing happens unless the incoming-call preference is on and
 * the intent is a phone-state change carrying a state extra.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.utils.AHSNotificationUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.EllisNotificationManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

/**
 * Broadcast receiver that receives incoming call intents and acts on them.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent == null) {
      // This intent is not handable for this receiver
      return;
    }

    String action = intent.getAction();
    Bundle extras = intent.getExtras();

    if (TextUtils.isEmpty(action) || extras == null) {
      return;
    }


    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    // Defaults to off, so with the preference never set, every call state is ignored.
    boolean notificationIsActive = sharedPreferences.getBoolean(
      "preference_notification_incomming_call", false);

    EllisAppCore appcore = (EllisAppCore)context.getApplicationContext();
    boolean inDayMode = appcore.getMode() == AHServiceProfile.ACCESSORY_MODE.DAY;

    if (!notificationIsActive
      || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)
      || !extras.containsKey(TelephonyManager.EXTRA_STATE)) {
      // Intent could not be handled
      return;
    }

    EllisNotificationManager notificationManager = EllisNotificationManager.getInstance();

    boolean isRinging =
      TelephonyManager.EXTRA_STATE_RINGING.equals(
        extras.getString(TelephonyManager.EXTRA_STATE));

    // Ringing outside day mode falls into neither branch, so no notification is posted and nothing
    // is cancelled.
    if (isRinging && inDayMode) {
      notificationManager.notifyEllis(
        AHSNotificationUtils.getIncomingCallConfig(sharedPreferences),
        EllisNotificationManager.NotificationTypes.CALL);
    } else if (!isRinging) {
      // Offhook and idle both count as not ringing, so answering or ending a call clears the
      // notification.
      notificationManager.cancelNotification(EllisNotificationManager.NotificationTypes.CALL);
      Utils.restoreRinger(context);
    }
  }
}
