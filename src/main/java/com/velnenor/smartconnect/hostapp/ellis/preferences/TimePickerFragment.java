package com.velnenor.smartconnect.hostapp.ellis.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.utils.TimeUtils;

public class TimePickerFragment extends DialogFragment {

    public static final String TAG = "time_picker_dialog";

    private static final String HOUR_EXTRA = "hour_extra";

    private static final String MINUTE_EXTRA = "minute_extra";

    private static final String TITLE_ID_EXTRA = "title_id_extra";

    private TimePickerDialog.OnTimeSetListener mListener;

    private Activity mActivity;


    /**
     * Constructor is required to be argument less. Everything the constructor needs is therefor
     * sent along in the bundle.
     * @param hour The hour of day, 24 hour format.
     * @param minute The minutes of the hour.
     * @param titleResId The id in the string resources of the title used in the dialog.
     * @return A new fragment holding the given arguments.
     */
    public static TimePickerFragment newInstance(int hour, int minute, int titleResId) {
        Bundle args = new Bundle();
        args.putInt(HOUR_EXTRA, hour);
        args.putInt(MINUTE_EXTRA, minute);
        args.putInt(TITLE_ID_EXTRA, titleResId);

        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // If no targetFragment is set we will find it from the activity
        if (getTargetFragment() != null && getTargetFragment() instanceof
                            TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        } else if (activity instanceof TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) activity;
        } else {
            throw new ClassCastException("Activity " + activity.toString()
                        + " or targetFragment has to implement the OnTimeSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the detached fragment holds no reference to the old activity.
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dialog =
                    new TimePickerDialog(mActivity, mListener, args.getInt(HOUR_EXTRA),
                                args.getInt(MINUTE_EXTRA), TimeUtils.is24HourClock(mActivity));
        dialog.setTitle(args.getInt(TITLE_ID_EXTRA));
        return dialog;
    }
}
