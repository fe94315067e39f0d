/*
 * Follows adapter on/off broadcasts and drives BLEConnectionService. When the adapter turns on, it
 * asks the service to connect to the stored device address; when it turns off, it asks the service
 * to disconnect. Intermediate states such as turning on or turning off are only logged. Intents
 * without a context, action, extras or the state extra are ignored.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Receiver that checks if Bluetooth has been turned off or on.
 * If turned off, disconnect and if on, try to connect.
 *
 */
public class BluetoothReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) {
      return;
    }

    String action = intent.getAction();
    Bundle extras = intent.getExtras();

    if (TextUtils.isEmpty(action)
        || extras == null) {
      return;
    }


    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
        && extras.containsKey(BluetoothAdapter.EXTRA_STATE)) {
      int newState = extras.getInt(BluetoothAdapter.EXTRA_STATE);

      HostAppLog.d("BluetoothReceiver: new state: %d", newState);

      switch (newState) {
        case BluetoothAdapter.STATE_ON:
          String connectedDeviceAddress = Utils.getDeviceMacAddress(context, false);

          // A connect request is sent only for a non-empty address in valid colon-separated form,
          // so with no remembered device, Bluetooth turning on starts nothing.
          if (!TextUtils.isEmpty(connectedDeviceAddress)
              && BluetoothAdapter.checkBluetoothAddress(connectedDeviceAddress)) {
            Intent bleServiceIntent = new Intent(context, BLEConnectionService.class);
            bleServiceIntent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.createConnection");
            bleServiceIntent.putExtra("Address", connectedDeviceAddress);
            context.startService(bleServiceIntent);
          }
          break;
        case BluetoothAdapter.STATE_OFF:
          //bluetooth is turned off, best thing is to disconnect
          Intent disconnectIntent = new Intent(context, BLEConnectionService.class);
          // Disconnect is sent whether or not a device address is stored.
          disconnectIntent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.disconnect");
          context.startService(disconnectIntent);
          break;
        default:
          HostAppLog.d("Ignored state %d", newState);
      }
    }

  }
}
