/*
 * Watches bond-state broadcasts. When the currently connected accessory goes from bonded to
 * unbonded, it asks BLEConnectionService to disconnect and removes the stored device MAC address
 * from the default shared preferences. Broadcasts for other devices, or ones received while no
 * connection is up, return early. So do intents missing an action, the extras, or any of the three
 * required extras.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Detects bond state changes for our device and disconnects and forgets
 * the device when its bond is removed.
 */
public class BondStateReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      HostAppLog.d("BondStateReceiver: Intent was null, ignoring the intent");
      return;
    }

    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    if (TextUtils.isEmpty(action)) {
      HostAppLog.d("BondStateReceiver: Intent action was null, ignoring the intent");
      return;
    }
    if (extras == null) {
      HostAppLog.d("BondStateReceiver: Intent does not contain any extras, ignoring intent");
      return;
    }
    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
        && extras.containsKey(BluetoothDevice.EXTRA_DEVICE)
        && extras.containsKey(BluetoothDevice.EXTRA_BOND_STATE)
        && extras.containsKey(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE)) {

      BluetoothDevice ellisDevice =
          extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

      // The comparison below is case-sensitive, so the stored address must match the exact form
      // that BluetoothDevice.getAddress returns.
      String connectDevMAC = Utils.getDeviceMacAddress(context, false);

      EllisAppCore appCore = (EllisAppCore)context.getApplicationContext();

      // We are only interested if user have paired up the Ellis with this device
      // And we have a connection
      if (!appCore.isConnected() || !ellisDevice.getAddress().equals(connectDevMAC)) {
        return;
      }

      int current_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
      int prev_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
      // Only the exact BONDED to NONE step counts; a failed pairing going from BONDING to NONE, or
      // a newly formed bond, leaves the connection and the stored address alone.
      if (current_state == BluetoothDevice.BOND_NONE && prev_state == BluetoothDevice.BOND_BONDED) {
        HostAppLog.d("BondStateReceiver: Bond state lost, disconnecting");
        //bond is lost, disconnect and forget the device address
        Intent disconnectIntent = new Intent(context, BLEConnectionService.class);
        disconnectIntent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.disconnect");
        context.startService(disconnectIntent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("preference_device_mac_address");
        // apply writes asynchronously, so the removal is visible in memory at once but reaches
        // disk after onReceive returns.
        editor.apply();
      }
    }


  }
}
