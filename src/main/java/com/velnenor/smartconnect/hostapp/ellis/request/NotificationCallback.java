package com.velnenor.smartconnect.hostapp.ellis.request;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A interface class that on characteristic notifications
 */
public interface NotificationCallback {

    /**
     * On respective characteristic notifications this method up to be called
     *
     * @param characteristic {@link BluetoothGattCharacteristic}
     */
    void onNotification(BluetoothGattCharacteristic characteristic);
}
