/*
 * Multi-choice dialog for choosing the weekdays an alarm repeats on, exchanged as a bitmask.
 * newInstance stores the incoming mask, and onCreate decodes it through SmartWakeUpHelper into
 * WeekDay objects whose selected flags are flipped as the user ticks items. Pressing OK rebuilds
 * the mask from those flags, setting bit n-1 for each selected day number n, and hands it to the
 * listener resolved in onAttach. The fragment is retained, so the edited flags survive
 * configuration changes.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;

public class SmartWakeUpRepeatFragment extends DialogFragment {

    public static final String TAG = SmartWakeUpRepeatFragment.class.getSimpleName();

    private static final String ARGUMENT_REPEAT_DAYS = "argument_repeat_days";

    private SmartWakeUpHelper.WeekDay[] mWeekDays;
    private Activity mActivity;
    private OnRepeatDaysSetListener mListener;

    public static SmartWakeUpRepeatFragment newInstance(int repeatDays) {
        SmartWakeUpRepeatFragment fragment = new SmartWakeUpRepeatFragment();

        Bundle args = new Bundle();
        args.putInt(ARGUMENT_REPEAT_DAYS, repeatDays);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps mWeekDays, with any unconfirmed ticks, across recreation of the hosting
        // activity.
        setRetainInstance(true);
        // Uses mActivity, which onAttach sets before onCreate runs.
        SmartWakeUpHelper mSmartWakeUpHelper = new SmartWakeUpHelper(mActivity);
        // A missing argument is read as 0, so no day starts selected.
        mWeekDays = mSmartWakeUpHelper.getWeekDays(getArguments().getInt(ARGUMENT_REPEAT_DAYS, 0));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        if (getTargetFragment() != null && getTargetFragment() instanceof OnRepeatDaysSetListener) {
            mListener = (OnRepeatDaysSetListener) getTargetFragment();
        } else {
            if (activity instanceof OnRepeatDaysSetListener) {
                mListener = (OnRepeatDaysSetListener) activity;
            } else {
                throw new ClassCastException("Activity " + activity.toString()
                        + " or targetFragment has to implement the OnRepeatDaysSetListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.smart_wake_up_repeat);

        builder.setMultiChoiceItems(getStrings(), getSelected(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position,
                                        boolean checked) {
                        // Ticks only update the WeekDay objects; nothing reaches the listener
                        // until OK, and Cancel just dismisses.
                        mWeekDays[position].setSelected(checked);
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // If no day is selected the listener receives 0.
                    int repeatDays = 0;
                    for (SmartWakeUpHelper.WeekDay mWeekDay : mWeekDays) {
                        if (mWeekDay.isSelected()) {
                            // Subtraction binds tighter than the shift, so this is 1 << (dayNumber
                            // - 1); selecting day numbers 2 to 6 gives 2+4+8+16+32 = 62.
                            repeatDays |= 1 << mWeekDay.getDayNumber() - 1;
                        }
                    }

                    mListener.onRepeatDaysSet(repeatDays);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Since onCreate always retains this fragment, this clears the dismiss message whenever a
        // dialog exists, so the dialog is not dismissed when its view is destroyed on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Labels are built in mWeekDays order so the position passed to the click handler indexes the
     * same WeekDay.
     */
    private String[] getStrings() {
        String[] values = new String[mWeekDays.length];

        for (int i = 0; i < mWeekDays.length; i++) {
            values[i] = mWeekDays[i].getDayName();
        }

        return values;
    }

    /**
     * Initial checks come from the decoded mask, in the same order as the labels.
     */
    private boolean[] getSelected() {
        boolean[] selected = new boolean[mWeekDays.length];

        for (int i = 0; i < mWeekDays.length; i++) {
            selected[i] = mWeekDays[i].isSelected();
        }

        return selected;
    }

    public interface OnRepeatDaysSetListener {
        public void onRepeatDaysSet(int repeatDays);
    }
}
