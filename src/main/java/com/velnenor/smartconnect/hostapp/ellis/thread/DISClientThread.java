/*
 * Reads the accessory's device name and its firmware, soft device and hardware revision strings
 * over GATT one at a time after a connection, stores each non-empty value in the default shared
 * preferences, and reports the outcome to BLEConnectionService. A connected state-change command
 * starts the chain with the device name read. Each completion callback stores the value just read
 * and queues the next read, in the order name, firmware, software, hardware. Four flags record
 * which reads have completed and a shared error flag records a missing characteristic; the
 * callback sends the updated report once all four are set, or a failure report once the error flag
 * is set.
 */
package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.bluetoothleutils.profiles.DeviceInformationProfile;
import com.velnenor.bluetoothleutils.profiles.GenericAccessProfile;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Client thread that reads the Device Information values (device name,
 * firmware, soft device and hardware versions) from the accessory.
 */
public class DISClientThread extends BLEClientThread {

    /**
     * Default shared preferences of the context; the four update methods write the read values
     * here, each under its own fixed key.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Completion flags, one per read in the chain. Each is set when its read completes, whether or
     * not the value was stored, and all four are cleared together only after a successful report,
     * so they carry over between connections until a full set is reported.
     */
    private boolean mFirmwareUpdated;
    private boolean mDeviceNameUpdated;
    private boolean mSoftwareUpdated;
    private boolean mHardwareUpdate;
    /**
     * Set when a characteristic in the chain cannot be found, and cleared only by a new connected
     * command, so until then any later completion sends a failure report.
     */
    private boolean mUpdateError;

    /**
     * Creates a new DISClientThread with the "DIS_client_thread" name.
     * @param context Android Context to be used.
     */
    public DISClientThread(Context context) {
        super("DIS_client_thread", context);
        mFirmwareUpdated = false;
        mDeviceNameUpdated = false;
        mSoftwareUpdated = false;
        mHardwareUpdate = false;
        mUpdateError = false;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onBLENotification(BluetoothGattCharacteristic characteristic) {
        // We have no notifications
    }

    @Override
    protected void onCommand(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dis".equals(action)) {
            // A missing extra reads as false, so the command is then treated as a disconnect.
            boolean isConnected = intent.getBooleanExtra(
                    "com.velnenor.smartconnect.hostapp.extra.handle_connection_state", false);

            if (isConnected) {
                // Cleared before the chain starts so that an error from an earlier connection does
                // not fail this one.
                mUpdateError = false;
                getDeviceName();
                // This only sees a failure to find the device name characteristic. Characteristics
                // later in the chain are looked up from the completion callback, which sends the
                // failure intent for them.
                if (mUpdateError) {
                    sendDeviceInfoUpdateFailed();
                }
            }
        }
    }

    /**
     * First link of the chain: looks up the device name characteristic in the generic access
     * service and queues a read whose completion arrives in onBLERequestComplete. A missing
     * characteristic sets the error flag and queues nothing, which ends the chain.
     */
    private void getDeviceName() {
        BluetoothGattCharacteristic deviceNamechara =
                getRequestManager().getGattChara(GenericAccessProfile.GENERIC_ACCESS_SERVICE_UUID,
                        GenericAccessProfile.DEVICE_NAME_UUID);
        if (deviceNamechara != null) {
            getRequestManager().addRequest(deviceNamechara, this, Request.REQUEST_TYPE.READ);
        } else {
            mUpdateError = true;
            HostAppLog.d("Device name chara is null");
        }
    }

    /**
     * Last link, queued after the software revision read completes; same lookup-or-error pattern
     * as getDeviceName.
     */
    private void getHardwareVersion() {
        BluetoothGattCharacteristic hardwareCharacteristic = getRequestManager()
                .getGattChara(DeviceInformationProfile.DEVICE_INFORMATION_SERVICE_UUID,
                        DeviceInformationProfile.HARDWARE_REVISION_UUID);
        if (hardwareCharacteristic != null) {
            getRequestManager().addRequest(hardwareCharacteristic, this, Request.REQUEST_TYPE.READ);
        } else {
            mUpdateError = true;
            HostAppLog.d("Hardware revision chara is null");
        }
    }

    /**
     * Second link, queued after the device name read completes.
     */
    private void getFirmwareVersion() {
        BluetoothGattCharacteristic fwVersionCharacteristic = getRequestManager()
                .getGattChara(DeviceInformationProfile.DEVICE_INFORMATION_SERVICE_UUID,
                        DeviceInformationProfile.FIRMWARE_REVISION_UUID);
        if (fwVersionCharacteristic != null) {
            getRequestManager().addRequest(fwVersionCharacteristic, this, Request.REQUEST_TYPE.READ);
        } else {
            mUpdateError = true;
            HostAppLog.d("Firmware version chara is null");
        }
    }

    /**
     * Third link, queued after the firmware read completes; its value is stored as the soft device
     * version.
     */
    private void getSoftwareVersion() {
        BluetoothGattCharacteristic softDeviceVersionCharacteristic = getRequestManager()
                .getGattChara(DeviceInformationProfile.DEVICE_INFORMATION_SERVICE_UUID,
                        DeviceInformationProfile.SOFTWARE_REVISION_UUID);
        if (softDeviceVersionCharacteristic != null) {
            getRequestManager().addRequest(softDeviceVersionCharacteristic,
                    this, Request.REQUEST_TYPE.READ);
        } else {
            mUpdateError = true;
            HostAppLog.d("Software version chara is null");
        }
    }

    private void updateFirmwareVersion(String firmwareVersion) {
        HostAppLog.d("DIS firmware version: " + firmwareVersion);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("preference_device_firmware_version", firmwareVersion);
        editor.apply();
    }

    private void updateDeviceName(String deviceName) {
        HostAppLog.d("DIS device name: " + deviceName);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("preference_device_name", deviceName);
        editor.apply();
    }

    private void updateSoftDeviceVersion(String softDeviceVersion) {
        HostAppLog.d("DIS soft device version: " + softDeviceVersion);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("preference_device_soft_device_version", softDeviceVersion);
        editor.apply();
    }

    private void updateHardwareVersion(String hardwareVersion) {
        HostAppLog.d("DIS hardware version: " + hardwareVersion);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("preference_device_hardware_version", hardwareVersion);
        editor.apply();
    }

    /**
     * Drives the chain: logs the result and retries a failed request; otherwise it matches the
     * characteristic UUID to store the value and queue the next read, then checks whether the run
     * is complete.
     */
    @Override
    protected void onBLERequestComplete(BluetoothGattCharacteristic characteristic, boolean success,
                                     Request.REQUEST_TYPE type) {

        // A null characteristic cannot be matched to a step, so the callback returns without
        // touching any flag.
        if (characteristic == null) {
            HostAppLog.d(
                    "DISClientThread: onRequestComplete characteristic is null, ignoring callback"
            );
            return;
        }
        HostAppLog.d("%s request for %s %s",
                type.name(),
                ProfileUtils.lookupUUIDName(characteristic.getUuid(), "Unknown"),
                success ? "was successful" : "failed");

        // The same request is queued again with its original type, and the method returns before
        // any flag is set. This class keeps no retry count, so a read that keeps failing is queued
        // again on each failure.
        if (!success) {
            // If the request failed try to retry the request
            HostAppLog.d("DISClientThread: request failed retrying");
            getRequestManager().addRequest(characteristic, this, type);
            return;
        }

        // Worked run: the name read completes, so the name flag is set and the firmware read is
        // queued. Firmware and software follow the same way, and the hardware completion sets the
        // last flag and queues nothing further.
        if (GenericAccessProfile.DEVICE_NAME_UUID.equals(characteristic.getUuid())) {

            if (success) {
                String deviceName = GenericAccessProfile.readDeviceName(characteristic);

                // An empty or null value leaves the previously stored preference unchanged, but
                // the step still counts as done below.
                if (!TextUtils.isEmpty(deviceName)) {
                    updateDeviceName(deviceName);
                }
            }
            mDeviceNameUpdated = true;
            getFirmwareVersion();
        } else if (DeviceInformationProfile.FIRMWARE_REVISION_UUID.
                equals(characteristic.getUuid())) {
            if (success) {
                String firmwareVersion =
                        DeviceInformationProfile.readDeviceInfoString(characteristic);

                if (!TextUtils.isEmpty(firmwareVersion)) {
                    updateFirmwareVersion(firmwareVersion);
                }
            }
            mFirmwareUpdated = true;
            getSoftwareVersion();
        } else if (DeviceInformationProfile.SOFTWARE_REVISION_UUID.
                equals(characteristic.getUuid())) {

            if (success) {
                String softDeviceVersion =
                        DeviceInformationProfile.readDeviceInfoString(characteristic);

                if (!TextUtils.isEmpty(softDeviceVersion)) {
                    updateSoftDeviceVersion(softDeviceVersion);
                }
            }
            mSoftwareUpdated = true;
            getHardwareVersion();
        } else if (DeviceInformationProfile.HARDWARE_REVISION_UUID.
                equals(characteristic.getUuid())) {

            if (success) {
                String hardwareDeviceVersion =
                        DeviceInformationProfile.readDeviceInfoString(characteristic);

                if (!TextUtils.isEmpty(hardwareDeviceVersion)) {
                    updateHardwareVersion(hardwareDeviceVersion);
                }
            }
            mHardwareUpdate = true;
        }

        // Example: after a full run all four flags are true and the error flag is false, so the
        // flags are cleared and the updated intent is sent. If the firmware characteristic was
        // missing, its getter set the error flag inside the name completion, so that same call
        // sends the failure intent instead. Earlier completions with no error match neither branch
        // and send nothing.
        if (mFirmwareUpdated && mDeviceNameUpdated && mSoftwareUpdated && mHardwareUpdate
                && !mUpdateError) {
            mFirmwareUpdated = false;
            mDeviceNameUpdated = false;
            mSoftwareUpdated = false;
            mHardwareUpdate = false;
            sendUpdatedDeviceInfo();
        } else if (mUpdateError) {
            sendDeviceInfoUpdateFailed();
        }
    }

    /**
     * The two report methods target the same service class and differ only in the action they set.
     */
    private void sendUpdatedDeviceInfo() {
        Intent updatedIntent = new Intent(getContext(), BLEConnectionService.class);
        updatedIntent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.device_info_updated");
        acquireWakelock(2000L);
        getContext().startService(updatedIntent);
    }

    private void sendDeviceInfoUpdateFailed() {
        Intent updatedIntent = new Intent(getContext(), BLEConnectionService.class);
        updatedIntent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.device_info_update_failed");
        acquireWakelock(2000L);
        getContext().startService(updatedIntent);
    }
}
