/*
 * Dialog that lets the user pick a smart-wake-up interval from an integer array resource of minute
 * values. newInstance stores the current interval in the arguments, onAttach keeps the activity
 * and resolves a listener, and onCreate loads the minute values; this order matters because
 * onCreate reads the activity set in onAttach. onCreateDialog shows one label per value with the
 * current one checked, and a tap reports the chosen minutes and closes the dialog.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;

import java.util.ArrayList;
import java.util.List;

public class SmartWakeUpIntervalFragment extends DialogFragment {

    public static final String TAG = SmartWakeUpIntervalFragment.class.getSimpleName();

    private static final String ARGUMENT_SMART_INTERVAL = "argument_smart_interval";

    private Activity mActivity;

    private OnSmartIntervalSetListener mListener;

    /**
     * Minute values in resource order; list positions in the dialog index straight into this
     * array.
     */
    private int[] mIntervalMinutes;

    public static SmartWakeUpIntervalFragment newInstance(int smartInterval) {
        SmartWakeUpIntervalFragment fragment = new SmartWakeUpIntervalFragment();

        Bundle args = new Bundle();
        args.putInt(ARGUMENT_SMART_INTERVAL, smartInterval);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntervalMinutes = mActivity.getResources().getIntArray(R.array.smart_wake_up_smart_interval_minutes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.smart_wake_up_interval);

        // Labels and checked index are both built from mIntervalMinutes, so a clicked position
        // maps back to the same entry.
        builder.setSingleChoiceItems(getIntervalMinutes(), getSelectedIndex(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedInterval) {
                        if (mListener != null) {
                            // The listener gets the minute value, not the list position; e.g.
                            // position 2 in an array {10, 20, 30} reports 30.
                            mListener.onSmartIntervalSet(mIntervalMinutes[selectedInterval]);
                        }

                        dismiss();
                    }
                });

        // Cancel closes the dialog without calling the listener, so the stored interval stays
        // unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message stops the framework from
        // dismissing the dialog as its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Linear search for the stored interval; a value not in the array falls back to index 0, so
     * the first option is checked.
     */
    private int getSelectedIndex() {
        int smartInterval = getArguments().getInt(ARGUMENT_SMART_INTERVAL);
        for (int index = 0; index < mIntervalMinutes.length; index++) {
            if (smartInterval == mIntervalMinutes[index]) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Formats each minute value through the option string resource, keeping the array order so
     * labels line up with positions.
     */
    private String[] getIntervalMinutes() {
        List<String> intervalList = new ArrayList<String>();
        for (int interval : mIntervalMinutes) {
            intervalList.add(mActivity.getString(
                    R.string.smart_wake_up_interval_option,
                    interval));
        }

        return intervalList.toArray(new String[intervalList.size()]);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        // A target fragment takes precedence over the activity; if neither implements the
        // listener, attaching fails with ClassCastException.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnSmartIntervalSetListener) {
            mListener = (OnSmartIntervalSetListener) getTargetFragment();
        } else {
            if (activity instanceof OnSmartIntervalSetListener) {
                mListener = (OnSmartIntervalSetListener) activity;
            } else {
                throw new ClassCastException("Activity " + activity.toString()
                        + " or targetFragment has to implement the OnSmartIntervalSetListener");
            }
        }
    }

    public interface OnSmartIntervalSetListener {
        public void onSmartIntervalSet(int smartInterval);
    }
}
