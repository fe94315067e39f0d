package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Universal Asynchronous Receiver/Transmitter Service.
 */
public class UniversalAsynchronousProfile {

    /**
     * These UUIDs share one 128-bit base and differ only in the last digits of the first group.
     * They are not Bluetooth base UUIDs.
     */
    public static final UUID UNIVERSAL_ASYNCHRONOUS_SERVICE_UUID = UUID.fromString(
            "6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TRANSMITTER_UUID = UUID.fromString(
            "6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    public static final UUID RECEIVER_UUID = UUID.fromString(
            "6E400003-B5A3-F393-E0A9-E50E24DCCA9E");





    /**
     * A category list of human readable name corresponding to Universal Asynchronous
     * Receiver/Transmitter Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(UNIVERSAL_ASYNCHRONOUS_SERVICE_UUID,
                "Universal Asynchronous Receiver/Transmitter Service");
        sUUIDNameMap.put(TRANSMITTER_UUID, "Transmitter (Tx)");
        sUUIDNameMap.put(RECEIVER_UUID, "Receiver (Rx)");
    }

    /**
     * Returns the UUID name map
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    /**
     * @param service the services where the characteristic is to find for
     * @return BluetoothGattCharacteristic for TRANSMITTER UUID is implemented
     * in the Universal Asynchronous Receiver Transmitter profile
     */
    public static BluetoothGattCharacteristic getTransmitterChara(BluetoothGattService service) {
        // getCharacteristic returns null if the service lacks this UUID, so callers must check the
        // result before writing.
        return service.getCharacteristic(TRANSMITTER_UUID);
    }

    /**
     * @param service the services where the characteristic is to find for
     * @return BluetoothGattCharacteristic for RECEIVER UUID is implemented
     * in the Universal Asynchronous Receiver Transmitter profile
     */
    public static BluetoothGattCharacteristic getReceiverChara(BluetoothGattService service) {
        return service.getCharacteristic(RECEIVER_UUID);
    }

}
