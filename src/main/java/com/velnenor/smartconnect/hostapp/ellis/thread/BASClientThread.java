package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.bluetoothleutils.profiles.BatteryProfile;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugDialog;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.ellis.utils.ProbeUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

/**
 * Thread that handles everything related to the retrieving and storing
 * Battery information from the Battery Service.
 *
 */
public class BASClientThread extends BLEClientThread {

    /**
     * Sits outside the valid 0..100 range, so any real reading counts as a change from it.
     */
    private static final int UNKNOWN_BATTERY_STATUS = 256;
    private static final int MAX_BATTERY_LEVEL = 100;

    private static boolean mShowDebugDialog = false;
    private EllisAppCore mAppCore;
    private Context mContext;
    private boolean mFirstBatteryRead = true;
    /**
     * Static fields outlive a single thread instance, so history carries over until a BAS
     * connection change resets it.
     */
    private static int mPreviousProbeBatteryLevel = UNKNOWN_BATTERY_STATUS;
    private static int mPreviousBatteryLevel = UNKNOWN_BATTERY_STATUS;

    public BASClientThread(Context ctx) {
        super("BAS_client_thread", ctx);
        mAppCore = (EllisAppCore) ctx.getApplicationContext();
        mContext = ctx;
    }

    @Override
    protected void onBLERequestComplete(BluetoothGattCharacteristic characteristic,
            boolean success, Request.REQUEST_TYPE type) {
        if (characteristic == null) {
            HostAppLog.d("BASClientThread: onRequestComplete "
                    + "characteristic is null, ignoring callback");
            return;
        }

        if (success) {
            if (BatteryProfile.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                handleBatteryChara(characteristic);
                // Only the first successful read after a BAS connection wakes the service; later
                // reads and notifications only update the level.
                if (mFirstBatteryRead) {
                    mFirstBatteryRead = false;
                    // Notify the service that a new battery level has been read
                    Intent batteryUpdated = new Intent(mContext, BLEConnectionService.class);
                    batteryUpdated.setAction(
                            "com.velnenor.smartconnect.hostapp.ellis.action.battery_status_updated");
                    // Holds the device awake for 2000 ms while the service start is delivered.
                    acquireWakelock(2000L);
                    mContext.startService(batteryUpdated);
                }
            }
        } else {
            HostAppLog.d("BASClientThread: request failed retrying");
            // A failed request is queued again with the same type and no limit, so one that keeps
            // failing repeats on every cycle.
            getRequestManager().addRequest(characteristic, this, type);
        }
    }

    /**
     * Handles the BAS connection state change and battery status commands defined in
     * {@link BLEClientThreadCommands}.
     *
     * @param intent the command to handle
     */
    @Override
    protected void onCommand(Intent intent) {
        // Commands received before the thread is ready are dropped, not deferred.
        if (!isReady()) {
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Intents without an action or without extras are ignored, even for battery status
        // requests.
        if (!TextUtils.isEmpty(action) && extras != null) {
            if (BLEClientThreadCommands.ACTION_HANDLE_CONNECTION_STATE_CHANGE_BAS.equals(action)) {
                boolean handleConnectionState = extras
                        .getBoolean(BLEClientThreadCommands.EXTRA_HANDLE_CONNECTION_STATE);

                if (handleConnectionState) {
                    // Reset history in order to perform initial update to Smart Connect
                    // regardless if new battery level is same as the old one
                    mPreviousBatteryLevel = UNKNOWN_BATTERY_STATUS;

                    // The next battery value read is the first one after BAS is connected
                    mFirstBatteryRead = true;
                    // Registration is queued before the read, so both reach the queue in that
                    // order.
                    registerBatteryNotification();
                    getBatteryStatus();
                }
            } else if (BLEClientThreadCommands.ACTION_GET_BATTERY_STATUS.equals(action)) {
                // The flag changes only when the extra is present; otherwise an earlier request to
                // show the dialog stays pending.
                if (extras.containsKey(BLEClientThreadCommands.EXTRA_SHOW_IN_DEBUG_DIALOG)) {
                    mShowDebugDialog = extras.getBoolean(
                            BLEClientThreadCommands.EXTRA_SHOW_IN_DEBUG_DIALOG, false);
                }
                getBatteryStatus();
            }
        }
    }

    /**
     * Register for battery level notifications.
     */
    private void registerBatteryNotification() {
        BluetoothGattCharacteristic chara = getRequestManager().getGattChara(
                BatteryProfile.BATTERY_SERVICE_UUID,
                BatteryProfile.BATTERY_LEVEL_UUID);

        if (chara != null) {
            getRequestManager().registerNotification(chara, this);
        } else {
            HostAppLog.d("Battery Level chara is null for notification");
        }
    }

    /**
     * Helper for extracting battery level data.
     *
     * @param characteristic The source characteristic, which contains the battery level info.
     */
    private void handleBatteryChara(BluetoothGattCharacteristic characteristic) {
        int batteryLevel = BatteryProfile.readBatteryLevel(characteristic);
        // Values outside 0..100 are logged and dropped without touching stored history.
        if (batteryLevel >= 0 && batteryLevel <= MAX_BATTERY_LEVEL) {
            handleBatteryStatus(batteryLevel);

            if (mShowDebugDialog) {
                String charaName = ProfileUtils.lookupUUIDName(
                        characteristic.getUuid(),
                        "Unknown");
                showInDebugDialog(charaName, batteryLevel);
            }
        } else {
            HostAppLog.d("Received invalid battery level " + batteryLevel + "%");
        }
    }

    /**
     * Read information from the Battery Service, mainly the battery status
     * in percentage.
     */
    private void getBatteryStatus() {
        BluetoothGattCharacteristic chara = getRequestManager().getGattChara(
                BatteryProfile.BATTERY_SERVICE_UUID, BatteryProfile.BATTERY_LEVEL_UUID);

        if (chara != null) {
            getRequestManager().addRequest(chara, this,
                    Request.REQUEST_TYPE.READ);
        } else {
            HostAppLog.d("Battery Level Chara is null for read");
        }
    }

    private void handleBatteryStatus(int batteryStatus) {
        HostAppLog.d("Battery Level " + batteryStatus + "%");

        // Only update EllisAppCore and Smart Connect if battery status has changed.
        if (mPreviousBatteryLevel != batteryStatus) {
            HostAppLog.d("This battery level is new, updating EllisAppCore and Smart Connect");
            mAppCore.setCurrentBatteryLevel(batteryStatus);
            SmartConnectUtils.sendBatteryStatus(mContext,
                    batteryStatus,
                    MAX_BATTERY_LEVEL,
                    Utils.getDeviceMacAddress(mContext));
            mPreviousBatteryLevel = batteryStatus;

        }

        // Skip probe logging if the battery level is unchanged or exactly one level
        // below the previously logged one
        if ((mPreviousProbeBatteryLevel + 1) != batteryStatus &&  mPreviousProbeBatteryLevel != batteryStatus) {

            mPreviousProbeBatteryLevel = batteryStatus;
            ProbeUtils.logBatteryStatus(getContext(), batteryStatus);
        }
    }

    /**
     * Handles battery level notifications.
     */
    @Override
    protected void onBLENotification(BluetoothGattCharacteristic characteristic) {
        if (BatteryProfile.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
            handleBatteryChara(characteristic);
        }
    }

    /**
     * Start {@link DebugDialog} activity that shows the respective
     * characteristics received
     *
     * @param characteristic name of the characteristic
     * @param data           value received to be shown
     */
    private void showInDebugDialog(String characteristic, int data) {
        Intent dialogIntent = new Intent(getContext(), DebugDialog.class);
        dialogIntent
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("dialog_title", characteristic);
        dialogIntent.putExtra("dialog_data_string", String.valueOf(data));
        getContext().startActivity(dialogIntent);
        // One request shows the dialog once; the flag resets after the first shown value.
        mShowDebugDialog = false;
    }
}
