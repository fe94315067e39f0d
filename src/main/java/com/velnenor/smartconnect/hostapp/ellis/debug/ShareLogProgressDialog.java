package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.DebugUtils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.OnShareLogCompleteListener;

/**
 * Dialog displaying the current progress of sharing Ellis debug log.
 */
public class ShareLogProgressDialog extends DialogFragment implements
        OnShareLogCompleteListener {

    public static final String TAG = ShareLogProgressDialog.class.getSimpleName();

    private Activity mActivity;

    /**
     * Create an instance of the ShareLogProgressDialog
     *
     * @return An instance of the shareLogProgressDialog.
     */
    public static ShareLogProgressDialog newInstance() {
        ShareLogProgressDialog dialog = new ShareLogProgressDialog();
        // Not cancelable, so the dialog only closes when the log share reports completion.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs mActivity, which onAttach sets before the dialog is created.
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.share_log_dialog_title);
        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start executing the share log related tasks.
        ShareLogTask shareLogTask = new ShareLogTask(mActivity);
        shareLogTask.execute();
    }

    @Override
    public void onLogShareComplete() {
        dismiss();
    }

    public class ShareLogTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;

        /**
         * Constructor
         *
         * @param context A valid {@link android.content.Context}.
         */
        public ShareLogTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Ensure important Ellis related information will be logged for
            // debug purposes.
            DebugUtils.dumpDBToLog(mContext);
            DebugUtils.dumpPhoneInfo(mContext);
            DebugUtils.dumpEllisInfo(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread; getResources needs the fragment to still be attached, and
            // the completion callback dismisses this dialog. A dialog that was detached, as when
            // the screen turned, leaves the share to the dialog that replaced it.
            if (!isAdded()) {
                return;
            }
            HostAppLog.shareSdcardLog(mContext,
                    getResources().getStringArray(R.array.debug_mails),
                    ShareLogProgressDialog.this);
        }
    }

}
