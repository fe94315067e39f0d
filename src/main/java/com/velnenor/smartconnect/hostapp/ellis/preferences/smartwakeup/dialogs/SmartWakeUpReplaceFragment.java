/*
 * Asks whether the alarms that overlap the one being set should be replaced. The ids of those
 * alarms travel in the fragment's arguments. On Yes they are read back and handed to the listener,
 * which onAttach picked: a target fragment that implements the interface, else the activity, else
 * it throws. No has no listener, so nothing is replaced and the dialog just closes.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Asks whether the alarms that overlap the one being set are to be replaced. Yes hands their ids
 * to the target fragment if it implements the listener, otherwise to the activity.
 */
public class SmartWakeUpReplaceFragment extends DialogFragment {

    public static final String TAG = SmartWakeUpReplaceFragment.class.getSimpleName();

    private static final String ARGUMENT_ALARM_IDS = "argument_alarm_ids";

    private Activity mActivity;

    private OnReplaceListener mListener;

    /**
     * The ids are kept in the arguments so they survive recreation of the fragment.
     */
    public static SmartWakeUpReplaceFragment newInstance(long[] alarmIDs) {
        SmartWakeUpReplaceFragment fragment = new SmartWakeUpReplaceFragment();

        Bundle args = new Bundle();
        args.putLongArray(ARGUMENT_ALARM_IDS, alarmIDs);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(R.string.smart_wake_up_note_overlap)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ids are read from the arguments at click time.
                        mListener.onReplace(getArguments().getLongArray(ARGUMENT_ALARM_IDS));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        // The target fragment is checked before the activity.
        if (getTargetFragment() instanceof OnReplaceListener) {
            mListener = (OnReplaceListener) getTargetFragment();
        } else if (activity instanceof OnReplaceListener) {
            mListener = (OnReplaceListener) activity;
        } else {
            // Attaching fails when neither the target nor the activity implements the listener.
            throw new ClassCastException("Activity " + activity.toString()
                    + " or targetFragment has to implement the OnReplaceListener");
        }
    }

    public interface OnReplaceListener {
        public void onReplace(long[] alarmIDs);
    }
}
