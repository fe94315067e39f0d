/*
 * Drives a firmware update over the BLE DFU service by chaining GATT requests: each send method
 * writes a command or data to the control-point or packet characteristic, records a DFU_STATE, and
 * queues the write through the request manager. The completion callback (onBLERequestComplete) and
 * the control-point notification handler (onBLENotification) read that recorded state or the
 * response opcode to choose the next send. The image is read from a raw resource in 20-byte
 * packets. Packets pause every NUMBER_PACKAGES_BEFORE_NOTIFICATION packets until the device
 * reports receipt. Progress and outcome go to the shared FirmwareDialogManager and to one
 * status-bar notification.
 */
package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.accessories.iddprobe.domain.FotaStates;
import com.velnenor.bluetoothleutils.DFUControlPointResponse;
import com.velnenor.bluetoothleutils.profiles.DFUProfile;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogState;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.ellis.utils.ProbeUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Arrays;

public class DFUClientThread extends BLEClientThread {

    /**
     * Used twice: sent to the device as the periodic receipt interval, and used locally as the
     * count at which packet sending pauses, so the two always agree.
     */
    private static final int NUMBER_PACKAGES_BEFORE_NOTIFICATION = 100;
    /**
     * The firmware resource is accepted only if its available byte count is strictly greater than
     * this; a stream of exactly 25000 bytes is rejected.
     */
    private static final int FIRMWARE_CHECK_SIZE = 25000;

    /**
     * Open stream over the firmware resource, positioned at the next byte to send; replaced on
     * every new or resumed transfer and closed in tearDown.
     */
    private BufferedInputStream mFirmwareIS = null;
    private int mFirmwareCRC = 0;
    private int mFirmwareSize = 0;
    /**
     * Bytes of the image counted as sent; it is the numerator of the progress percentage and is
     * reset to the device's count when a transfer resumes.
     */
    private int mFirmwareBytesSent = 0;

    /**
     * Set once a read hits end of stream; after that, packet write completions stop calling
     * sendFirmware and the flow waits for the device's final response.
     */
    private boolean mTransferDone = false;
    /**
     * Packets queued since the last receipt notification; reaching the interval pauses sending,
     * and a receipt notification sets it back to 0.
     */
    private int mPackagesSent = 0;
    /**
     * The last step queued, assigned just before each write is added; completion callbacks switch
     * on it, so a send that fails to queue leaves the previous step in place.
     */
    private DFU_STATE mLastDfuState = DFU_STATE.INIT_DFU_SERVICE;

    private long mStartTime = 0;
    /**
     * True only after control-point notification registration completes successfully; it decides
     * whether a failed request also resets the device or only marks the update failed.
     */
    private boolean mControlPointNotify = false;

    private Context mContext;
    /**
     * Created lazily on the first notification and reused, so later calls update the same builder
     * rather than start over.
     */
    private Notification.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private FirmwareDialogManager mFirmwareDialogManager;

    /**
     * This enum represent different states for the DFU process
     */
    public enum DFU_STATE {
        INIT_DFU_SERVICE,
        SEND_START_DFU,
        SEND_INIT_PARAMS,
        SEND_FIRMWARE_IMAGE_CRC,
        SEND_PERIODIC_UPDATE_PARAMS,
        SEND_IMAGE_SIZE,
        SEND_RECEIVE_FIRMWARE_IMAGE,
        SENDING_FIRMWARE_IMAGE,
        TRANSFER_COMPLETE,
        SEND_FIRMWARE_VALIDATION,
        DONE,
        RESET
    }

    /**
     * Creates a new instance of {@link DFUClientThread}.
     * @param context the context to use
     */
    public DFUClientThread(Context context) {
        super("DFU_client_thread", context);
        mContext = context;
        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A true connection state clears the registration flag before re-registering, so any request
     * that fails before the new registration completes marks failure without sending a reset.
     */
    @Override
    protected void onCommand(Intent intent) {
        if (intent == null) {
            HostAppLog.d("DFUClientThread: Intent is null, ignoring");
            return;
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (TextUtils.isEmpty(action)) {
            HostAppLog.d("DFUClientThread: Empty action, nothing to do");
        } else if ("action.show_failed_dfu_notification".equals(action)) {
            // Shows the failure notification at 0% progress, independent of any transfer state
            // held by this thread.
            showFirmwareNotification(0, true);
        } else if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dfu".equals(action)) {
            if (extras != null && extras.containsKey(
                    "com.velnenor.smartconnect.hostapp.extra.handle_connection_state")) {
                boolean state = extras.getBoolean(
                        "com.velnenor.smartconnect.hostapp.extra.handle_connection_state");
                if (state) {
                    mControlPointNotify = false;
                    registerControlPointNotification();
                }
            } else {
                HostAppLog.d("DFUClientThread: The connection state change action does not contain any useful data");
            }
        } else {
            HostAppLog.d("DFUClientThread: Unknown action: " + action);
        }
    }

    /**
     * Entered once control-point notifications are registered. From RESET_DFU it moves to
     * WATCH_DOG_DFU and recurses once, landing in the first branch. Any other unexpected dialog
     * state sets RESET_DFU and resets the device, so a later registration starts a watchdog
     * update.
     */
    private void initDFUProcess() {
        if (((mFirmwareDialogManager.getDialogState() == FirmwareDialogState.LIFELOG_BACKUP_COMPLETE) ||
                (mFirmwareDialogManager.getDialogState() == FirmwareDialogState.FIRMWARE_UPDATING) ||
                (mFirmwareDialogManager.getDialogState() == FirmwareDialogState.WATCH_DOG_DFU))) {
            // A recorded state other than INIT_DFU_SERVICE, DONE or RESET means a transfer stopped
            // midway, so the process resumes rather than restarting.
            if (isInterrupted()) {
                HostAppLog.d("DFUClientThread: Previous DFU process was interrupted, " +
                        "attempting to resume the process");
                resumeDFU();
            } else if (!Utils.isHostAppFirmwareNewer(mContext) &&
                    mFirmwareDialogManager.getDialogState() != FirmwareDialogState.WATCH_DOG_DFU) {
                HostAppLog.d("DFUClientThread: No new firmware available, resetting device");
                mFirmwareDialogManager.setDialogState(FirmwareDialogState.NO_UPDATE);
                sendReset();
            } else {
                // In the watchdog case the no-update branch is skipped, so an update always
                // starts, and the progress activity is brought to the front first.
                if (mFirmwareDialogManager.getDialogState() == FirmwareDialogState.WATCH_DOG_DFU) {
                    Intent intent = new Intent(mContext, FirmwareDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("action.update_firmware_progress");
                    mContext.startActivity(intent);
                }
                HostAppLog.d("DFUClientThread: Host app contains a newer firmware, " +
                        "resetting DFU state and starting a new DFU process");
                resetDFUState();
                startNewDFU();
            }
        } else if (mFirmwareDialogManager.getDialogState() == FirmwareDialogState.RESET_DFU) {
            // The recursive call runs the first branch, because WATCH_DOG_DFU is one of the states
            // it accepts.
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.WATCH_DOG_DFU);
            initDFUProcess();
        } else {
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.RESET_DFU);
            HostAppLog.d("DFUClientThread: Device is in DFU mode when it shouldn't be, " +
                    "resetting device.");
            sendReset();
        }
    }

    /**
     * Clears counters and the recorded step before a fresh transfer, and reloads the checksum
     * later written by sendFirmwareCRCImage.
     */
    private void resetDFUState() {
        mLastDfuState = DFU_STATE.INIT_DFU_SERVICE;
        mFirmwareSize = 0;
        mFirmwareBytesSent = 0;
        mPackagesSent = 0;
        mTransferDone = false;
        mFirmwareCRC = mContext.getResources().getInteger(R.integer.fw_crc16);
    }

    /**
     * Used to decide whether to resume: true for every state between starting and finishing, such
     * as SEND_IMAGE_SIZE or SENDING_FIRMWARE_IMAGE.
     */
    private boolean isInterrupted() {
        return !mLastDfuState.equals(DFU_STATE.INIT_DFU_SERVICE) &&
                !mLastDfuState.equals(DFU_STATE.DONE) &&
                !mLastDfuState.equals(DFU_STATE.RESET);
    }

    /**
     * Gets the DFU control point characteristic.
     *
     * @return GATT characteristic or null if it doesn't exist
     */
    private BluetoothGattCharacteristic getControlPointChara() {
        return getRequestManager().getGattChara(DFUProfile.DFU_SERVICE_UUID,
                DFUProfile.DFU_CONTROL_POINT_UUID);
    }

    /**
     * Gets the DFU packet characteristic.
     *
     * @return GATT characteristic or null if it doesn't exist
     */
    private BluetoothGattCharacteristic getPacketChara() {
        BluetoothGattCharacteristic chara =
                getRequestManager().getGattChara(DFUProfile.DFU_SERVICE_UUID,
                        DFUProfile.DFU_PACKET_UUID);
        if (null != chara) {
            // Setting the write type on the returned characteristic makes every
            // packet-characteristic write here (image size, checksum, data) a write without
            // response.
            chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            chara = null;
        }
        return chara;
    }

    /**
     * The start time is taken before the stream is opened, so the duration logged at DONE covers
     * the whole process.
     */
    private void startNewDFU() {
        mStartTime = System.currentTimeMillis();
        // Only a stream larger than FIRMWARE_CHECK_SIZE starts the update; otherwise the device is
        // reset and the dialog marked failed.
        if (createFirmwareInputStream()) {
            updateFirmwareStatusToStarted();
            sendStartDFU();
        } else {
            HostAppLog.d("DFUClientThread: Issue occurred when creating the firmware file input " +
                            "stream. Firmware Size = %d", mFirmwareSize);
            sendReset();
            updateFirmwareStatusToFailed();
        }
    }

    private void resumeDFU() {
        // Mid-image, the device is first asked how many bytes it already holds; the
        // RECEIVED_IMAGE_SIZE response then restarts data. Any other step is replayed by
        // handleDFUState from the recorded state.
        if (mLastDfuState.equals(DFU_STATE.SENDING_FIRMWARE_IMAGE)) {
            sendReportReceivedImageSize();
        } else {
            handleDFUState();
        }
    }

    private void registerControlPointNotification() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null != chara) {
            HostAppLog.d("DFUClientThread: Registering control point notifications");
            // The completion of this registration, not this call, continues the flow:
            // onBLERequestComplete sees REG_NOTIFY and calls initDFUProcess.
            getRequestManager().registerNotification(chara, this, this);
        } else {
            HostAppLog.d("DFUClientThread: Control chara is null");
        }
    }

    /**
     * The parent is torn down before the stream is closed. The field is cleared only when close
     * succeeds.
     */
    @Override
    public void tearDown() {
        super.tearDown();
        if (null != mFirmwareIS) {
            try {
                mFirmwareIS.close();
                mFirmwareIS = null;
            } catch (IOException e) {
                HostAppLog.d("DFUClientThread: Unable to close firmware input stream");
            }
        }
    }

    private void sendReset() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendReset control point chara is null");
        } else {
            // If setControlPoint returns null, nothing is queued and the recorded state stays as
            // it was.
            chara = DFUProfile.setControlPoint(chara, 6);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Reset system command was added to the request " +
                        "queue");
                // Recording RESET makes the write completion return the state to INIT_DFU_SERVICE,
                // so isInterrupted later reports false.
                mLastDfuState = DFU_STATE.RESET;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendReset control point chara is null after setting" +
                        " the value");
            }
        }
    }

    private void sendReportReceivedImageSize() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendReportReceivedImageSize control point chara is " +
                    "null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 7);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Send packets received command was added to the " +
                        "request queue");
                // The recorded state is left as SENDING_FIRMWARE_IMAGE. The write completion
                // therefore reaches handleDFUState's default branch and only logs, while the
                // device's answer arrives as a RECEIVED_IMAGE_SIZE notification.
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendReportReceivedImageSize control point chara " +
                        "is null after setting the value");
            }
        }
    }

    /**
     * Written to the packet characteristic; its completion does not advance the flow, which
     * continues when the start response arrives as a notification.
     */
    private void sendFirmwareSize() {
        BluetoothGattCharacteristic chara = getPacketChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendFirmwareSize packet chara is null");
        } else {
            chara = DFUProfile.setImageSize(chara, mFirmwareSize);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Image size command was added to the request " +
                        "queue with size %d", mFirmwareSize);
                mLastDfuState = DFU_STATE.SEND_IMAGE_SIZE;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendFirmwareSize packet chara is null after " +
                        "setting the value");
            }
        }
    }

    /**
     * Its write completion, with SEND_RECEIVE_FIRMWARE_IMAGE recorded, sends the first data packet
     * through handleDFUState.
     */
    private void sendReceiveFirmware() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendReceiveFirmware control point chara is null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 3);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Receive firmware image command was added to the " +
                        "request queue");
                mLastDfuState = DFU_STATE.SEND_RECEIVE_FIRMWARE_IMAGE;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendReceiveFirmware  control point chara is null " +
                        "after setting the value");
            }
        }
    }

    /**
     * First write of a new transfer; its completion triggers sendFirmwareSize, and the device's
     * START_DFU response later triggers sendInitDFUParams.
     */
    private void sendStartDFU() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendStartDFU Control point chara is null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 1);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Start DFU command was added to the request queue");
                mLastDfuState = DFU_STATE.SEND_START_DFU;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendStartDFU  control point chara is null after " +
                        "setting the value");
            }
        }
    }

    /**
     * Completion of this write leads handleDFUState to send the checksum on the packet
     * characteristic.
     */
    private void sendInitDFUParams() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendInitDFUParams Control point chara is null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 2);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Initialize DFU parameters command was added to the "
                        + "request queue");
                mLastDfuState = DFU_STATE.SEND_INIT_PARAMS;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendInitDFUParams control point chara is null " +
                        "after setting the value");
            }
        }
    }

    /**
     * The checksum value is mFirmwareCRC as loaded by resetDFUState; the flow continues when the
     * device's RECEIVE_INT response arrives.
     */
    private void sendFirmwareCRCImage() {
        BluetoothGattCharacteristic chara = getPacketChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendFirmwareCRCImage packet chara is null");
        }
        chara = DFUProfile.setCRCChecksum(chara, mFirmwareCRC);

        if (null != chara) {
            HostAppLog.d("DFUClientThread: Firmware 16-bit CRC checksum was added to the " +
                    "request queue");
            HostAppLog.d("CHECKSUM: " + ProfileUtils.convertByteArrayToMAC(chara.getValue()));
            mLastDfuState = DFU_STATE.SEND_FIRMWARE_IMAGE_CRC;
            getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
        } else {
            HostAppLog.d("DFUClientThread: sendFirmwareCRCImage packet chara is null after " +
                    "setting the value");
        }
    }

    /**
     * Sends one packet per call; the next call comes from that packet's write completion or from a
     * receipt notification, so at most one data write is queued at a time by this path.
     */
    private void sendFirmware() {
        if (null == mFirmwareIS) {
            HostAppLog.d("DFUClientThread: sendFirmware Firmware input stream is null resetting " +
                    "device");
            updateFirmwareStatusToFailed();
            sendReset();
            return;
        }

        try {
            BluetoothGattCharacteristic chara = getPacketChara();
            if (null == chara) {
                HostAppLog.d("DFUClientThread: sendFirmware packet chara is null");
            } else {
                // Packets are at most 20 bytes. For example, a 104007-byte image goes as 5200 full
                // packets and a final packet of 7 bytes.
                byte[] byteBuff = new byte[20];

                int bytesRead = mFirmwareIS.read(byteBuff, 0, byteBuff.length);
                // End of stream queues nothing; the transfer then waits for the device's
                // RECEIVE_FW response to move on to validation.
                if (-1 == bytesRead) {
                    mTransferDone = true;
                } else {
                    // The short final read is trimmed so that no unused buffer bytes are written
                    // to the device.
                    if (bytesRead < byteBuff.length) {
                        byteBuff = Arrays.copyOf(byteBuff, bytesRead);
                    }

                    chara = DFUProfile.setPacket(chara, byteBuff);
                    if (null != chara) {
                        // Counters rise only when the write is actually queued, keeping progress
                        // and the pause count in step with what was sent.
                        mPackagesSent++;
                        mFirmwareBytesSent += bytesRead;
                        HostAppLog.d("DFUClientThread: Write firmware request was added to the request queue, " +
                                " %d of %d bytes of the firmware image has been sent", mFirmwareBytesSent, mFirmwareSize);
                        mLastDfuState = DFU_STATE.SENDING_FIRMWARE_IMAGE;
                        getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
                    } else {
                        HostAppLog.d("DFUClientThread: sendFirmware packet chara is null after setting the" +
                                " value");
                    }
                }
            }
        } catch (IOException e) {
            HostAppLog.d("DFUClientThread: sendFirmware failed to read bytes from input stream, " +
                    "resetting device");
            updateFirmwareStatusToFailed();
            sendReset();
        }
    }

    /**
     * Its write completion does nothing in handleDFUState; the VALIDATE response notification
     * drives the next step.
     */
    private void sendValidateFirmware() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendValidateFirmware Control point chara is null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 4);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Validate firmware command was added to the request" +
                        " queue");
                mLastDfuState = DFU_STATE.SEND_FIRMWARE_VALIDATION;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            }
        }
    }

    /**
     * This is the final command. If setControlPoint returns null, no log is written and the state
     * is not changed.
     */
    private void sendActivateAndReset() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendActivateAndReset Control point chara is null");
        } else {
            chara = DFUProfile.setControlPoint(chara, 5);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Activate and reset command was added to the request" +
                        " queue");
                // DONE is recorded before queuing, so the write completion, successful or not,
                // reports completion through handleDFUState.
                mLastDfuState = DFU_STATE.DONE;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            }
        }
    }

    /**
     * Tells the device to send a receipt notification every NUMBER_PACKAGES_BEFORE_NOTIFICATION
     * packets; the local pause in onBLERequestComplete uses the same count.
     */
    private void sendPeriodicUpdateSettings() {
        BluetoothGattCharacteristic chara = getControlPointChara();
        if (null == chara) {
            HostAppLog.d("DFUClientThread: sendPeriodicUpdateSettings Control point chara is null");
        } else {
            chara = DFUProfile.setPeriodicUpdate(chara, NUMBER_PACKAGES_BEFORE_NOTIFICATION);

            if (null != chara) {
                HostAppLog.d("DFUClientThread: Periodic update command was added to the request " +
                        "queue with packet interval %d", NUMBER_PACKAGES_BEFORE_NOTIFICATION);
                mLastDfuState = DFU_STATE.SEND_PERIODIC_UPDATE_PARAMS;
                getRequestManager().addRequest(chara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("DFUClientThread: sendPeriodicUpdateSettings chara chara is null " +
                        "after setting the value");
            }
        }
    }

    /**
     * A null characteristic is treated as a failure and resets the device. Otherwise control-point
     * writes advance by recorded state, the registration completion starts the process, and packet
     * completions feed the next data packet.
     */
    @Override
    protected void onBLERequestComplete(BluetoothGattCharacteristic characteristic, boolean
            success, Request.REQUEST_TYPE requestType) {
        if (null == characteristic) {
            HostAppLog.d("DFUClientThread: onRequestComplete characteristic is null, ignoring " +
                    "callback");
            updateFirmwareStatusToFailed();
            sendReset();
        } else {
            HostAppLog.d("DFUClientThread: State = %s | Request Type = %s | Characteristic = %s  " +
                            "| Successful = %s", mLastDfuState.name(), requestType.name(),
                    ProfileUtils.lookupUUIDName(characteristic.getUuid(), "Unknown (" +
                            characteristic.getUuid().toString() + ")"), success);

            if (!success) {
                // A failed write while DONE is recorded is still handled as a finished update.
                if (mLastDfuState == DFU_STATE.DONE) {
                    handleDFUState();
                } else if (mControlPointNotify) {
                    updateFirmwareStatusToFailed();
                    sendReset();
                } else {
                    updateFirmwareStatusToFailed();
                }
            } else if (DFUProfile.DFU_CONTROL_POINT_UUID.equals(characteristic.getUuid())) {
                if (Request.REQUEST_TYPE.WRITE == requestType) {
                    handleDFUState();
                } else if (Request.REQUEST_TYPE.REG_NOTIFY == requestType) {
                    // Marks the control point as usable before initDFUProcess issues any writes.
                    mControlPointNotify = true;
                    initDFUProcess();
                }
            } else if (DFUProfile.DFU_PACKET_UUID.equals(characteristic.getUuid())) {
                // Writes of the image size or checksum also complete here, but state is not
                // SENDING_FIRMWARE_IMAGE, so nothing more is sent.
                if (mLastDfuState == DFU_STATE.SENDING_FIRMWARE_IMAGE && !mTransferDone
                        && mPackagesSent < NUMBER_PACKAGES_BEFORE_NOTIFICATION) {
                    sendFirmware();
                } else if (mPackagesSent >= NUMBER_PACKAGES_BEFORE_NOTIFICATION) {
                    HostAppLog.d("DFUClientThread: Firmware image transfer paused, waiting for " +
                            "periodic packet received update");
                }
            }
        }
    }

    /**
     * Maps the last recorded step to the next action after a control-point write completes, or
     * when resuming. Steps answered by a notification fall to the default branch and are only
     * logged.
     */
    private void handleDFUState() {
        switch (mLastDfuState) {
            case SEND_START_DFU:
                sendFirmwareSize();
                break;
            case SEND_INIT_PARAMS:
                sendFirmwareCRCImage();
                break;
            case SEND_RECEIVE_FIRMWARE_IMAGE:
                sendFirmware();
                break;
            case SEND_PERIODIC_UPDATE_PARAMS:
                sendReceiveFirmware();
                break;
            // Listed only so the validation write completion is not logged as an unknown state.
            case SEND_FIRMWARE_VALIDATION:
                break;
            case DONE:
                HostAppLog.d("DFUClientThread: handleDFUState Firmware update complete, total " +
                        "update time: = %d", System.currentTimeMillis() - mStartTime);
                updateFirmwareStatusToComplete();
                ProbeUtils.logOTAOutcome(mContext, FotaStates.OTA_DONE);
                break;
            // Returning to INIT_DFU_SERVICE after a reset write lets a later initDFUProcess start
            // fresh instead of resuming.
            case RESET:
                mLastDfuState = DFU_STATE.INIT_DFU_SERVICE;
                break;
            default:
                HostAppLog.d("DFUClientThread: handleDFUState Ignoring unknown state %s",
                        mLastDfuState.name());
        }
    }

    @Override
    protected void onBLENotification(BluetoothGattCharacteristic characteristic) {
        // Only control-point notifications are handled; packet or other notifications are logged
        // and dropped.
        if (!DFUProfile.DFU_CONTROL_POINT_UUID.equals(characteristic.getUuid())) {
            HostAppLog.d("DFUClientThread: Unknown notification uuid = %s",
                    ProfileUtils.lookupUUIDName(characteristic.getUuid(), "Unknown (" +
                            characteristic.getUuid().toString() + ")"));
        } else {
            int opCode = DFUProfile.readControlPointOPCode(characteristic);
            if (DFUProfile.CONTROL_OP_CODE.RESPONSE == opCode) {
                DFUControlPointResponse response =
                        DFUProfile.readControlPointResponse(characteristic);
                // Any non-success response fails the update and resets the device, whatever
                // operation it answers.
                if (DFUProfile.RESPONSE_CODE.SUCCESS != response.getResponseValue()) {
                    HostAppLog.d("DFUClientThread: Control point operation %d failed with " +
                            "response code %d", response.getOperationCode(),
                            response.getResponseValue());
                    updateFirmwareStatusToFailed();
                    sendReset();
                    // A failed validation is also logged as a checksum outcome.
                    if (DFUProfile.CONTROL_OP_CODE.VALIDATE == response.getOperationCode()) {
                        ProbeUtils.logOTAOutcome(mContext, FotaStates.OTA_INVALID_CRC);
                    }
                } else {
                    // Success responses carry the operation they answer, and each one triggers the
                    // next command in the sequence.
                    switch (response.getOperationCode()) {
                        case DFUProfile.CONTROL_OP_CODE.START_DFU:
                            HostAppLog.d("DFUClientThread: Start DFU operation was successful");
                            sendInitDFUParams();
                            break;
                        case DFUProfile.CONTROL_OP_CODE.RECEIVE_INT:
                            HostAppLog.d("DFUClientThread: DFU parameters were initialised " +
                                    "successfully");
                            sendPeriodicUpdateSettings();
                            break;
                        case DFUProfile.CONTROL_OP_CODE.RECEIVE_FW:
                            HostAppLog.d("DFUClientThread: Firmware image transfer was " +
                                    "successful");
                            // Validation is queued before progress is pushed; progress here
                            // reflects the bytes counted at the end of the transfer.
                            sendValidateFirmware();
                            updateFirmwareUpdateProgress();
                            break;
                        // Resume path: the stream is reopened from the start and the device's byte
                        // count skipped. For example, 30000 bytes held means skip 30000, then send
                        // from byte 30000.
                        case DFUProfile.CONTROL_OP_CODE.RECEIVED_IMAGE_SIZE:
                            int bytesReceived =
                                    DFUProfile.readReceivedNumberOfBytes(characteristic);
                            HostAppLog.d("DFUClientThread: Number of firmware image bytes " +
                                    "received before interruption = %d", bytesReceived);
                            try {
                                if (null != mFirmwareIS) {
                                    mFirmwareIS.close();
                                }
                                if (createFirmwareInputStream()) {
                                    // A short skip means the stream cannot line up with the
                                    // device's count, so the update is abandoned rather than
                                    // sending bytes at the wrong offset.
                                    long bytesSkipped = mFirmwareIS.skip(bytesReceived);
                                    if (bytesSkipped != bytesReceived) {
                                        HostAppLog.d("DFUClientThread: Firmware file input " +
                                                "stream byte skip failed, resetting device");
                                        updateFirmwareStatusToFailed();
                                        sendReset();
                                        break;
                                    }
                                    // The progress counts from what the device holds.
                                    mFirmwareBytesSent = bytesReceived;
                                    sendFirmware();
                                } else {
                                    HostAppLog.d("DFUClientThread: Unable to resume firmware " +
                                            "image transfer. Because firmware file input stream " +
                                            "creation failed");
                                    updateFirmwareStatusToFailed();
                                    sendReset();
                                }
                            } catch (IOException e) {
                                HostAppLog.d("DFUClientThread: Unable to resume firmware " +
                                        "transfer. DFU procedure needs to be restarted, resetting " +
                                        "device", e);
                                updateFirmwareStatusToFailed();
                                sendReset();
                            }
                            break;
                        case DFUProfile.CONTROL_OP_CODE.VALIDATE:
                            HostAppLog.d("DFUClientThread: Firmware was successfully validated");
                            sendActivateAndReset();
                            break;
                        default:
                            HostAppLog.d("DFUClientThread.onBLENotification: Unknown operation " +
                                    "code given %d", response.getOperationCode());
                    }
                }
            } else if (DFUProfile.CONTROL_OP_CODE.PKT_RCPT_NOTIF == opCode) {
                // Progress is reported at each receipt. For example, 2000 bytes sent of a
                // 104007-byte image gives 1%.
                HostAppLog.d("DFUClientThread: Received periodic packet received update, " +
                        "continuing firmware image transfer");
                updateFirmwareUpdateProgress();
                // Clearing the count before sendFirmware lets the packet completions carry on for
                // another full interval.
                mPackagesSent = 0;
                sendFirmware();
            }
        }
    }


    /**
     * Opens the firmware raw resource and records its available byte count as the image size. It
     * returns true only when that count exceeds FIRMWARE_CHECK_SIZE; an IOException returns false.
     */
    private boolean createFirmwareInputStream() {
        boolean createdSuccessfully = false;
        try {
            // A stream left from an earlier update is closed before it is replaced.
            if (null != mFirmwareIS) {
                mFirmwareIS.close();
            }
            mFirmwareIS = new BufferedInputStream(mContext.getResources()
                    .openRawResource(R.raw.firmware));
            mFirmwareSize = mFirmwareIS.available();

            if (mFirmwareSize > FIRMWARE_CHECK_SIZE) {
                createdSuccessfully = true;
            }
        } catch (IOException e) {
            HostAppLog.d("Unable to open the firmware file: ", e);
        }

        return createdSuccessfully;
    }

    /**
     * Returns the update progress as a percentage.
     *
     * @return the update progress
     */
    private int getFirmwareUpdateProgress() {
        // Float division avoids integer truncation to 0 before scaling; for example 52000 of
        // 104000 bytes gives 0.5 times 100, which is 50. With a size of 0 and nothing sent, the
        // result is NaN, which casts to 0.
        return (int) (((float) mFirmwareBytesSent / mFirmwareSize) * 100);
    }

    private void updateFirmwareStatusToComplete() {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_COMPLETE);
    }

    /**
     * Keeps the dialog and the status-bar notification at the same percentage.
     */
    private void updateFirmwareUpdateProgress() {
        int progress = getFirmwareUpdateProgress();
        mFirmwareDialogManager.setDialogProgress(progress);
        showFirmwareNotification(progress, false);
    }

    private void updateFirmwareStatusToStarted() {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATING);
        showFirmwareNotification(0, false);
    }

    /**
     * Progress at the moment of failure is kept in the notification, which is marked failed so it
     * is not ongoing.
     */
    private void updateFirmwareStatusToFailed() {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_FAILED);
        showFirmwareNotification(getFirmwareUpdateProgress(), true);
    }

    /**
     * Always posts under the same id, so each call replaces the single update notification.
     */
    private void showFirmwareNotification(int progressPercentage, boolean failed) {
        if (null == mNotificationBuilder) {
            mNotificationBuilder = new Notification.Builder(mContext);
        }
        String title;
        // The title depends only on progress; a failure changes just the text.
        if (progressPercentage < 100) {
            title = mContext.getString(R.string.firmware_update_notification_ellis_updating, mContext.getString(R.string.app_name));
        } else {
            title = mContext.getString(R.string.firmware_update_notification_ellis_updated, mContext.getString(R.string.app_name));
        }
        String text;

        // Failure wording takes priority over the progress-based wording.
        if (failed) {
            text = mContext.getString(R.string.firmware_update_unsuccessful, mContext.getString(R.string.app_name));
        } else if (progressPercentage < 100) {
            text = mContext.getString(R.string.firmware_update_notification_downloading);
        } else {
            text = mContext.getString(R.string.firmware_update_notification_download_complete);
        }

        mNotificationBuilder.setSmallIcon(R.drawable.updating_status_bar_icon);
        mNotificationBuilder.setProgress(100, progressPercentage, false);
        mNotificationBuilder.setContentTitle(title);
        mNotificationBuilder.setContentText(text);
        // Ongoing only while the update is still running; for example, 40% and not failed stays
        // ongoing, while 100% or any failure does not.
        mNotificationBuilder.setOngoing(progressPercentage < 100 && !failed);
        mNotificationBuilder.setOnlyAlertOnce(true);
        mNotificationBuilder.setShowWhen(false);
        mNotificationManager.notify(R.string.firmware_update_notification_ellis_updating, mNotificationBuilder.build());
    }
}
