/*
 * Shows a yes/no confirmation and, on yes, calls forceCrash() on the target fragment, which must
 * be a DebugFragment set as target before the dialog is shown. No does nothing.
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
 * Asks the debug menu's user to confirm crashing the band on purpose; yes goes to the target
 * DebugFragment.
 */
public class DebugForceCrash extends DialogFragment {

    /**
     * Kept from onAttach, which runs before onCreateDialog builds the dialog with it.
     */
    private Activity mActivity;

    public static DebugForceCrash getInstance() {
        return new DebugForceCrash();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(R.string.debug_confirm_force_crash)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // A target that is not a DebugFragment throws ClassCastException here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DebugFragment) getTargetFragment()).forceCrash();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
