/*
 * A preference fragment that edits a single smart wake-up alarm. The constructor builds a default
 * alarm, which is replaced when the arguments carry one. The time, repeat and interval rows open
 * dialog fragments targeted back at this fragment, and their callbacks change only the in-memory
 * alarm and refresh the summaries. Done requires a connection: offline it shows a dialog; with
 * conflicting alarms it shows a replace dialog, whose onReplace turns those alarms off before
 * saving; otherwise it saves, sends, updates the status notification and closes. mActivity is set
 * in onAttach and is needed by onCreate and every later callback.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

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
import android.widget.TextView;
import android.widget.TimePicker;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.OfflineChangesFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.TimePickerFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpIntervalFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpRepeatFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpReplaceFragment;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import java.util.Calendar;

public class SetSmartWakeUpFragment extends PreferenceFragment implements
        View.OnClickListener, TimePickerDialog.OnTimeSetListener,
        SmartWakeUpRepeatFragment.OnRepeatDaysSetListener,
        SmartWakeUpIntervalFragment.OnSmartIntervalSetListener,
        SmartWakeUpReplaceFragment.OnReplaceListener {
    public static final String ARGUMENT_SMART_WAKE_UP_ALARM = "argument.smart_wake_up_alarm";
    private static final int DEFAULT_SMART_INTERVAL = 30;

    private SmartWakeUpAlarm mSmartWakeUpAlarm;
    private TextView mTimeSummary;
    private TextView mRepeatSummary;
    private TextView mSmartIntervalSummary;
    private SmartWakeUpHelper mSmartWakeUpHelper;
    private EllisAppCore mAppCore;
    private PreferenceActivity mActivity;
    /**
     * Menu depth of the host activity when this fragment was created. It is read only on Android O
     * and later with a MainPreferences host; otherwise it stays 0.
     */
    private int mMenuDepth;

    /**
     * Without an alarm no arguments are set, so the constructor's default alarm is the one edited.
     */
    public static SetSmartWakeUpFragment newInstance(SmartWakeUpAlarm smartWakeUpAlarm) {
        SetSmartWakeUpFragment fragment = new SetSmartWakeUpFragment();
        if (smartWakeUpAlarm != null) {
            Bundle args = new Bundle();
            args.putParcelable(ARGUMENT_SMART_WAKE_UP_ALARM, smartWakeUpAlarm);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public SetSmartWakeUpFragment() {
        Calendar calendar = Calendar.getInstance();
        // Default alarm at the current hour and minute with DEFAULT_SMART_INTERVAL, kept unless
        // onCreate finds one in the arguments.
        mSmartWakeUpAlarm = new SmartWakeUpAlarm(0, 0L, false, calendar
                .get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DEFAULT_SMART_INTERVAL, 0, 1L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mActivity instanceof MainPreferences) {
            mMenuDepth = ((MainPreferences) mActivity).getMenuDepth();
        }
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        if (args != null && args.containsKey(ARGUMENT_SMART_WAKE_UP_ALARM)) {
            mSmartWakeUpAlarm =
                    (SmartWakeUpAlarm)
                            args.getParcelable(ARGUMENT_SMART_WAKE_UP_ALARM);
        }
        mSmartWakeUpHelper = new SmartWakeUpHelper(mActivity);
        mAppCore = (EllisAppCore) mActivity.getApplication();

        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        // Multi-pane only hides the title. Single-pane replaces the bar with a custom view whose
        // clicks go to onClick, which treats R.id.actionbar_done as Done.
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
        // The menu is replaced when below O, when the host isn't MainPreferences, or when the
        // current depth is at least the recorded one. For example, recorded 2 and now 1 leaves the
        // menu untouched. Multi-pane gets cancel and done because its action bar has no done view;
        // single-pane gets only cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !(mActivity instanceof MainPreferences)
                || ((MainPreferences) mActivity).getMenuDepth() >= mMenuDepth) {
            menu.clear();
            if (mActivity.onIsMultiPane()) {
                inflater.inflate(R.menu.cancel_done_menu, menu);
            } else {
                inflater.inflate(R.menu.cancel_menu, menu);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PreferenceActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume shows the alarm's current values; the summary views from
        // onCreateView exist by this point.
        updateSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_set_smart_wake_up, container, false);

        View setTimeLayout = view.findViewById(R.id.smart_wake_up_set_time);
        setTimeLayout.setOnClickListener(this);
        mTimeSummary = (TextView) view.findViewById(R.id.smart_wake_up_set_time_summary);

        View setRepeatLayout = view.findViewById(R.id.smart_wake_up_set_repeat);
        setRepeatLayout.setOnClickListener(this);
        mRepeatSummary = (TextView) view.findViewById(R.id.smart_wake_up_set_repeat_summary);

        View setSmartIntervalLayout = view.findViewById(R.id.smart_wake_up_set_smart_interval);
        setSmartIntervalLayout.setOnClickListener(this);
        mSmartIntervalSummary =
                (TextView) view.findViewById(R.id.smart_wake_up_set_smart_interval_summary);

        return view;
    }

    private void updateSummaries() {
        mTimeSummary.setText(mSmartWakeUpHelper.getAlarmInterval(mSmartWakeUpAlarm));
        mRepeatSummary.setText(mSmartWakeUpHelper.getRepeatString(mSmartWakeUpAlarm, true));
        mSmartIntervalSummary.setText(mActivity.getString(R.string.smart_wake_up_interval_option,
                mSmartWakeUpAlarm.getSmartIntervalTime()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Cancel closes without saving and consumes the item. Done runs onDonePress and still
        // passes the item to super, whose result is returned.
        if (item.getItemId() == R.id.menu_cancel) {
            closeFragment();
            handled = true;
        } else {
            if (item.getItemId() == R.id.menu_done) {
                onDonePress();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_done:
                onDonePress();
                break;

            case R.id.smart_wake_up_set_time:
                // Each dialog gets this fragment as its target so that its result comes back
                // through onTimeSet, onRepeatDaysSet or onSmartIntervalSet.
                TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(
                        mSmartWakeUpAlarm.getHour(), mSmartWakeUpAlarm.getMinute(),
                        R.string.smart_wake_up_dialog_latest);
                timePickerFragment.setTargetFragment(this, 0);
                Utils.showDialogFragment(getFragmentManager(), timePickerFragment,
                        "time_picker_dialog");
                break;

            case R.id.smart_wake_up_set_repeat:
                SmartWakeUpRepeatFragment repeatFragment = SmartWakeUpRepeatFragment.newInstance(
                        mSmartWakeUpAlarm.getRepeat());
                repeatFragment.setTargetFragment(this, 0);
                Utils.showDialogFragment(getFragmentManager(), repeatFragment,
                        SmartWakeUpRepeatFragment.TAG);
                break;

            case R.id.smart_wake_up_set_smart_interval:
                SmartWakeUpIntervalFragment intervalFragment =
                        SmartWakeUpIntervalFragment.newInstance(
                                mSmartWakeUpAlarm.getSmartInterval());
                intervalFragment.setTargetFragment(this, 0);
                Utils.showDialogFragment(getFragmentManager(), intervalFragment,
                        SmartWakeUpIntervalFragment.TAG);
                break;

            default:
                HostAppLog.d("SetSmartWakeUpFragment.onClick: Unknown view clicked");
                break;
        }
    }

    private void onDonePress() {
        if (mAppCore.isConnected()) {
            // The alarm is enabled before the conflict lookup, so it is checked as an active
            // alarm. The flag stays set in memory even when the replace dialog is shown instead of
            // saving.
            mSmartWakeUpAlarm.setEnabled(true);
            long[] conflicts = mSmartWakeUpHelper.getConflictingAlarms(mSmartWakeUpAlarm);
            if (conflicts.length == 0) {
                saveChanges();
            } else {
                showConflictDialog(conflicts);
            }
        } else {
            showOfflineDialog();
        }
    }

    /**
     * Saves locally first, then sends, then refreshes the status notification, and closes only
     * after all three.
     */
    private void saveChanges() {
        mSmartWakeUpHelper.saveSmartWakeUpAlarm(mSmartWakeUpAlarm);
        mSmartWakeUpHelper.sendSmartWakeUpAlarm();
        mAppCore.updateStatusNotification();
        closeFragment();
    }

    private void closeFragment() {
        // Multi-pane finishes the whole activity. Single-pane uses onBackPressed on O and later
        // and pops the back stack directly on earlier versions.
        if (mActivity.isMultiPane()) {
            mActivity.finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                mActivity.onBackPressed();
            } else {
                getFragmentManager().popBackStackImmediate();
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Nothing is persisted here; the change is saved only through Done.
        mSmartWakeUpAlarm.setHour(hour);
        mSmartWakeUpAlarm.setMinute(minute);
        updateSummaries();
    }

    @Override
    public void onRepeatDaysSet(int repeatDays) {
        mSmartWakeUpAlarm.setRepeat(repeatDays);
        updateSummaries();
    }

    @Override
    public void onSmartIntervalSet(int smartInterval) {
        mSmartWakeUpAlarm.setSmartInterval(smartInterval);
        updateSummaries();
    }

    private void showOfflineDialog() {
        Utils.showDialogFragment(getFragmentManager(), OfflineChangesFragment.newInstance(),
                OfflineChangesFragment.TAG);
    }

    private void showConflictDialog(long[] conflicts) {
        SmartWakeUpReplaceFragment replaceFragment = SmartWakeUpReplaceFragment.newInstance(
                conflicts);
        replaceFragment.setTargetFragment(this, 0);
        Utils.showDialogFragment(getFragmentManager(), replaceFragment,
                SmartWakeUpReplaceFragment.TAG);
    }

    @Override
    public void onReplace(long[] alarmIDs) {
        // The conflicting alarms are switched off before the edited alarm is saved and sent.
        mSmartWakeUpHelper.turnOffSmartWakeUpAlarms(alarmIDs);
        saveChanges();
    }
}
