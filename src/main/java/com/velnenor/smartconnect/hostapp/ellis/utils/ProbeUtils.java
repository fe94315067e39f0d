package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.velnenor.accessories.iddprobe.Probes;
import com.velnenor.accessories.iddprobe.domain.ConnectionStates;
import com.velnenor.accessories.iddprobe.domain.ConnectionTypes;
import com.velnenor.accessories.iddprobe.domain.FotaStates;
import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Tracks the connected device and logs the corresponding data to ProBe via
 * calling the log method of the correct data category.
 */
public final class ProbeUtils {

    public static final String UNKNOWN = "Unknown";

    /**
     * Logs the device's connection status to ProBe.
     * 
     * @param context
     *            The context.
     * @param disconnectByUser
     *            True if the user initiated the disconnect.
     * @param state
     *            The current connection state.
     */
    public static void logConnectionStatus(Context context, boolean disconnectByUser, int state) {
        final ConnectionStates connectionState;
        // Connected wins even when disconnectByUser is true; the user flag only picks between the
        // two disconnected states.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            connectionState = ConnectionStates.STATE_CONNECTED;
        } else if (disconnectByUser) {
            connectionState = ConnectionStates.DISCONNECTED_USER;
        } else {
            connectionState = ConnectionStates.STATE_DISCONNECTED;
        }

        final String address = getDeviceAddress(context);

        Probes.logConnectionStatus(Utils.getDeviceName(context),
                Utils.getDeviceFirmwareVersion(context),
                address,
                ConnectionTypes.BTLE,
                connectionState);
    }

    /**
     * Logs the accessory's battery status to ProBe.
     * 
     * @param context The context.
     * @param batteryStatus The current battery level.
     */
    public static void logBatteryStatus(Context context, int batteryStatus) {
        Probes.logBatteryStatus(Utils.getDeviceName(context),
                Utils.getDeviceFirmwareVersion(context),
                getDeviceAddress(context),
                batteryStatus);
    }

    /**
     * Logs whether the over-the-air firmware upgrade was successful.
     * 
     * @param context The context.
     * @param outcome The outcome of the firmware upgrade.
     */
    public static void logOTAOutcome(Context context, FotaStates outcome) {
        Probes.logFotaOutcome(Utils.getDeviceName(context),
                context.getString(R.string.fw_version),
                getDeviceAddress(context),
                Utils.getDeviceFirmwareVersion(context),
                outcome);
    }

    private static String getDeviceAddress(Context context) {
        // The false argument is passed as given to Utils.getDeviceMacAddress.
        String address = Utils.getDeviceMacAddress(context, false);
        // Empty or null addresses are logged as "Unknown" so ProBe always receives a value.
        if (TextUtils.isEmpty(address)) {
            address = UNKNOWN;
        }
        return address;
    }
}
