package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseDialogActivity;

/**
 * Shows a value read from the band for the debug menu: the extras dialog_title and
 * dialog_data_string. Closes when the dialog is dismissed.
 */
public class DebugDialog extends BaseDialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null for that text. Dismissing the dialog in any way finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("dialog_title"))
                .setMessage(getIntent().getStringExtra("dialog_data_string"))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
