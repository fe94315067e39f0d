/*
 * Tells the user the device firmware is already current, showing the app name and the device
 * firmware version read through Utils. The single OK button and a cancel both do the same thing:
 * reset the shared state to NO_UPDATE, dismiss the dialog and finish the hosting activity.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

public class FirmwareNoUpdateDialog extends FirmwareDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String TAG = "FirmwareNoUpdateDialog";

    public static FirmwareNoUpdateDialog newInstance() {
        return new FirmwareNoUpdateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The app name is passed as the format argument of the title string.
        builder.setTitle(
                getString(R.string.firmware_update_dialog_up_to_date_title,
                        getString(R.string.app_name)));
        builder.setMessage(getFormattedDialogText());
        builder.setNeutralButton(R.string.ok, this);
        return builder.create();
    }

    /**
     * The body is built as the app name, a line break, the firmware version, a blank line, and
     * then the up-to-date text.
     */
    private String getFormattedDialogText() {
        StringBuilder dialogText = new StringBuilder()
                .append(getString(R.string.app_name))
                .append("\n")
                .append(Utils.getDeviceFirmwareVersion(mActivity))
                .append("\n\n")
                .append(getString(R.string.firmware_update_dialog_up_to_date_text));
        return dialogText.toString();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The only button, the neutral OK, takes the cancel path.
        this.onCancel(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mFirmwareDialogManager.setDialogState(FirmwareDialogState.NO_UPDATE);
        dismissAllowingStateLoss();
        mActivity.finish();
    }
}
