package com.velnenor.accessories.iddprobe;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.accessories.Battery;
import com.sonyericsson.idd.probe.android.accessories.Ota;
import com.sonyericsson.idd.probe.android.accessories.Wireless;
import com.velnenor.accessories.iddprobe.domain.ConnectionStates;
import com.velnenor.accessories.iddprobe.domain.ConnectionTypes;
import com.velnenor.accessories.iddprobe.domain.FotaStates;

/**
 * Util class for reporting connection, battery and FOTA status to IDD
 */
public final class Probes {

    /**
     * Evaluated once when the class loads, so a probe library added later in the same process is
     * not seen; every log method silently does nothing while this is false.
     */
    public static boolean sProbesAvailable = Utils.checkIfSonyProbesAreAvailable();

    /**
     * Adds a battery status event to the probe
     *
     * @param deviceName
     *            the accessory's name
     * @param serialNumber
     *            firmware version, a human-readable string
     * @param macAddress
     *            MAC address, with colon (':') separated hex values
     * @param batteryLevel
     *            battery level reported by accessory
     */
    public static void logBatteryStatus(String deviceName, String serialNumber, String macAddress,
                                        int batteryLevel) {

        // Events with an empty name, version or address, or an address that checkBluetoothAddress
        // rejects, are dropped without any error.
        if (sProbesAvailable && validateRequiredArguments(deviceName, serialNumber, macAddress)) {

            // The timestamp is taken here, at logging time, not when the accessory measured the
            // level.
            Battery.BatteryLevel.Builder batteryLevelEventBuilder
                    = Battery.BatteryLevel.newBuilder()
                    .setBatteryLevel(batteryLevel)
                    .setCurrentTime(System.currentTimeMillis())
                    .setDeviceName(deviceName)
                    .setFwVersion(serialNumber)
                    .setMacAddress(macAddress);
            Idd.addEvent(batteryLevelEventBuilder.build());
        }

    }

    /**
     * Adds a connection status event to the probe.
     *
     * @param deviceName
     *            the accessory's name
     * @param serialNumber
     *            firmware version, a human-readable string
     * @param macAddress
     *            MAC address, with colon (':') separated hex values
     * @param typeOfConnection
     *            connection type in BT/BTLE
     * @param connectionState
     *            Connection Status in Connected/Disconnected/Disconnected_user
     */
    public static void logConnectionStatus(String deviceName, String serialNumber,
                                           String macAddress, ConnectionTypes typeOfConnection,
                                           ConnectionStates connectionState) {
        // Both enums must be non-null when validation passes, since their toString values are
        // written into the event.
        if (sProbesAvailable && validateRequiredArguments(deviceName, serialNumber, macAddress)) {

            // The strings stored are the enums' display values, for example "BTLE" and
            // "Disconnected_user", not the constant names.
            Wireless.ConnectionState.Builder connectionStateEventBuilder
                    = Wireless.ConnectionState.newBuilder()
                    .setTypeOfConnection(typeOfConnection.toString())
                    .setConnectionState(connectionState.toString())
                    .setCurrentTime(System.currentTimeMillis())
                    .setDeviceName(deviceName)
                    .setFwVersion(serialNumber)
                    .setMacAddress(macAddress);
            Idd.addEvent(connectionStateEventBuilder.build());
        }
    }

    /**
     * Adds a FOTA outcome status event to the probe
     *
     * @param deviceName
     *            the accessory's name
     * @param serialNumber
     *            firmware version after the FOTA process, a human-readable string
     * @param macAddress
     *            MAC address, with colon (':') separated hex values
     * @param initialVersionNumber
     *            firmware version before the FOTA process
     * @param firmwareUpdateResult
     *            The result of the firmware update, DONE, INVALID_CRC, BAD_FLASH, BATTERY_LOW
     *            or NOT_AVAILABLE
     */
    public static void logFotaOutcome(String deviceName, String serialNumber, String macAddress,
                                      String initialVersionNumber,
                                      FotaStates firmwareUpdateResult) {

        // The old version is required too; a FOTA event is dropped if the version before the
        // update is empty.
        if (sProbesAvailable && validateRequiredArguments(deviceName, serialNumber, macAddress)
                && !TextUtils.isEmpty(initialVersionNumber)) {

            // serialNumber is written as the new version, so callers must pass the firmware
            // version read after the update.
            Ota.OTAStatus.Builder otaStatusEventBuilder = Ota.OTAStatus.newBuilder()
                    .setUpdateResult(firmwareUpdateResult.toString())
                    .setCurrentTime(System.currentTimeMillis())
                    .setDeviceName(deviceName)
                    .setFwVersionOld(initialVersionNumber)
                    .setFwVersionNew(serialNumber)
                    .setMacAddress(macAddress);

            Idd.addEvent(otaStatusEventBuilder.build());
        }
    }

    /**
     * Requires an upper-case, colon-separated address such as "00:11:22:AA:BB:CC", as
     * checkBluetoothAddress accepts only that form.
     */
    private static boolean validateRequiredArguments(
            final String deviceName, final String serialNumber, final String macAddress) {

        return !TextUtils.isEmpty(deviceName)
                && !TextUtils.isEmpty(serialNumber)
                && !TextUtils.isEmpty(macAddress)
                && BluetoothAdapter.checkBluetoothAddress(macAddress);
    }

}
