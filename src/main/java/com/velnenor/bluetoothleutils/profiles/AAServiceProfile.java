/*
 * Declares the UUIDs of a two-sided accessory service and its characteristics, and offers static
 * helpers that look each characteristic up in a BluetoothGattService and decode its cached value.
 * A caller first fetches a characteristic with the matching get...Chara method, which returns null
 * when the service lacks it, then passes it to the matching read... method after a GATT read. The
 * version values decode as little-endian UINT16 and the smart link value as UINT8, all from offset
 * 0, while product ID and device data decode as strings from offset 0. A shared static map gives
 * readable names for the UUIDs declared here.
 */
package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.UUID;

/**
 * Advanced Accessory service profile
 */
public class AAServiceProfile {

    /**
     * Every UUID here is built by putting an eight-hex-digit short part in front of this shared
     * suffix, so only the prefix tells the service and characteristics apart.
     */
    private static final String AAS_BASE_UUID_STRING = "-37cb-11e3-8682-0002a5d5c51b";

    public static final UUID HOST_AAS_SERVICE_UUID =
            UUID.fromString("00000100" + AAS_BASE_UUID_STRING);

    public static final UUID DEVICE_AAS_SERVICE_UUID =
            UUID.fromString("00000101" + AAS_BASE_UUID_STRING);

    public static final UUID HOST_AAS_VERSION_UUID =
            UUID.fromString("00000102" + AAS_BASE_UUID_STRING);

    public static final UUID DEVICE_AAS_VERSION_UUID =
            UUID.fromString("00000110" + AAS_BASE_UUID_STRING);

    public static final UUID DEVICE_SMART_LINK_SERVICE_UUID =
            UUID.fromString("00000111" + AAS_BASE_UUID_STRING);

    public static final UUID DEVICE_PRODUCT_ID_UUID =
            UUID.fromString("00000112" + AAS_BASE_UUID_STRING);

    public static final UUID DEVICE_DATA_UUID =
            UUID.fromString("00000113" + AAS_BASE_UUID_STRING);

    /**
     * Filled once in the static block below with one entry per UUID constant; a lookup for any
     * other UUID returns null.
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(HOST_AAS_SERVICE_UUID, "Host Advanced Accessory Service");
        sUUIDNameMap.put(DEVICE_AAS_SERVICE_UUID, "Device Advanced Accessory Service");
        sUUIDNameMap.put(HOST_AAS_VERSION_UUID, "Host Advanced Accessory Service Version");
        sUUIDNameMap.put(DEVICE_AAS_VERSION_UUID, "Device Advanced Accessory Service Version");
        sUUIDNameMap.put(DEVICE_SMART_LINK_SERVICE_UUID, "Device Smart Link Service");
        sUUIDNameMap.put(DEVICE_PRODUCT_ID_UUID, "Device Product ID");
        sUUIDNameMap.put(DEVICE_DATA_UUID, "Device Device Data");
    }

    /**
     * Returns the shared map instance itself, so a change made by one caller is seen by every
     * other caller.
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    public static BluetoothGattCharacteristic getHostAASVersionChara(BluetoothGattService service) {
        return service.getCharacteristic(HOST_AAS_VERSION_UUID);
    }

    /**
     * Reads an unsigned 16-bit little-endian value at offset 0; the cached value must already hold
     * at least two bytes, otherwise getIntValue yields null and unboxing it to int throws
     * NullPointerException.
     */
    public static int readHostAASVersion(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    public static BluetoothGattCharacteristic getDeviceAASVersionChara(BluetoothGattService service) {
        return service.getCharacteristic(DEVICE_AAS_VERSION_UUID);
    }

    public static int readDeviceAASVersion(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    public static BluetoothGattCharacteristic getDeviceSmartLinkServiceChara(
            BluetoothGattService service) {
        return service.getCharacteristic(DEVICE_SMART_LINK_SERVICE_UUID);
    }

    public static int readDeviceSmartLinkService(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static BluetoothGattCharacteristic getDeviceProductIDChara(BluetoothGattService service) {
        return service.getCharacteristic(DEVICE_PRODUCT_ID_UUID);
    }

    public static String readDeviceProductID(BluetoothGattCharacteristic chara) {
        return chara.getStringValue(0);
    }

    public static BluetoothGattCharacteristic getDeviceDataChara(BluetoothGattService service) {
        return service.getCharacteristic(DEVICE_DATA_UUID);
    }

    public static String readDeviceData(BluetoothGattCharacteristic chara) {
        return chara.getStringValue(0);
    }



}
