/*
 * Reacts to alarm-app broadcasts. An alert posts an alarm notification through the shared
 * EllisNotificationManager, and a done broadcast cancels it. An alert is posted only when the user
 * preference is on and the intent carries raw alarm data whose type byte is zero. Any other action
 * is logged and otherwise ignored.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.utils.AHSNotificationUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.EllisNotificationManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Listens to the alarm alert and alarm done broadcasts sent by the alarm app.
 * This receiver make sure that the standard alarm notification is triggered if the user
 * wants that.
 */
public class AlarmReceiver extends BroadcastReceiver {

  /**
   * Key of the byte-array extra that holds the raw alarm record; its type byte decides whether an
   * alert is shown.
   */
  private static final String EXTRA_ALARM_RAW_DATA = "intent.extra.alarm_raw";

  /**
   * Actions that onReceive compares against: an alert may post a notification, and done cancels
   * it.
   */
  public final static String ALARM_ALERT_ACTION = "com.sonyericsson.alarm.ALARM_ALERT";

  public final static String ALARM_SNOOZE_ACTION = "com.sonyericsson.alarm.ALARM_SNOOZE";

  public final static String ALARM_DONE_ACTION = "com.sonyericsson.alarm.ALARM_DONE";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      // nothing to handle
      return;
    }

    Bundle extras = intent.getExtras();
    String action = intent.getAction();


    // An intent with a null or empty action is dropped before preferences are read.
    if (TextUtils.isEmpty(action)) {
      HostAppLog.d("AlarmReceiver: No intent action. Ignoring intent");
      // we shall not handle this intent further
      return;
    }
    HostAppLog.d("AlarmReceiver: Got action %s", intent.getAction());

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

    // The alarm setting defaults to off, so with no stored value an alert never posts a
    // notification, though done still cancels one.
    boolean notifyAlarmIncoming = sharedPrefs.getBoolean(
      "preference_alarm_notification", false);

    HostAppLog.d("AlarmReceiver: Alarm notifications are enabled = %s",
      notifyAlarmIncoming);

    EllisNotificationManager notificationManager = EllisNotificationManager.getInstance();
    // Done cancels without checking the preference, so a notification posted before the user
    // turned the setting off is still cleared.
    if (ALARM_ALERT_ACTION.equals(intent.getAction())
      && notifyAlarmIncoming) {

      /*
        The raw alarm data is needed to filter out smart alarms.
        Without it the alarm intent is ignored.
       */
      if (extras != null && extras.containsKey(EXTRA_ALARM_RAW_DATA)) {
        byte[] rawBytes = extras.getByteArray(EXTRA_ALARM_RAW_DATA);
        if (rawBytes == null) {
          HostAppLog.d("AlarmReceiver: Alarm data not available. "
            + "Ignoring the alarm intent");
          return;
        }

        byte[] alarmTypeByte = new byte[1];
        // Copies the single byte eight positions from the end of the raw data; for a 20-byte array
        // that is index 12.
        System.arraycopy(rawBytes, rawBytes.length - 8, alarmTypeByte, 0, 1);

        // Masking with 0xFF reads the byte as unsigned 0 to 255, so a stored -1 becomes 255 and
        // counts as a smart alarm instead of passing the zero check as a negative value.
        int alarmType = (int) alarmTypeByte[0] & 0xFF;
        if (alarmType > 0) {
          HostAppLog.d("AlarmReceiver: This intent is for a smart alarm. "
            + "Ignoring the alarm intent");
          return;
        }

        // Notification settings are rebuilt from the current preferences on each alert, and the
        // ALARM type lets the later done broadcast cancel this same notification.
        notificationManager.notifyEllis(AHSNotificationUtils.getAlarmAlertConfig(sharedPrefs),
          EllisNotificationManager.NotificationTypes.ALARM);

      } else {
        HostAppLog.d("AlarmReceiver: This intent does not contain "
          + "the necessary data. Ignoring the alarm intent");
      }

    } else if (ALARM_DONE_ACTION.equals(intent.getAction())) {
      notificationManager.cancelNotification(EllisNotificationManager.NotificationTypes.ALARM);
    }

  }
}
