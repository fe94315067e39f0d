package com.velnenor.smartconnect.hostapp.ellis.receivers;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.receivers.BatteryStatusQueryReceiver;

/**
 * Receiver that retrieves the current battery level of Ellis.
 * It also retrieves the mac address of a connected device if there is one.
 */
public class BatteryReceiver extends BatteryStatusQueryReceiver {

  private EllisAppCore mAppCore;

  @Override
  public void onCreate() {
    mAppCore = (EllisAppCore)mContext.getApplicationContext();
  }

  @Override
  public int getCurrentBatteryLevel() {
    // -1 is returned while disconnected to mean the level is unknown.
    int batteryLevel = -1;
    if (mAppCore.isConnected()) {
      batteryLevel = mAppCore.getBatteryLevel();
    }
    return batteryLevel;
  }

  @Override
  public int getMaxBatteryLevel() {
    // Levels are reported as percent, so 100 is the maximum.
    return 100;
  }

  @Override
  public String getDeviceAddress() {
    return Utils.getDeviceMacAddress(mContext, false);
  }

}
