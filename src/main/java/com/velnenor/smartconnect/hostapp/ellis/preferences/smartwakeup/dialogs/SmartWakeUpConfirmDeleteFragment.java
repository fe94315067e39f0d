/*
 * Asks the user to confirm deleting the alarms whose ids were passed in. The ids travel in the
 * fragment's arguments, so they survive the fragment being recreated. onAttach chooses the
 * listener before the dialog is built: the target fragment first, then the activity, and otherwise
 * it throws. Delete runs four steps in order: delete the alarms, send the remaining alarms to the
 * band, refresh the status notification, then call the listener. Cancel has no listener and only
 * closes the dialog.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;

/**
 * Asks to confirm deleting the selected alarms. Yes deletes them, sends the remaining alarms to
 * the band, refreshes the status notification and tells the target fragment if it implements the
 * listener, otherwise the activity.
 */
public class SmartWakeUpConfirmDeleteFragment extends DialogFragment {

    public static final String TAG = SmartWakeUpConfirmDeleteFragment.class.getSimpleName();

    private static final String ARGUMENT_ALARM_IDS = "argument_alarm_ids";

    private Activity mActivity;

    private OnDeleteCompleteListener mListener;

    /**
     * The ids are stored in the arguments Bundle.
     */
    public static SmartWakeUpConfirmDeleteFragment newInstance(long[] alarmIDs) {
        SmartWakeUpConfirmDeleteFragment fragment = new SmartWakeUpConfirmDeleteFragment();

        Bundle args = new Bundle();
        args.putLongArray(ARGUMENT_ALARM_IDS, alarmIDs);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array is final so the click listener below can capture it.
        final long[] alarmIDs = getArguments().getLongArray(ARGUMENT_ALARM_IDS);
        return new AlertDialog.Builder(mActivity)
                .setTitle(alarmIDs.length == 1 ? R.string.smart_wake_up_delete_alarm
                        : R.string.smart_wake_up_delete_alarms)
                .setMessage(R.string.smart_wake_up_confirm_delete_alarms)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SmartWakeUpHelper helper = new SmartWakeUpHelper(mActivity);
                        // The deletion runs before the send so that the band receives the list
                        // without the deleted alarms.
                        helper.deleteSmartWakeUpAlarm(alarmIDs);
                        helper.sendSmartWakeUpAlarm();
                        ((EllisAppCore) mActivity.getApplication()).updateStatusNotification();
                        // mListener is never null here, since onAttach either sets it or throws.
                        mListener.onDeleteComplete();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        // A target fragment that implements the interface wins over an activity that also
        // implements it.
        if (getTargetFragment() instanceof OnDeleteCompleteListener) {
            mListener = (OnDeleteCompleteListener) getTargetFragment();
        } else if (activity instanceof OnDeleteCompleteListener) {
            mListener = (OnDeleteCompleteListener) activity;
        } else {
            // Throwing at attach time stops the dialog from being shown with no one to tell.
            throw new ClassCastException("Activity " + activity.toString()
                    + " or targetFragment has to implement the OnDeleteCompleteListener");
        }
    }

    public interface OnDeleteCompleteListener {
        public void onDeleteComplete();
    }
}
