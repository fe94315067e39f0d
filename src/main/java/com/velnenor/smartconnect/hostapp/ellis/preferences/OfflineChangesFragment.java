/*
 * Shows a message-only alert that the change can be made only while the band is connected. The OK
 * button has no listener, so pressing it just closes the dialog. The activity is kept from
 * onAttach, which runs before onCreateDialog, and is used to build the dialog.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Tells the user that the change can only be made while the band is connected.
 */
public class OfflineChangesFragment extends DialogFragment {

    public static final String TAG = OfflineChangesFragment.class.getSimpleName();

    private Activity mActivity;

    public static OfflineChangesFragment newInstance() {
        return new OfflineChangesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity is the context for the dialog builder.
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(R.string.smart_wake_up_note_connected)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
