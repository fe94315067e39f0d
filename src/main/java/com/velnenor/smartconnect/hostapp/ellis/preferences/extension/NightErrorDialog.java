/*
 * Shows a message-only alert that applications can't be used while the band is in night mode. The
 * OK button has no listener, so it only closes the dialog. The activity saved in onAttach, which
 * runs before onCreateDialog, is the builder's context.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Tells the user that applications can't be used while the band is in night mode.
 */
public class NightErrorDialog extends DialogFragment {

    public static final String TAG = NightErrorDialog.class.getSimpleName();

    private Activity mActivity;

    /**
     * Each call returns a new dialog.
     */
    public static NightErrorDialog getInstance() {
        return new NightErrorDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(R.string.media_controls_night_mode)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
