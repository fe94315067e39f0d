/*
 * Lists the stored smart wake-up alarms on a preference screen. From the list the user can switch
 * an alarm on or off, open one for editing, add one, or select several to delete. A CursorLoader
 * queries the alarm content provider, sorted by alarm_index, and passes each cursor to
 * AlarmCursorAdapter, which binds the rows itself. Turning an alarm on goes through
 * setAlarmEnabled. It either saves and sends the alarm at once, or holds it in mSmartWakeUpAlarm
 * and shows a replace dialog whose answer comes back through onReplace. A long press starts an
 * ActionMode run by AlarmActionCallBack, and the ListView's check state and the adapter's ID list
 * together track the selection until that mode ends.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.OfflineChangesFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpConfirmDeleteFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpReplaceFragment;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;
import com.velnenor.smartwakeup.library.tables.AlarmTable;

import java.util.ArrayList;

public class SmartWakeUpFragment extends PreferenceFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SmartWakeUpReplaceFragment.OnReplaceListener,
        SmartWakeUpConfirmDeleteFragment.OnDeleteCompleteListener {

    /**
     * Bundle key under which the alarm waiting on the replace dialog is saved and restored.
     */
    private static final String HELD_ALARM_KEY = "held_alarm";

    private SmartWakeUpHelper mSmartWakeUpHelper;

    private AlarmCursorAdapter mAdapter;

    /**
     * Upper limit on list rows, read from resources in onCreate; the add menu item refuses to open
     * the editor once the list holds this many.
     */
    private int maxNumAlarms;

    /**
     * Set in onAttach, which runs before onCreate, so every later callback here can use it.
     */
    private PreferenceActivity mActivity;

    /**
     * Non-null only while the selection mode is running; onDestroyActionMode sets it back to null,
     * and long-press, delete and invalidate paths check it first.
     */
    private ActionMode mActionMode;

    /**
     * Alarm held while the replace dialog is open; onReplace enables and saves this object once
     * the user agrees.
     */
    private SmartWakeUpAlarm mSmartWakeUpAlarm;

    private EllisAppCore mAppCore;

    private ListView mListView;

    /**
     * Menu depth of the MainPreferences activity when this fragment was created;
     * onCreateOptionsMenu adds no items while the activity reports a smaller depth.
     */
    private int mMenuDepth;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The depth is recorded only for MainPreferences on API level O and above; otherwise it
        // stays 0, and onCreateOptionsMenu skips the depth test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mActivity instanceof MainPreferences) {
                mMenuDepth = ((MainPreferences) mActivity).getMenuDepth();
            }
        }

        setHasOptionsMenu(true);

        // Example: if the resource holds 5, the add item shows the limit toast when the list
        // already has 5 rows.
        maxNumAlarms = getResources().getInteger(R.integer.max_num_alarms);
        mSmartWakeUpHelper = new SmartWakeUpHelper(mActivity);
        mAppCore = (EllisAppCore) mActivity.getApplication();
        // A replace dialog that outlived a turn of the screen needs the alarm it was shown for.
        if (savedInstanceState != null) {
            mSmartWakeUpAlarm = savedInstanceState.getParcelable(HELD_ALARM_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no replace dialog is pending, so a restore gives back null as well.
        outState.putParcelable(HELD_ALARM_KEY, mSmartWakeUpAlarm);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above the action bar and menu are set up only when the activity is not
            // MainPreferences, or when its depth has not fallen below the one recorded in
            // onCreate. Otherwise the method returns before the add menu is inflated.
            if (!(mActivity instanceof MainPreferences) ||
                  ((MainPreferences) mActivity).getMenuDepth() >= mMenuDepth) {
                ActionBar actionBar = mActivity.getActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);
                // Up navigation is offered only in single-pane mode, where this fragment fills the
                // screen.
                actionBar.setHomeButtonEnabled(!mActivity.onIsMultiPane());
                actionBar.setDisplayHomeAsUpEnabled(!mActivity.onIsMultiPane());
                if (mActivity.onIsMultiPane()) {
                    actionBar.setTitle(R.string.app_name);
                } else {
                    actionBar.setTitle(R.string.smart_wake_up_title);
                    // In single pane the menu is cleared, so only this fragment's add item is
                    // shown; in multi pane the items already present stay and the app name is used
                    // as the title.
                    menu.clear();
                }
            } else {
                return;
            }
        } else if (!mActivity.onIsMultiPane()) {
            menu.clear();
        }

        inflater.inflate(R.menu.add_alarm_menu, menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_add_alarm:
                // Counts the adapter's rows, which is the loaded cursor size, so the limit is
                // checked against what is stored.
                if (mListView.getAdapter().getCount() >= maxNumAlarms) {
                    Toast.makeText(mActivity,
                            getString(R.string.exceed_max_alarm_number, maxNumAlarms),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A null alarm opens the editor for a new alarm.
                    showSetSmartWakeUpFragment(null);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_smart_wake_up, container, false);

        // The list is looked up by the platform list id, and the adapter and choice mode are set
        // on that view directly.
        mListView = (ListView) root.findViewById(android.R.id.list);
        // Create adapter.
        mAdapter = new AlarmCursorAdapter(mActivity, R.layout.pref_smart_wake_up_switch, null,
                AlarmTable.COLUMNS, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mListView.setAdapter(mAdapter);
        // Multiple-choice mode makes the ListView keep a checked state per position, which
        // selection mode reads and writes.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started after the activity exists because onCreateLoader builds the CursorLoader from
        // mActivity.
        getLoaderManager().initLoader(R.id.smart_wake_up_loader, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionbar = mActivity.getActionBar();
        actionbar.setHomeButtonEnabled(!mActivity.onIsMultiPane());
        actionbar.setDisplayHomeAsUpEnabled(!mActivity.onIsMultiPane());

        // Rebinds the visible rows, so each switch reflects the enabled state in the current
        // cursor.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which hides the checkboxes and clears
            // the selection.
            mActionMode.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (PreferenceActivity) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column; updateColumnIndexes then finds the ones bindView
        // needs by name.
        return new CursorLoader(mActivity, SmartWakeUpAlarmProvider.ALARM_CONTENT_URI, null, null,
                null, "alarm_index asc");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor is overridden in the adapter to refresh column indexes before the new cursor
        // is used.
        mAdapter.swapCursor(cursor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader is reset; the adapter keeps its old column indexes
        // because a null cursor is skipped there.
        mAdapter.swapCursor(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReplace(long[] alarmIds) {
        // Conflicting alarms are turned off before the held alarm is enabled and saved, so the two
        // are never enabled together. This relies on mSmartWakeUpAlarm, which setAlarmEnabled set
        // before it showed the dialog, and which the saved state keeps across a turn.
        mSmartWakeUpHelper.turnOffSmartWakeUpAlarms(alarmIds);
        mSmartWakeUpAlarm.setEnabled(true);
        mSmartWakeUpHelper.saveSmartWakeUpAlarm(mSmartWakeUpAlarm);
        mSmartWakeUpHelper.sendSmartWakeUpAlarm();
    }

    /**
     * Updates the smart wake-up alarm and shows the replace conflicting alarms dialog if needed.
     *
     * @param alarm the smart alarm.
     * @param enabled indicates if the alarm should be enabled.
     * @return true if alarm was updated.
     */
    private boolean setAlarmEnabled(SmartWakeUpAlarm alarm, boolean enabled) {
        // Turning an alarm off skips the conflict lookup, so the empty array sends it straight to
        // save and send.
        long[] replaceIds = new long[0];
        if (enabled) {
            replaceIds = mSmartWakeUpHelper.getConflictingAlarms(alarm);
        }

        // No conflicts: the change is applied, saved and sent at once, and true tells the switch
        // listener to keep the new position.
        if (replaceIds.length == 0) {
            alarm.setEnabled(enabled);
            mSmartWakeUpHelper.saveSmartWakeUpAlarm(alarm);
            mSmartWakeUpHelper.sendSmartWakeUpAlarm();
            return true;
        }

        // Held so onReplace can finish enabling this alarm after the user answers the dialog.
        mSmartWakeUpAlarm = alarm;

        SmartWakeUpReplaceFragment fragment = SmartWakeUpReplaceFragment.newInstance(replaceIds);
        // The target fragment is how the dialog finds this fragment's OnReplaceListener callback.
        fragment.setTargetFragment(this, 0);
        Utils.showDialogFragment(getFragmentManager(),
                fragment, SmartWakeUpReplaceFragment.TAG);

        // Nothing has been saved yet, so the caller puts the switch back; a later onReplace
        // enables the alarm if the user agrees.
        return false;
    }

    /**
     * Shown instead of making a change when the app core reports no connection.
     */
    private void showOfflineChangesDialog() {
        Utils.showDialogFragment(getFragmentManager(),
                OfflineChangesFragment.newInstance(), OfflineChangesFragment.TAG);
    }

    private void showConfirmDeleteDialog() {
        // Passes a snapshot of the selected IDs; the dialog reports back through onDeleteComplete
        // because of the target fragment set below.
        SmartWakeUpConfirmDeleteFragment fragment = SmartWakeUpConfirmDeleteFragment
                .newInstance(mAdapter.getSelectedAlarmIds());
        fragment.setTargetFragment(this, 0);
        Utils.showDialogFragment(getFragmentManager(), fragment,
                SmartWakeUpConfirmDeleteFragment.TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteComplete() {

        if (mActionMode != null) {
            // Ends selection mode after a delete, which clears the selection through
            // onDestroyActionMode.
            mActionMode.finish();
        }

        // Headers are refreshed only in multi pane, where they are shown next to this list.
        if (mActivity != null && mActivity.onIsMultiPane()) {
            mActivity.invalidateHeaders();
        }
    }

    private void showSetSmartWakeUpFragment(SmartWakeUpAlarm alarm) {
        // In multi pane the editor is started by class name with an optional argument bundle, and
        // with no bundle when the alarm is null. In single pane a new instance is pushed onto the
        // activity's preference screen.
        if (mActivity.isMultiPane()) {
            Bundle args = null;
            if (alarm != null) {
                args = new Bundle();
                args.putParcelable("argument.smart_wake_up_alarm", alarm);
            }
            mActivity.startWithFragment(SetSmartWakeUpFragment.class.getName(), args, null, 0);
        } else {
            mActivity.startPreferenceFragment(SetSmartWakeUpFragment.newInstance(alarm), true);
        }
    }

    /**
     * Handles the {@link ActionMode} used for selecting alarms.
     */
    private class AlarmActionCallBack implements ActionMode.Callback,
            PopupMenu.OnMenuItemClickListener, View.OnClickListener {

        /**
         * Delete item found once in onCreateActionMode and shown or hidden each time the mode is
         * prepared.
         */
        private MenuItem mDeleteItem;
        private TextView mSelectText;
        /**
         * Recreated on every prepare, so its single mark-all or unmark-all entry matches the
         * current check count.
         */
        private PopupMenu mPopupMenu;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Create the spinner.
            View root = View.inflate(mActivity, R.layout.ab_selected_spinner, null);
            mSelectText = (TextView) root.findViewById(R.id.select_item_num_text);
            // The custom view replaces the mode's title with a text view that shows the count and
            // opens the popup when tapped.
            mode.setCustomView(root);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_menu, menu);

            mDeleteItem = menu.findItem(R.id.menu_delete);

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs on every invalidate, so the count text, delete item and popup are rebuilt from
            // the ListView's current check state.
            mSelectText.setText(getResources().getQuantityString(R.plurals.selected_items,
                    mListView.getCheckedItemCount(), mListView.getCheckedItemCount()));
            mSelectText.setOnClickListener(this);

            mPopupMenu = new PopupMenu(mActivity, mSelectText);
            mPopupMenu.setOnMenuItemClickListener(this);

            MenuInflater inflater = mPopupMenu.getMenuInflater();

            // Delete is hidden while nothing is checked, so the confirm dialog never opens with an
            // empty ID list.
            mDeleteItem.setVisible(mListView.getCheckedItemCount() > 0);

            // Example: with 3 rows and all 3 checked the popup offers unmark all; with 2 checked
            // it offers mark all.
            if (mListView.getCheckedItemCount() == mListView.getCount()) {
                inflater.inflate(R.menu.unmark_all_menu, mPopupMenu.getMenu());
            } else {
                inflater.inflate(R.menu.mark_all_menu, mPopupMenu.getMenu());
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean menuClicked = true;

            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Deleting needs a connection; offline, the dialog is shown and the selection
                    // stays as it is.
                    if (mAppCore.isConnected()) {
                        showConfirmDeleteDialog();
                    } else {
                        showOfflineChangesDialog();
                    }
                    break;
                default:
                    menuClicked = false;
            }

            return menuClicked;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Order matters: the adapter first stops showing checkboxes, then both its ID list and
            // the ListView's check states are cleared.
            mAdapter.setShowCheckboxes(false);
            mAdapter.clearSelectedAlarms();
            unCheckAllAlarms();
            // Cleared last, so a later long press can start a new mode and other code stops
            // invalidating this one.
            mActionMode = null;
        }

        /**
         * Checks all alarms.
         */
        private void checkAllAlarms() {
            // The IDs are added with the check state, so rows that are not on screen, and are
            // not rebound, are selected as well.
            for (int i = 0; i < mListView.getCount(); i++) {
                mListView.setItemChecked(i, true);
                mAdapter.addAlarmID(mListView.getItemIdAtPosition(i));
            }

            if (mActionMode != null) {
                // Invalidating runs onPrepareActionMode again, so the count text and popup entry
                // show all rows as selected.
                mActionMode.invalidate();
            }
        }

        /**
         * Un-checks all alarms.
         */
        private void unCheckAllAlarms() {
            for (int i = 0; i < mListView.getCount(); i++) {
                // Clears the ListView's check state for every row, including rows that are not on
                // screen.
                mListView.setItemChecked(i, false);
            }

            if (mActionMode != null) {
                mActionMode.invalidate();
            }

            // The ID list is cleared along with the check states, so the delete dialog gets no
            // stale IDs.
            mAdapter.clearSelectedAlarms();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean menuClicked = true;

            switch (item.getItemId()) {
                case R.id.menu_mark_all:
                    checkAllAlarms();
                    break;
                case R.id.menu_unmark_all:
                    unCheckAllAlarms();
                    break;
                default:
                    menuClicked = false;
            }

            return menuClicked;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            if (mPopupMenu != null) {
                // The popup is built in onPrepareActionMode; before the first prepare it is null
                // and a tap does nothing.
                mPopupMenu.show();
            }
        }
    }

    /**
     * Cursor adapter that builds each row from its own views and, in selection mode, keeps the
     * list of selected alarm IDs.
     */
    private class AlarmCursorAdapter extends SimpleCursorAdapter {

        /**
         * Holder for all the views in the list items.
         */
        public class ViewHolder {

            public TextView alarmIntervalView;

            public TextView alarmSummaryView;

            public Switch alarmSwitch;

            public CheckBox alarmCheckBox;

            public View settingHeader;
        }

        /**
         * Selected IDs in the order they were added; addAlarmID keeps each ID in the list only
         * once.
         */
        private ArrayList<Long> mSelectedAlarmIds = new ArrayList<Long>();

        private int mColumnId;

        private int mColumnAlarmIndex;

        private int mColumnHour;

        private int mColumnMinute;

        private int mColumnSmartInterval;

        private int mColumnRepeat;

        private int mColumnEnabled;

        private int mColumnDeviceId;

        /**
         * Chooses the row mode: switches, with edit and long-press handlers, when false, and
         * checkboxes with toggle handlers when true.
         */
        private boolean mShowCheckBoxes;

        private AlarmCursorAdapter(Context context, int layout, Cursor cursor, String[] from,
                int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        /**
         * Sets whether or not the alarms should show checkboxes.
         *
         * @param showCheckboxes true if the alarm should show checkboxes.
         */
        public void setShowCheckboxes(boolean showCheckboxes) {
            mShowCheckBoxes = showCheckboxes;
        }

        /**
         * Gets the current selected alarm IDs.
         *
         * @return a array of the selected alarm IDs.
         */
        public long[] getSelectedAlarmIds() {
            // Copies the boxed IDs into a primitive array in selection order; an empty selection
            // gives an empty array.
            long[] ids = new long[mSelectedAlarmIds.size()];
            for (int i = 0; i < mSelectedAlarmIds.size(); i++) {
                ids[i] = mSelectedAlarmIds.get(i);
            }
            return ids;
        }

        /**
         * Clear all selected alarm IDs.
         */
        public void clearSelectedAlarms() {
            mSelectedAlarmIds.clear();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Indexes are refreshed before the swap, so rows bound from the new cursor read the
            // right columns.
            updateColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void changeCursor(Cursor cursor) {
            updateColumnIndexes(cursor);
            super.changeCursor(cursor);
        }

        /**
         * Updates the column indexes for the cursor.
         *
         * @param c the cursor to update indexes for.
         */
        private void updateColumnIndexes(Cursor c) {
            // A null cursor leaves the previous indexes in place; for a column the cursor lacks,
            // getColumnIndex returns -1.
            if (c != null) {
                mColumnId = c.getColumnIndex(BaseColumns._ID);
                mColumnAlarmIndex = c.getColumnIndex("alarm_index");
                mColumnHour = c.getColumnIndex("hour");
                mColumnMinute = c.getColumnIndex("minute");
                mColumnSmartInterval = c.getColumnIndex("smart_interval");
                mColumnRepeat = c.getColumnIndex("repeat");
                mColumnEnabled = c.getColumnIndex("enabled");
                mColumnDeviceId = c.getColumnIndex("device_id");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated from the same layout given to the constructor, and a ViewHolder is
            // kept in the tag so bindView can skip the lookups.
            View row = View.inflate(context, R.layout.pref_smart_wake_up_switch, null);
            ViewHolder holder = new ViewHolder();
            holder.settingHeader = row.findViewById(R.id.header_setting);
            holder.alarmIntervalView = (TextView) row.findViewById(android.R.id.title);
            holder.alarmSummaryView = (TextView) row.findViewById(android.R.id.summary);
            holder.alarmSwitch = (Switch) row.findViewById(R.id.switchWidget);
            holder.alarmCheckBox = (CheckBox) row.findViewById(R.id.checkboxWidget);

            row.setTag(holder);

            return row;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View row, Context context, final Cursor cursor) {
            final ViewHolder holder = (ViewHolder) row.getTag();

            // Captured for the listeners below, which use it to read and set this row's check
            // state in the ListView.
            final int position = cursor.getPosition();

            final SmartWakeUpAlarm smartWakeUpAlarm = getSmartWakeUpAlarm(cursor);
            holder.alarmIntervalView.setText(
                    mSmartWakeUpHelper.getAlarmInterval(smartWakeUpAlarm));

            SpannableStringBuilder repeat = mSmartWakeUpHelper
                    .getRepeatString(smartWakeUpAlarm, false);
            // The summary line is hidden when the alarm gives no repeat text.
            if (repeat.length() > 0) {
                holder.alarmSummaryView.setVisibility(View.VISIBLE);
                holder.alarmSummaryView.setText(repeat);
            } else {
                holder.alarmSummaryView.setVisibility(View.GONE);
            }

            // Old listeners come off a reused row before setChecked, so changing the switch cannot
            // fire a handler meant for the alarm bound there before.
            holder.alarmSwitch.setOnCheckedChangeListener(null);
            holder.settingHeader.setOnClickListener(null);
            holder.settingHeader.setOnLongClickListener(null);

            holder.alarmSwitch.setVisibility(mShowCheckBoxes ? View.GONE : View.VISIBLE);
            holder.alarmCheckBox.setVisibility(mShowCheckBoxes ? View.VISIBLE : View.GONE);

            if (!mShowCheckBoxes) {
                holder.alarmSwitch.setChecked(smartWakeUpAlarm.isEnabled());
                // The listener works on the alarm built for this bind, so its enabled flag is the
                // one setAlarmEnabled changes.
                holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Guards against re-entry: reverting the switch calls this again with a
                        // value equal to the stored state. Example: a disabled alarm switched on
                        // while offline is set back to off, and that second call sees false ==
                        // false and stops.
                        if (smartWakeUpAlarm.isEnabled() != isChecked) {
                            if (mAppCore.isConnected()) {
                                if (setAlarmEnabled(smartWakeUpAlarm, isChecked)) {
                                    holder.alarmSwitch.setChecked(isChecked);
                                    // On success the headers and status notification are refreshed
                                    // to show the new enabled state.
                                    mActivity.invalidateHeaders();
                                    mAppCore.updateStatusNotification();
                                } else {
                                    holder.alarmSwitch.setChecked(!isChecked);
                                }
                            } else {
                                showOfflineChangesDialog();
                                holder.alarmSwitch.setChecked(!isChecked);
                            }
                        }
                    }
                });

                holder.settingHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSetSmartWakeUpFragment(smartWakeUpAlarm);
                    }
                });

                holder.settingHeader.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Switches the adapter into checkbox mode, marks the pressed row checked
                        // and adds its ID, then starts the selection mode.
                        setShowCheckboxes(true);
                        mListView.setItemChecked(position, true);
                        addAlarmID(smartWakeUpAlarm.getID());
                        mActionMode = mActivity.startActionMode(new AlarmActionCallBack());
                        return true;
                    }
                });
            } else {
                // In checkbox mode the ID list is brought in line with the ListView's check state
                // each time a row is bound.
                boolean checked = mListView.isItemChecked(position);
                holder.alarmCheckBox.setChecked(checked);

                if (checked) {
                    addAlarmID(smartWakeUpAlarm.getID());
                } else {
                    removeAlarmID(smartWakeUpAlarm.getID());
                }

                holder.settingHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the current check state from the ListView, not the checkbox,
                        // because the ListView holds the state per position across rebinds.
                        boolean checked = !mListView.isItemChecked(position);
                        mListView.setItemChecked(position, checked);
                        holder.alarmCheckBox.setChecked(checked);
                        if (checked) {
                            addAlarmID(smartWakeUpAlarm.getID());
                        } else {
                            removeAlarmID(smartWakeUpAlarm.getID());
                        }
                        // Invalidates the mode, so the count text, delete item and popup reflect
                        // the new selection.
                        updateActionBar();
                    }
                });
            }
        }

        private void updateActionBar() {
            if (mActionMode != null) {
                mActionMode.invalidate();
            }
        }

        /**
         * Gets the Smart Wake-up Alarm information for a current cursor position.
         *
         * @param cursor the database cursor.
         * @return the created smart wake-up alarm.
         */
        private SmartWakeUpAlarm getSmartWakeUpAlarm(Cursor cursor) {
            // Builds the alarm from the current cursor row; the enabled column is stored as an
            // int, and any value above 0 means enabled.
            return new SmartWakeUpAlarm(cursor.getInt(mColumnAlarmIndex), cursor.getInt(
                    mColumnId),
                    cursor.getInt(mColumnEnabled) > 0, cursor.getInt(mColumnHour), cursor
                    .getInt(mColumnMinute), cursor.getInt(mColumnSmartInterval),
                    cursor.getInt(mColumnRepeat), cursor.getInt(mColumnDeviceId));
        }

        /**
         * Add the alarm ID to the list of selected alarm IDs.
         *
         * @param alarmID the alarm ID.
         */
        private void addAlarmID(long alarmID) {
            // Needed because bindView can add the same ID each time a checked row is rebound.
            if (!mSelectedAlarmIds.contains(alarmID)) {
                mSelectedAlarmIds.add(alarmID);
            }
        }

        /**
         * Removes the alarm ID from the list of selected alarm IDs.
         *
         * @param alarmID the alarm ID.
         */
        private void removeAlarmID(long alarmID) {
            // A long cannot narrow to an int index, so this calls remove(Object) on the boxed
            // value, and an ID that is not in the list is ignored.
            mSelectedAlarmIds.remove(alarmID);
        }
    }
}
