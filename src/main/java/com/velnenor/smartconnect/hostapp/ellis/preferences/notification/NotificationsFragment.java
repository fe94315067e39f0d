/*
 * Runs the notification settings screen: a list of launchable apps the user ticks to choose which
 * apps' notifications are handled, with mark-all and unmark-all menu items and, on single-pane
 * layouts, an action-bar switch that turns the feature on or off. onStart launches an
 * ApplicationLoaderTask, whose callback fills the adapter and restores check marks. Clicks and
 * mark-all write the chosen package set through NotificationsUtils. Turning the switch on without
 * notification access shows NotificationAccessDialog and sets mWaitingForAccess, which onResume
 * uses to apply the result once the user comes back. Rows are enabled only while notifications are
 * on, and a shared preference listener redraws them when that setting changes.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.ui.NoBorderListFragment;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.HashSet;
import java.util.List;

public class NotificationsFragment extends NoBorderListFragment
        implements ApplicationLoaderTask.OnLoadAppListCompleteListener,
        CompoundButton.OnCheckedChangeListener , SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceActivity mActivity;

    /**
     * Action-bar switch; it is set only in single-pane mode by onCreateOptionsMenu and used only
     * under the same check.
     */
    private Switch mABSwitch;

    private SharedPreferences mSharedPreferences;

    private ApplicationLoaderTask mAppLoaderTask;

    /**
     * Set when the access dialog is shown, so the next onResume re-checks access.
     */
    private boolean mWaitingForAccess = false;

    private MenuItem mMarkAllItem;

    private MenuItem mUnMarkAllItem;

    /**
     * Menu depth recorded in onCreate on O and later; the menu methods act only while the activity
     * reports this same depth.
     */
    private int mMenuDepth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) layoutView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Multiple choice makes the ListView keep each row's checked state, which the menu and
        // click code read back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setClipToPadding(false);

        View listHeader = inflater.inflate(R.layout.list_header_notification, listView, false);
        TextView headerText = (TextView) listHeader.findViewById(R.id.header_text);

        headerText.setText(getString(R.string.incoming_notification_text,
                getString(R.string.app_name),
                getString(R.string.app_name)));

        // Added as non-selectable; it still counts in getCount and shifts item positions, so loops
        // over apps start at getHeaderViewsCount.
        listView.addHeaderView(listHeader, null, false);

        return layoutView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the menu depth at creation so that, on O and later, only this fragment's own
        // depth adds its menu items, and a deeper screen stacked on top does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                mActivity instanceof MainPreferences) {
            mMenuDepth = ((MainPreferences)mActivity).getMenuDepth();
        }

        // Retaining the instance keeps mAppLoaderTask across configuration changes, so a running
        // load is not restarted.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !(mActivity instanceof MainPreferences)
                || ((MainPreferences) mActivity).getMenuDepth() == mMenuDepth) {
            // Multi-pane leaves the menu to the default handling and gets no switch; single-pane
            // replaces the menu with the switch menu.
            if (mActivity.onIsMultiPane()) {
                super.onCreateOptionsMenu(menu, inflater);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.getActionBar()
                             .setTitle(R.string.incoming_notification_action_bar_title);
                }
                menu.clear();
                inflater.inflate(R.menu.switch_menu, menu);
                MenuItem switchItem = menu.findItem(R.id.switch_menu_item);
                mABSwitch = (Switch) switchItem.getActionView().findViewById(R.id.action_bar_switch);
            }
            inflater.inflate(R.menu.mark_all_menu, menu);
            mMarkAllItem = menu.findItem(R.id.menu_mark_all);

            inflater.inflate(R.menu.unmark_all_menu, menu);
            mUnMarkAllItem = menu.findItem(R.id.menu_unmark_all);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !(mActivity instanceof MainPreferences)
                || ((MainPreferences) mActivity).getMenuDepth() == mMenuDepth) {
            super.onPrepareOptionsMenu(menu);

            // Mark-all and unmark-all appear only once the load has finished and rows are enabled;
            // otherwise both are hidden.
            boolean isAppListLoaded = (mAppLoaderTask != null
                    && mAppLoaderTask.getStatus() == AsyncTask.Status.FINISHED);
            boolean isListEnabled = (getListAdapter() != null &&
                    getListAdapter().areAllItemsEnabled());

            if (isAppListLoaded && isListEnabled && getListView() != null) {
                ListView listView = getListView();
                // Header rows are left out of the total: with one header and five apps getCount is
                // 6, so five checked rows count as all selected, which shows unmark-all instead of
                // mark-all.
                boolean allSelected = listView.getCheckedItemCount()
                        == (listView.getCount() - listView.getHeaderViewsCount());

                mMarkAllItem.setVisible(!allSelected);
                mUnMarkAllItem.setVisible(allSelected);
            } else {
                mMarkAllItem.setVisible(false);
                mUnMarkAllItem.setVisible(false);
            }

            if (!mActivity.onIsMultiPane()) {
                // The listener is removed while syncing the switch to the stored setting, so this
                // programmatic change does not run onCheckedChanged and show the access dialog.
                mABSwitch.setOnCheckedChangeListener(null);
                mABSwitch.setChecked(NotificationsUtils.isNotificationEnabled(mActivity));
                mABSwitch.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_mark_all:
                setAllChecked(true);
                break;

            case R.id.menu_unmark_all:
                setAllChecked(false);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    private void setAllChecked(boolean selected) {
        ListView listView = getListView();
        if (listView != null) {

            // Stays empty when unmarking, so saving it clears the stored selection.
            HashSet<String> selectedPkg = new HashSet<>();

            for (int i = listView.getHeaderViewsCount(); i < listView.getCount(); i++) {
                ApplicationItem applicationItem =
                        (ApplicationItem)listView.getItemAtPosition(i);

                if (selected && applicationItem != null) {
                    selectedPkg.add(applicationItem.getPackageName());
                }

                listView.setItemChecked(i, selected);
            }
            NotificationsUtils.saveSelectedPackageList(mActivity, selectedPkg);

            // Re-runs onPrepareOptionsMenu so mark-all and unmark-all swap.
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PreferenceActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A retained fragment reuses a live task; a new one starts only on first creation or after
        // a cancel in onStop, when the user comes back.
        if (mAppLoaderTask == null || mAppLoaderTask.isCancelled()) {
            setListShown(false);
            mAppLoaderTask = new ApplicationLoaderTask(mActivity,this);
            mAppLoaderTask.execute();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        if(mWaitingForAccess){
            // Cleared first so the check runs once per trip to the settings screen; notifications
            // are turned on only if access was actually granted.
            mWaitingForAccess = false;
            NotificationsUtils.enableNotification(NotificationsUtils.
                    hasNotificationAccess(mActivity), mActivity);
        }

        // Redraws rows so their enabled state follows the notification setting, which may have
        // changed while paused.
        getListView().invalidateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume, so preference changes are handled only while the
        // fragment is resumed.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling sets isCancelled, which makes onStart reload the list the next time it runs.
        if (mAppLoaderTask != null && mAppLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAppLoaderTask.cancel(true);
        }
    }

    @Override
    public void onLoadAppListCompleteListener(List<ApplicationItem> result) {
        setListAdapter(new AppListAdapter(mActivity, result));
        setListShown(true);

        // The adapter now holds the list, so check marks are restored from each item's selected
        // flag, skipping the header.
        for (int i = getListView().getHeaderViewsCount(); i < getListView().getCount(); i++) {
            ApplicationItem applicationItem =
                    (ApplicationItem) getListView().getItemAtPosition(i);

            getListView().setItemChecked(i, applicationItem.isSelected());
        }

        // Re-runs onPrepareOptionsMenu, which now sees the finished task and can show mark-all or
        // unmark-all.
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ListView toggles the row's check state before this callback, so isItemChecked below
        // already gives the new state; the stored set is read, changed and written back whole.
        HashSet<String> selectedPkgSet = NotificationsUtils.getStringSetCopy(mActivity,
                "preference_notifications_selected_pkgs");

        ApplicationItem applicationItem = (ApplicationItem) l.getItemAtPosition(position);

        // The header is non-selectable, so a null item here is unexpected and is only logged.
        if (applicationItem == null) {
            HostAppLog.e("NotificationsFragment > onListItemClick: application item null");
        } else {
            if (l.isItemChecked(position)) {
                applicationItem.setSelected(true);
                selectedPkgSet.add(applicationItem.getPackageName());
            } else {
                applicationItem.setSelected(false);
                selectedPkgSet.remove(applicationItem.getPackageName());
            }
            GoogleAnalyticsManager.getInstance(mActivity).pushNotificationListChangeEvent(
                    applicationItem.getPackageName(),
                    applicationItem.isSelected());

            NotificationsUtils.saveSelectedPackageList(mActivity, selectedPkgSet);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only turning on needs access; turning off is applied directly.
        if (!NotificationsUtils.hasNotificationAccess(mActivity) && b) {

            Utils.showDialogFragment(getFragmentManager(),
                    NotificationAccessDialog.newInstance(),
                    NotificationAccessDialog.TAG);
            mWaitingForAccess = true;
            // The listener is still attached, so this call re-enters onCheckedChanged with b false
            // and stores notifications as off until access is granted.
            compoundButton.setChecked(false);
        } else {
            NotificationsUtils.enableNotification(b, mActivity);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) {
        // Only the on/off setting matters here; its change redraws the rows' enabled state and the
        // menu items.
        if (prefKey.equals("preference_notifications") &&
                getListView() != null) {

            getListView().invalidateViews();
            mActivity.invalidateOptionsMenu();
        }
    }

    private class AppListAdapter extends ArrayAdapter<ApplicationItem> {

        public AppListAdapter(Context context, List<ApplicationItem> list) {
            // This stock layout id goes to the base class, but getView inflates
            // list_item_notification for every row.
            super(context, android.R.layout.simple_list_item_multiple_choice, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_notification, null);

                viewHolder = new ViewHolder();

                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.labelView = (CheckedTextView) convertView.findViewById(R.id.app_label);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ApplicationItem applicationItem = getItem(position);

            // The row view is enabled or greyed to match isEnabled, so disabled rows also look
            // disabled.
            convertView.setEnabled(isEnabled(position));
            viewHolder.labelView.setText(applicationItem.getLabel());
            viewHolder.iconView.setImageDrawable(applicationItem.getIcon());

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row shares one state: all enabled while notifications are on, all disabled
            // while off; onPrepareOptionsMenu reads this through areAllItemsEnabled.
            return NotificationsUtils.isNotificationEnabled(mActivity);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return NotificationsUtils.isNotificationEnabled(mActivity);
        }

        public class ViewHolder {
            public ImageView iconView;
            public CheckedTextView labelView;
        }
    }
}
