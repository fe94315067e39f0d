/*
 * Shows an editor for the auto night mode start and stop times, holding the edits in memory until
 * the user confirms them. The saved times are read through AutoNightModeHelper in onCreate. They
 * are changed with a time picker whose result comes back through onTimeSet, and they are shown on
 * the two buttons. Done comes from the custom action bar view in single pane or from the menu in
 * multi-pane; it saves, sends and closes with RESULT_OK, but only while connected. Cancel closes
 * without saving, and the retained instance keeps unsaved edits across activity recreation.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.OfflineChangesFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.TimePickerFragment;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

public class AutoNightModeFragment extends PreferenceFragment implements View.OnClickListener,
        TimePickerDialog.OnTimeSetListener {

    private AutoNightModeHelper mAutoNightModeHelper;

    private Button mStartTimeButton;

    private Button mStopTimeButton;

    private AutoNightModeHelper.Time mStartTime;

    private AutoNightModeHelper.Time mStopTime;

    /**
     * True when the picker was opened from the start button and false for the stop button;
     * onTimeSet reads it to decide which time to replace.
     */
    private boolean mSetStartTime;

    private PreferenceActivity mActivity;

    private EllisAppCore mAppCore;

    /**
     * Menu depth of MainPreferences when this fragment was created; onCreateOptionsMenu compares
     * the current depth against it.
     */
    private int mMenuDepth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is already set here because onAttach runs before onCreate.
        if (mActivity instanceof MainPreferences) {
            mMenuDepth = ((MainPreferences)mActivity).getMenuDepth();
        }
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // The helper keeps the application's context, as the instance outlives its activity.
        mAutoNightModeHelper = new AutoNightModeHelper(mActivity.getApplicationContext());
        // These are working copies of the saved times, and edits change only these until Done
        // saves them.
        mStartTime = mAutoNightModeHelper.getStartTime();
        mStopTime = mAutoNightModeHelper.getStopTime();
        mAppCore = (EllisAppCore)mActivity.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs for each activity that the retained instance is attached to, so the action bar of
        // a turned screen gets its Done view too.
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        if (mActivity.onIsMultiPane()) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customActionBar = View.inflate(mActivity, R.layout.ab_done, null);
            customActionBar.setOnClickListener(this);
            actionBar.setCustomView(customActionBar);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and inflated manually, unless a shallower menu level is showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mActivity instanceof MainPreferences &&
                ((MainPreferences) mActivity).getMenuDepth() < mMenuDepth) {
            // Ignore onCreateOptionsMenu
            return;
        }

        // Clearing drops menu items added by other fragments. In multi-pane the action bar has no
        // custom Done view, so Done must come from the menu, while single pane shows only Cancel.
        menu.clear();
        if (mActivity.onIsMultiPane()) {
            inflater.inflate(R.menu.cancel_done_menu, menu);
        } else {
            inflater.inflate(R.menu.cancel_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View autoNightView = inflater.inflate(R.layout.frag_auto_night_mode, container, false);
        mStartTimeButton = (Button) autoNightView.findViewById(R.id.auto_night_start_time_button);
        mStartTimeButton.setOnClickListener(this);
        mStopTimeButton = (Button) autoNightView.findViewById(R.id.auto_night_stop_time_button);
        mStopTimeButton.setOnClickListener(this);
        return autoNightView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PreferenceActivity)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the in-memory times rather than the saved ones, so edits made before the view was
        // rebuilt stay visible.
        mStartTimeButton.setText(mStartTime.formatTime(mActivity));
        mStopTimeButton.setText(mStopTime.formatTime(mActivity));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.menu_cancel) {
            closeFragment();
        } else if (item.getItemId() == R.id.menu_done) {
            onDonePress();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_done:
                onDonePress();
                break;
            case R.id.auto_night_start_time_button:
                showTimePickerDialog(true);
                break;
            case R.id.auto_night_stop_time_button:
                showTimePickerDialog(false);
                break;
            default:
                HostAppLog.d("AutoNightModeFragment.onClick: Unknown view clicked");
        }
    }

    private void onDonePress() {
        if (mAppCore.isConnected()) {
            // Night mode is always stored as enabled when Done is pressed, together with the
            // edited times.
            mAutoNightModeHelper.saveAutoNightSettings(true, mStartTime, mStopTime);
            mAutoNightModeHelper.sendAutoNightSettings();
            mAppCore.updateStatusNotification();
            // RESULT_OK goes back to the caller, such as AutoNightModeTabletFragment, which then
            // refreshes its summary row.
            mActivity.finishPreferencePanel(this, PreferenceActivity.RESULT_OK, null);
        } else {
            // Not connected: show the OfflineChangesFragment instead of saving
            Utils.showDialogFragment(mActivity.getFragmentManager(), OfflineChangesFragment.newInstance(),
                    OfflineChangesFragment.TAG);
        }
    }

    private void closeFragment() {
        // Multi-pane closes the whole activity. Single pane leaves only this panel, by back
        // handling from Android O and by popping the back stack before it. Either way the
        // in-memory edits are dropped.
        if (mActivity.isMultiPane()) {
            mActivity.finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mActivity.onBackPressed();
            } else {
                getFragmentManager().popBackStackImmediate();
            }
        }
    }

    private void showTimePickerDialog(boolean isStartTime) {
        mSetStartTime = isStartTime;
        int hour;
        int minute;
        int title;

        // Opens the picker at the current in-memory time; for example, a start time of 22:30 opens
        // at hour 22, minute 30 with the "from" title.
        if (isStartTime) {
            hour = mStartTime.getHour();
            minute = mStartTime.getMinute();
            title = R.string.time_picker_title_from;
        } else {
            hour = mStopTime.getHour();
            minute = mStopTime.getMinute();
            title = R.string.time_picker_title_to;
        }

        TimePickerFragment timeFragment = TimePickerFragment
                .newInstance(hour, minute, title);
        timeFragment.setTargetFragment(this, 0);
        Utils.showDialogFragment(getFragmentManager(), timeFragment,
                "time_picker_dialog");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Replaces the Time object instead of changing it and updates its button right away, but
        // nothing is saved until Done.
        if (mSetStartTime) {
            mStartTime = new AutoNightModeHelper.Time(hourOfDay, minute);
            mStartTimeButton.setText(mStartTime.formatTime(mActivity));
        } else {
            mStopTime = new AutoNightModeHelper.Time(hourOfDay, minute);
            mStopTimeButton.setText(mStopTime.formatTime(mActivity));
        }
    }
}
