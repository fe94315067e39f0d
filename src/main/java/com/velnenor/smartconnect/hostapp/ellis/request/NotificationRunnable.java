package com.velnenor.smartconnect.hostapp.ellis.request;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hands a characteristic's notification to the {@link RequestManager} on the handler that it is
 * posted to.
 */
public class NotificationRunnable implements Runnable {

    private final BluetoothGattCharacteristic mCharacteristic;

    /**
     * @param characteristic the characteristic that notified
     */
    public NotificationRunnable(BluetoothGattCharacteristic characteristic) {
        // Only the reference is kept. RequestManager sees the characteristic as it is when run()
        // executes.
        mCharacteristic = characteristic;
    }

    @Override
    public void run() {
        // Runs on whichever handler this was posted to.
        RequestManager.getInstance().newNotification(mCharacteristic);
    }
}
