package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUIDs and helpers for the Scan Parameters Profile.
 */
public class ScanParametersProfile {

    public static final UUID SCAN_PARAMETERS_SERVICE_UUID = UUID.fromString(
            "00001813-0000-1000-8000-00805F9B34FB");
    public static final UUID SCAN_INTERVAL_WINDOW_UUID = UUID.fromString(
            "00002A4F-0000-1000-8000-00805F9B34FB");
    public static final UUID SCAN_REFRESH_UUID = UUID.fromString(
            "00002A31-0000-1000-8000-00805F9B34FB");

    /**
     * A category list of human readable name corresponding to Scan Parameters Profile UUID
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(SCAN_PARAMETERS_SERVICE_UUID, "Scan Parameters Service");
        sUUIDNameMap.put(SCAN_INTERVAL_WINDOW_UUID, "Scan Interval Window");
        sUUIDNameMap.put(SCAN_REFRESH_UUID, "Scan Refresh");
    }

    /**
     * Returns the UUID name map
     *
     * @return sUUIDNameMap
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    /**
     * BluetoothGattCharacteristic for SCAN_INTERVAL_WINDOW UUID
     *
     * @param service the services where the characteristic is to find
     * @return BluetoothGattCharacteristic for SCAN_INTERVAL_WINDOW UUID is implemented
     * in the Scan Parameters profile
     */
    public static BluetoothGattCharacteristic getScanIntervalWindowChara(
            BluetoothGattService service) {
        return service.getCharacteristic(SCAN_INTERVAL_WINDOW_UUID);
    }

    /**
     * Returns the scan interval and scan window
     * @param characteristic the corresponding characteristic to find
     * @return value in [0] of the array is the scan interval
     * value in [1] of the array is the scan window
     */
    public static int[] readScanIntervalWindow(BluetoothGattCharacteristic characteristic) {

        // The scan interval is the UINT16 in bytes 0-1 and the scan window is in bytes 2-3, both
        // little-endian.
        int scanInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int scanWindow = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);

        return new int[]{scanInterval, scanWindow};
    }

    /**
     * Set the {@link android.bluetooth.BluetoothGattCharacteristic} scanInterval and
     * scanWindow
     * @param characteristic the corresponding {@link android.bluetooth.BluetoothGattCharacteristic} to set
     * @param scanInterval as defined by the characteristic scanInterval
     * @param scanWindow as defined by the characteristic scanWindow
     *
     * @return {@link android.bluetooth.BluetoothGattCharacteristic} if values from scanInterval and
     * scanWindow is successfully set to characteristic or
     * null if it fails
     */
    public static BluetoothGattCharacteristic setScanIntervalWindow(
            BluetoothGattCharacteristic characteristic, int scanInterval, int scanWindow) {

        // The value is set to four bytes first so the window has room. The scan window is written
        // only if the interval write succeeded.
        characteristic.setValue(new byte[4]);
        if (characteristic.setValue(scanInterval,
                BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                && (characteristic.setValue(scanWindow,
                BluetoothGattCharacteristic.FORMAT_UINT16, 2))) {

            return characteristic;
        } else {
            return null;
        }
    }

    public static BluetoothGattCharacteristic getScanRefreshChara(
            BluetoothGattService service) {
        return service.getCharacteristic(SCAN_REFRESH_UUID);
    }

    /**
     *
     * @param characteristic the corresponding characteristic to find
     * @return boolean for refreshed attribute
     * true if the sever requires a refresh
     */
    public static boolean readScanRefresh(BluetoothGattCharacteristic characteristic) {
        // Only a stored value of 0 counts as true here. Every other byte value returns false.
        return characteristic
                .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 0x00;
    }

    /**
     * Set the {@link android.bluetooth.BluetoothGattCharacteristic} scanRefresh atribute
     * @param characteristic the corresponding {@link android.bluetooth.BluetoothGattCharacteristic} to set
     *
     * @return {@link android.bluetooth.BluetoothGattCharacteristic} characteristic
     * with the value from scanRefresh set, or null if it fails
     */
    public static BluetoothGattCharacteristic setScanRefresh(
            BluetoothGattCharacteristic characteristic) {

        // This always writes 0, the value readScanRefresh reports as true.
        if (characteristic.setValue(0,
                BluetoothGattCharacteristic.FORMAT_UINT8, 0)){
            return characteristic;
        } else {
            return null;
        }
    }
}
