/*
 * Non-cancelable dialog that shows firmware update progress as a bar plus a status line. It uses
 * its own layout rather than an AlertDialog builder. The activity pushes values into it through
 * setProgress.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;

public class FirmwareProgressDialog extends FirmwareDialogFragment {

    public static final String TAG = "FirmwareProgressDialog";

    private ProgressBar mProgressBar;

    private TextView mProgressText;

    public static FirmwareProgressDialog newInstance() {
        FirmwareProgressDialog progressDialog = new FirmwareProgressDialog();
        // Set before showing, so a back press or an outside touch cannot close it; the activity
        // replaces it when the state changes.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set on the Dialog itself, because onCreateView builds only the content
        // view.
        getDialog().setTitle(
                getString(R.string.firmware_update_ellis_updating,
                        getString(R.string.app_name)));
        View dlgView = inflater.inflate(R.layout.dlg_update_fw,
                container, false);
        mProgressBar = (ProgressBar) dlgView.findViewById(R.id.fw_update_progressbar);
        mProgressText = (TextView) dlgView.findViewById(R.id.fw_update_progress_text);
        TextView infoTextView = (TextView) dlgView.findViewById(R.id.fw_update_info);
        // The format string gets an empty string as its first argument and the app name as its
        // second.
        infoTextView.setText(getString(R.string.firmware_update_make_sure, "", getString(R.string.app_name)));
        return dlgView;
    }

    /**
     * Values outside 0 to 100 are dropped, as are values that arrive before onCreateView has found
     * the views.
     */
    public void setProgress(int progress) {
        if (progress >= 0 && progress <= 100) {
            if (null == mProgressBar || null == mProgressText) {
                return;
            }
            // The first positive value switches an indeterminate bar to determinate and changes
            // the status text. Example: a call with 0 leaves the indeterminate bar as it is, then
            // 15 switches it and sets the bar to 15.
            if (mProgressBar.isIndeterminate() && progress > 0) {
                mProgressBar.setIndeterminate(false);
                mProgressText.setText(R.string.firmware_update_downloading);
            }
            mProgressBar.setProgress(progress);
        }
    }
}
