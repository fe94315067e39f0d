/*
 * Answers any received broadcast, whatever its action or extras, by sending a get-lifelog-data
 * command through ThreadManager while the accessory is connected; when it is disconnected, nothing
 * is sent.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;

/**
 * Receiver that handles intents that are requesting a force refresh from Ellis.
 *
 */
public class ForceRefreshReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    EllisAppCore mAppCore = (EllisAppCore)context.getApplicationContext();
    if (mAppCore.isConnected()) {
      // The incoming intent is replaced, so none of its extras reach the command.
      intent = new Intent("action.get_lifelog_data");
      ThreadManager.getInstance(context).sendClientCommand(intent);
    }
  }
}
