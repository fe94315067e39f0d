/*
 * Shows the open-source notice as an alert with a title, the attribution text and an OK button.
 * The OK button has no listener, so it only closes the dialog. The activity stored in onAttach,
 * which runs before onCreateDialog, is the builder's context.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Shows the notice of the open-source software that the app uses.
 */
public class OpenSourceDialog extends DialogFragment {

    private Activity mActivity;

    public static OpenSourceDialog newInstance() {
        return new OpenSourceDialog();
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
                .setTitle(R.string.about_open_source)
                .setMessage(R.string.attributions_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
