/*
 * Offers a choice after the data backup step fails: continue with the firmware update anyway, or
 * give it up. Either choice first writes a new state to the shared FirmwareDialogManager and then
 * dismisses this dialog. Proceeding then sends a mode-change command through the ThreadManager.
 * Cancelling, or pressing the negative button, closes the hosting activity instead.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;

public class FirmwareBackupFailedDialog extends FirmwareDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String TAG = "FirmwareBackupFailedDialog";

    private ThreadManager mThreadManager;

    public static FirmwareBackupFailedDialog newInstance() {
        return new FirmwareBackupFailedDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ThreadManager is fetched here because mActivity is set in onAttach, which runs
        // before onCreate.
        mThreadManager = ThreadManager.getInstance(mActivity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.firmware_update_data_problem_dialog_title);
        builder.setMessage(R.string.firmware_update_data_problem_dialog_text);
        // Both buttons call onClick below, which tells them apart by the which argument.
        builder.setPositiveButton(R.string.proceed, this);
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The state is set before the command is sent, so the activity, as a registered
            // listener, can switch to its FIRMWARE_UPDATING handling and show progress.
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATING);
            dismissAllowingStateLoss();
            // Switch the device into update mode
            Intent intent = new Intent("action.send_mode_change");
            intent.putExtra("mode", AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE);
            mThreadManager.sendClientCommand(intent);
        } else {
            // The negative button shares the cancel path: the state goes back to NO_UPDATE and the
            // activity finishes.
            this.onCancel(dialogInterface);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.NO_UPDATE);
        dismissAllowingStateLoss();
        mActivity.finish();
    }
}
