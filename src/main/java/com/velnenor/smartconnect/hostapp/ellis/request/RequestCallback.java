package com.velnenor.smartconnect.hostapp.ellis.request;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A interface class to callback responses from BLE-service
 */
public interface RequestCallback {

    /**
     * On finishing the request this method up to be called.
     *
     * @param chara       characteristic involved in the request.
     * @param success     success or fail request.
     * @param requestType {@link com.velnenor.smartconnect.hostapp.ellis.request.Request.REQUEST_TYPE}
     */
    void onRequestComplete(BluetoothGattCharacteristic chara, boolean success,
            Request.REQUEST_TYPE requestType);
}
