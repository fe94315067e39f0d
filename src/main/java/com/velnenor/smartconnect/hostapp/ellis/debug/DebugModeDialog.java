/*
 * Lists the entries of the modes array and passes the tapped entry's index to change_mode() on the
 * target fragment, which must be a DebugFragment. Cancel sends nothing.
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
 * Lets the debug menu choose the band's mode; the chosen item's index is the mode, which goes to
 * the target DebugFragment.
 */
public class DebugModeDialog extends DialogFragment {

    /**
     * Set in onAttach, before onCreateDialog reads it.
     */
    private Activity mActivity;

    public static DebugModeDialog getInstance() {
        return new DebugModeDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.new_mode)
                .setItems(R.array.modes, new DialogInterface.OnClickListener() {
                    // which is the zero-based position in the array: tapping the third entry
                    // passes 2. Tapping an entry also closes the list.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DebugFragment) getTargetFragment()).change_mode(which);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
