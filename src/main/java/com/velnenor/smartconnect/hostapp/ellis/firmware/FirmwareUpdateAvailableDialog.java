/*
 * Offers the firmware update with Yes and No buttons. Yes closes the dialog and sets the inherited
 * dialog manager's state to LIFELOG_BACKUP, which moves the flow on. No, or cancelling the dialog,
 * sets the state to NO_UPDATE, closes the dialog and finishes the hosting activity, so only Yes
 * keeps the activity running.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Offers the firmware update. Yes moves the flow on to the lifelog backup; no or cancel ends the
 * flow and closes the activity.
 */
public class FirmwareUpdateAvailableDialog extends FirmwareDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String TAG = "FirmwareUpdateAvailableDialog";

    public static FirmwareUpdateAvailableDialog newInstance() {
        return new FirmwareUpdateAvailableDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.firmware_update_information_dialog_title);
        // The app name fills the format argument of the message string.
        builder.setMessage(getString(R.string.firmware_update_information_dialog_text,
                getString(R.string.app_name)));
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button continues the flow; which is compared against BUTTON_POSITIVE,
        // so the negative button and any other value fall through to the cancel path.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The dialog is dismissed before the state changes, so it is already closed when the
            // state moves on to the backup.
            dismissAllowingStateLoss();
            // The activity listens to the state and starts the backup.
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP);
        } else {
            // Routing No through onCancel keeps a single place where the flow is ended.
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
