/*
 * Shows a one-button alert that the band's battery is too low for the firmware update. Pressing OK
 * takes the same path as cancelling: the inherited dialog manager's state goes back to NO_UPDATE,
 * the dialog closes and the hosting activity finishes.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Tells the user that the band's battery is too low for the update. Any button or cancel resets the state and closes the activity.
 */
public class FirmwareLowBatteryDialog extends FirmwareDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String TAG = "FirmwareLowBatteryDialog";

    public static FirmwareLowBatteryDialog newInstance() {
        return new FirmwareLowBatteryDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.battery_low_dialog_title);
        // The message string takes the app name as its format argument.
        builder.setMessage(getString(R.string.firmware_update_charge_ellis_text,
                getString(R.string.app_name)));
        builder.setNeutralButton(R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The value of which is ignored, so the single button and a cancel both end the flow in
        // onCancel.
        this.onCancel(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.NO_UPDATE);
        // dismissAllowingStateLoss still closes the dialog if the activity has already saved its
        // state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
        mActivity.finish();
    }
}
