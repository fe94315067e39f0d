/*
 * Shows the saved auto night interval as a single list row and opens AutoNightModeFragment to edit
 * it. The row's adapter reads the start and stop times from AutoNightModeHelper each time it
 * builds the view. Because of that, when the editor finishes with RESULT_OK, onActivityResult only
 * needs to notify the adapter for the row to show the new times.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;

public class AutoNightModeTabletFragment extends PreferenceFragment {

    private AutoNightAdapter mAdapter;

    private PreferenceActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_auto_night_mode_tablet, container, false);
        ListView listview = (ListView) view.findViewById(android.R.id.list);
        // mActivity is set in onAttach, which runs before onCreateView.
        mAdapter = new AutoNightAdapter(mActivity);
        listview.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PreferenceActivity)activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips the refresh when no adapter has been created yet.
        if (resultCode == PreferenceActivity.RESULT_OK && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class AutoNightAdapter extends ArrayAdapter {

        /**
         * getCount returns this fixed count instead of the size of the adapter's item list, which
         * stays empty, so exactly one row is built.
         */
        public static final int NUM_AUTO_NIGHT_MODE = 1;

        private AutoNightModeHelper mAutoNightModeHelper;

        private Context mContext;

        public AutoNightAdapter(Context context) {
            super(context, R.layout.pref_smart_wake_up_checkbox);
            mContext = context;
            mAutoNightModeHelper = new AutoNightModeHelper(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A holder is built and tagged only for a new view, and recycled views reuse theirs.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.pref_smart_wake_up_checkbox, null);
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                holder.setting = convertView.findViewById(R.id.header_setting);
                // The checkbox in the shared row layout is hidden, leaving only the texts and the
                // setting view.
                convertView.findViewById(R.id.checkboxWidget).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Times are read from preferences on every call, so a refresh shows newly saved
            // values; position is ignored because there is only one row.
            AutoNightModeHelper.Time startTime = mAutoNightModeHelper.getStartTime();
            AutoNightModeHelper.Time stopTime = mAutoNightModeHelper.getStopTime();
            // The outer fragment's getString fills the interval format with both formatted times,
            // start first.
            holder.title.setText(getString(R.string.time_interval_format,
                    startTime.formatTime(mContext), stopTime.formatTime(mContext)));
            holder.summary.setText(R.string.every_day);
            // A new listener is set on every call and replaces the previous one.
            holder.setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing this fragment as the caller with request code 0 routes the editor's
                    // RESULT_OK back to onActivityResult.
                    mActivity.startWithFragment(AutoNightModeFragment.class.getName(), null,
                            AutoNightModeTabletFragment.this, 0);
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return NUM_AUTO_NIGHT_MODE;
        }

        private class ViewHolder {
            TextView title;
            TextView summary;
            View setting;
        }
    }
}
