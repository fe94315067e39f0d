/*
 * Shows the unsupported-hardware message with an OK button and finishes the hosting activity
 * whenever the dialog is dismissed, by OK or by cancelling.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Tells the user that the band's hardware is not supported, and closes its activity when
 * dismissed.
 */
public class UnsupportedHardwareDialog extends DialogFragment {

    /**
     * Kept from onAttach so that onDismiss can finish the activity.
     */
    private Activity mActivity;

    public static UnsupportedHardwareDialog getInstance() {
        return new UnsupportedHardwareDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dialog_hardware_sp_title)
                .setMessage(R.string.dialog_hardware_sp_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Guards against onAttach never having set the activity.
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
