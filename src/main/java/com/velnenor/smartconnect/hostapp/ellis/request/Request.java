package com.velnenor.smartconnect.hostapp.ellis.request;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued GATT operation on a characteristic, with the callback to tell when it is done.
 */
public class Request {

    /**
     * The kinds of GATT operation.
     */
    public enum REQUEST_TYPE {
        /**
         * READ and WRITE act on the value; REG_NOTIFY and UNREG_NOTIFY turn notifications on or
         * off.
         */
        READ, WRITE, REG_NOTIFY, UNREG_NOTIFY
    }

    /**
     * All fields are final, so a request never changes after it is built.
     */
    private final BluetoothGattCharacteristic mCharacteristic;
    private final REQUEST_TYPE mType;
    private final RequestCallback mRequestCallback;

    /**
     * @param characteristic the characteristic to operate on
     * @param type           the operation
     * @param callback       told when the operation is done; may be null
     */
    public Request(BluetoothGattCharacteristic characteristic, REQUEST_TYPE type,
            RequestCallback callback) {
        mCharacteristic = characteristic;
        mType = type;
        // Stored as given, so callers must check getRequestCallback() for null.
        mRequestCallback = callback;
    }

    /**
     * @return the characteristic to operate on
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    /**
     * @return the operation
     */
    public REQUEST_TYPE getType() {
        return mType;
    }

    /**
     * @return the callback, or null
     */
    public RequestCallback getRequestCallback() {
        return mRequestCallback;
    }
}
