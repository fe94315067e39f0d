package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Receiver that starts a service to reestablish connection
 * when a reboot intent is received from the host device.
 *
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent action is not checked; any broadcast delivered here starts the service.
    HostAppLog.d("Received reboot intent, starting connection service.");
    Intent reconnectionAfterBootIntent = new Intent(context, BLEConnectionService.class);
    reconnectionAfterBootIntent.setAction("REBOOT_ACTION");
    context.startService(reconnectionAfterBootIntent);
  }
}
