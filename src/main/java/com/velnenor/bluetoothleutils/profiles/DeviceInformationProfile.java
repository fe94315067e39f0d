package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Device Information Service.
 */
public class DeviceInformationProfile {

    /**
     * All these UUIDs use the Bluetooth base UUID, so only the 16-bit number in the first group
     * differs.
     */
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString(
            "0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID SYSTEM_ID_UUID = UUID.fromString(
            "00002A23-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_NUMBER_UUID = UUID.fromString(
            "00002A24-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString(
            "00002A25-0000-1000-8000-00805F9B34FB");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString(
            "00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString(
            "00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString(
            "00002A28-0000-1000-8000-00805F9B34FB");
    public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString(
            "00002A29-0000-1000-8000-00805F9B34FB");
    public static final UUID REGULATORY_CERTIFICATION_DATA_LIST_UUID = UUID.fromString(
            "00002A2A-0000-1000-8000-00805F9B34FB");
    public static final UUID PNP_ID_UUID = UUID.fromString(
            "00002A50-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Device Information Service UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(DEVICE_INFORMATION_SERVICE_UUID, "Device Information Service");
        sUUIDNameMap.put(SYSTEM_ID_UUID, "System ID");
        sUUIDNameMap.put(MODEL_NUMBER_UUID, "Model number");
        sUUIDNameMap.put(SERIAL_NUMBER_UUID, "Serial number");
        sUUIDNameMap.put(FIRMWARE_REVISION_UUID, "Firmware revision");
        sUUIDNameMap.put(HARDWARE_REVISION_UUID, "Hardware revision");
        sUUIDNameMap.put(SOFTWARE_REVISION_UUID, "Software revision");
        sUUIDNameMap.put(MANUFACTURER_NAME_UUID, "Manufacturer name");
        // This label reads "Regulator" while the constant name says "Regulatory". Lookups return
        // the label text exactly as written.
        sUUIDNameMap.put(REGULATORY_CERTIFICATION_DATA_LIST_UUID, "Regulator certificate data list");
        sUUIDNameMap.put(PNP_ID_UUID, "PnP Id");
    }

    /**
     * Returns the UUID name map
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        // The mutable static map itself is returned, so changes made by a caller affect every
        // later lookup.
        return sUUIDNameMap;
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for MANUFACTURER_NAME UUID is implemented
     * in the Device Information profile
     */
    public static BluetoothGattCharacteristic getManufacturerNameChara(BluetoothGattService service) {
        return service.getCharacteristic(MANUFACTURER_NAME_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for MODEL_NUMBER UUID is implemented in
     * the Device Information Service profile
     */
    public static BluetoothGattCharacteristic getModelNumberChara(BluetoothGattService service) {
        return service.getCharacteristic(MODEL_NUMBER_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for SERIAL_NUMBER UUID is implemented in the
     * Device Information Service profile
     */
    public static BluetoothGattCharacteristic getSerialNumberChara(BluetoothGattService service) {
        return service.getCharacteristic(SERIAL_NUMBER_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for HARDWARE_REVISION UUID is implemented
     * in the Device Information profile
     */
    public static BluetoothGattCharacteristic getHardwareRevisionChara(BluetoothGattService service) {
        return service.getCharacteristic(HARDWARE_REVISION_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for FIRMWARE_REVISION UUID is implemented
     * in the Device Information profile
     */
    public static BluetoothGattCharacteristic getFirmwareRevisionChara(BluetoothGattService service) {
        return service.getCharacteristic(FIRMWARE_REVISION_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for SOFTWARE_REVISION UUID is implemented
     * in the Device Information profile
     */
    public static BluetoothGattCharacteristic getSoftwareRevisionChara(BluetoothGattService service) {
        return service.getCharacteristic(SOFTWARE_REVISION_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for SYSTEM_ID UUID is implemented in the
     * Device Information profile
     */
    public static BluetoothGattCharacteristic getSystemIDChara(BluetoothGattService service) {
        return service.getCharacteristic(SYSTEM_ID_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for REGULATORY_CERTIFICATION_DATA_LIST UUID is
     * implemented in the Device Information profile
     */
    public static BluetoothGattCharacteristic getRegulatorCertificationDataChara(
            BluetoothGattService service) {
        return service.getCharacteristic(REGULATORY_CERTIFICATION_DATA_LIST_UUID);
    }

    /**
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for PNP_ID UUID is implemented
     * in the Device Information profile
     */
    public static BluetoothGattCharacteristic getPnPIDChara(BluetoothGattService service) {
        return service.getCharacteristic(PNP_ID_UUID);
    }

    /**
     * @param characteristic the corresponding characteristic to find
     * @return integer[] where at index
     * 0 = Vendor ID source
     * 1 = Vendor ID
     * 2 = Product ID
     * 3 = Product Version
     */
    public static int[] readPnPID(BluetoothGattCharacteristic characteristic) {
        // The PnP ID value is 7 bytes: a 1-byte source at offset 0, then three little-endian
        // UINT16 fields at offsets 1, 3 and 5.
        int vendorIDSource = characteristic
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int vendorID = characteristic
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        int productID = characteristic
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        int productVersion = characteristic
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        // If the value is shorter than 7 bytes, getIntValue yields null for the missing fields.
        // Unboxing that null into int throws NullPointerException.
        return new int[]{vendorIDSource, vendorID, productID, productVersion};
    }

    /**
     * @param characteristic the corresponding characteristic to find
     * @return String read from the characteristic
     */
    public static String readDeviceInfoString(BluetoothGattCharacteristic characteristic) {
        // The string is decoded from offset 0 to the end of the value. Use this only for the text
        // characteristics, not PnP ID or System ID.
        return characteristic.getStringValue(0);
    }

}
