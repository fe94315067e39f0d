/*
 * Shows an About list of rows for device firmware version, host app version and device address. It
 * also shows rows that open a firmware update screen and an open-source dialog, and, when logging
 * is enabled, a debug log share dialog. Each onResume starts CreateAboutList, which builds
 * AboutItem entries off the UI thread and hands them to AboutAdapter when it finishes. The adapter
 * stamps each row view with its item id, and onListItemClick dispatches on that view id, so the id
 * given to an AboutItem decides what a tap does.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.debug.ShareLogProgressDialog;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.ArrayList;

public class AboutFragment extends ListFragment {

    /**
     * Host activity cast in onAttach. onAttach runs before onCreate, so it is set when onCreate
     * reads it. The cast throws if the fragment is attached to anything other than a
     * PreferenceActivity.
     */
    private PreferenceActivity mActivity;
    /**
     * Read by AboutAdapter to show the checked state of preference-backed rows.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Created in onActivityCreated, which runs before onResume starts the list task whose
     * onPostExecute fills it.
     */
    private AboutAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In single-pane mode the fragment fills the screen, so the action bar's up affordance is
        // enabled. In multi-pane mode the headers stay visible beside it.
        if (!mActivity.onIsMultiPane()) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Needed for onCreateOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new AboutAdapter(mActivity);
        setListAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, including ones the activity added, so the About
        // screen shows no options.
        menu.clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PreferenceActivity)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so version and address show current values. onPostExecute clears
        // the adapter first, so repeated resumes do not stack rows.
        new CreateAboutList().execute();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Switches on the row view's id, which AboutAdapter.getView set from AboutItem.getID, not
        // on position, so the order of rows does not matter here.
        switch (view.getId()) {
        case R.id.about_open_source:
            Utils.showDialogFragment(
                    getFragmentManager(),
                    OpenSourceDialog.newInstance(),
                    "OpenSourceDialog");
            break;
        case R.id.about_update_firmware:
            Intent intent = new Intent(mActivity, FirmwareDialogActivity.class);
            // NEW_TASK together with CLEAR_TOP means activities above an existing firmware
            // activity in the task are cleared, rather than a second copy being stacked over them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("action.update_firmware");
            startActivity(intent);
            break;
        case R.id.about_debug_log:
            Utils.showDialogFragment(
                    getFragmentManager(),
                    ShareLogProgressDialog.newInstance(),
                    ShareLogProgressDialog.TAG);
            break;
        // Logs and ignores an enabled row whose id matches none of the three cases.
        default:
            HostAppLog.d("AboutFragment.onListItemClick: "
                    + "Unknown list view clicked with id %d", view.getId());
            break;
        }
    }

    /**
     * Row model. The id is copied onto the row view and drives onListItemClick. A non-empty pref
     * key turns the row into a checkbox row.
     */
    private static class AboutItem {

        private int mID;
        private String mTitle;
        private String mSummary;
        private boolean mClickable;
        private String mPrefKey;
        private boolean mCheckedDefault;

        /**
         * Title-only row: the summary stays null, which getView treats as empty and hides.
         */
        public AboutItem(int id, String title, boolean isClickable) {
            this.mID = id;
            this.mTitle = title;
            this.mClickable = isClickable;
        }

        public AboutItem(int id, String title, String summary, boolean isClickable) {
            this.mID = id;
            this.mTitle = title;
            this.mSummary = summary;
            this.mClickable = isClickable;
        }

        /**
         * Preference row, always clickable. isPreference is true only if prefKey is non-null and
         * non-empty; otherwise it renders as a plain row.
         */
        public AboutItem(int id, String title, String summary, String prefKey,
                boolean isCheckedDefault) {
            this.mID = id;
            this.mTitle = title;
            this.mSummary = summary;
            this.mPrefKey = prefKey;
            this.mCheckedDefault = isCheckedDefault;
            this.mClickable = true;
        }

        public int getID() {
            return mID;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSummary() {
            return mSummary;
        }

        public boolean isClickable() {
            return mClickable;
        }

        public String getPrefKey() {
            return mPrefKey;
        }

        public boolean isPreference() {
            return !TextUtils.isEmpty(mPrefKey);
        }

        public boolean isCheckedDefault() {
            return mCheckedDefault;
        }
    }

    /**
     * Builds the row list in doInBackground and swaps it into mAdapter in onPostExecute, on the UI
     * thread.
     */
    private class CreateAboutList extends
    AsyncTask<Void, Void, ArrayList<AboutItem>> {

        @Override
        protected ArrayList<AboutItem> doInBackground(Void... params) {
            final ArrayList<AboutItem> list = new ArrayList<AboutItem>();

            // The three info rows share id 0 and are not clickable, so they never reach the switch
            // in onListItemClick. The texts come from the activity, which keeps them when the
            // fragment was left meanwhile.
            final AboutItem mAccessoryVersion = new AboutItem(0,
                    mActivity.getString(R.string.about_accesscory_version),
                    Utils.getDeviceFirmwareVersion(mActivity),
                    false);
            list.add(mAccessoryVersion);
            final AboutItem mHostAppVersion = new AboutItem(0,
                    mActivity.getString(R.string.about_hostapp_version),
                    Utils.getHostAppVersion(mActivity),
                    false);
            list.add(mHostAppVersion);
            final AboutItem mAccessoryAddress = new AboutItem(0,
                    mActivity.getString(R.string.about_accessory_address),
                    Utils.getDeviceMacAddress(mActivity, true),
                    false);
            list.add(mAccessoryAddress);
            AboutItem updateFirmware = new AboutItem(R.id.about_update_firmware,
                    mActivity.getString(R.string.about_update_title),
                    mActivity.getString(R.string.about_update_summary),
                    true);
            list.add(updateFirmware);
            AboutItem openSource = new AboutItem(R.id.about_open_source,
                    mActivity.getString(R.string.about_open_source),
                    true);
            list.add(openSource);

            // The debug log row, last in the list, is added only when HostAppLog reports logging
            // enabled.
            if (HostAppLog.isLoggable()) {
                AboutItem debugLog = new AboutItem(R.id.about_debug_log,
                        mActivity.getString(R.string.debug_send_log),
                        true);
                list.add(debugLog);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AboutItem> result) {
            // Clear before addAll so the list is replaced on every resume rather than appended to.
            mAdapter.clear();
            mAdapter.addAll(result);
        }
    }

    /**
     * Caches a row's child views in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView summary;
        public CheckBox checkbox;
    }

    private class AboutAdapter extends ArrayAdapter<AboutItem> {

        private LayoutInflater mLayoutInflater;

        public AboutAdapter(Context context) {
            // simple_list_item_1 only satisfies the constructor; getView inflates list_item_about
            // itself.
            super(context, android.R.layout.simple_list_item_1);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows built as non-clickable are disabled, so the list neither highlights them nor
            // reports taps on them.
            return getItem(position).isClickable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row is available, so the layout is inflated and
            // its children cached. Otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_about, parent, false);
                holder.title = (TextView)convertView.findViewById(android.R.id.title);
                holder.summary = (TextView)convertView.findViewById(android.R.id.summary);
                holder.checkbox = (CheckBox)convertView.findViewById(android.R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final AboutItem item = getItem(position);
            // Rewritten on every bind because a recycled view keeps the id of the row it last
            // showed, and onListItemClick reads this id.
            convertView.setId(item.getID());
            holder.title.setText(item.getTitle());
            // A null or empty summary hides the line entirely, as for the open-source row, which
            // is built without a summary.
            if (TextUtils.isEmpty(item.getSummary())) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(item.getSummary());
            }

            // Checkbox state comes from shared preferences under the item's key, falling back to
            // its default when the key is unset, and the key is kept as the checkbox tag.
            // Non-preference rows hide the box so a recycled row does not show a stale one.
            if (item.isPreference()) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setTag(item.getPrefKey());
                holder.checkbox.setChecked(
                        mSharedPreferences.getBoolean(
                                item.getPrefKey(),
                                item.isCheckedDefault()));
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
