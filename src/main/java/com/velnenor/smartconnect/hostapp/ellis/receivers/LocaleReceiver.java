package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Receiver of locale changes: asks the connection service to rebuild its notification in the new
 * language.
 */
public class LocaleReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    HostAppLog.d("LocaleReceiver: locale changed, updating the notification");
    // An explicit intent to the connection service. If the service already runs, the action is
    // delivered to that instance.
    Intent updateNotification = new Intent(context, BLEConnectionService.class);
    updateNotification.setAction(BLEConnectionService.ACTION_UPDATE_NOTIFICATION);
    context.startService(updateNotification);
  }
}
