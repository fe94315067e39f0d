/*
 * Renders PreferenceActivity headers in three row layouts (plain, checkbox and switch), chosen by
 * matching each header id against two fixed id lists. getView inflates the layout for a row's type
 * once and caches its children in a HeaderViewHolder. setHeaderSummary then fills the summaries,
 * and setHeaderListeners binds the toggle state and click handlers. State is kept in shared
 * preferences, except for the incoming notification switch, which goes through NotificationsUtils.
 * The out-of-range checkbox and auto night mode switch refuse changes while the app core reports
 * no connection and show an offline dialog instead.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationAccessDialog;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsUtils;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartconnect.hostapp.ellis.utils.TimeUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import java.util.List;

public class MainPreferenceHeaderAdapter extends ArrayAdapter<Header> {

    /**
     * Row types must run from 0 to HEADER_TYPES - 1, since ListView uses getItemViewType as an
     * index into recycle bins sized by getViewTypeCount. Adding a type needs HEADER_TYPES raised.
     */
    private static final int HEADER_TYPE_NORMAL = 0;
    private static final int HEADER_TYPE_SWITCH = 1;
    private static final int HEADER_TYPE_CHECKBOX = 2;
    private static final int HEADER_TYPES = 3;

    /**
     * Typed long to compare with Header.id. getHeaderType scans this list before CHECKBOX_HEADERS,
     * so an id in both lists would render as a switch.
     */
    private static final long[] SWITCH_HEADERS = new long[] {
            R.id.header_incoming_notification_switch,
            R.id.header_auto_night_mode_switch,
    };

    private static final long[] CHECKBOX_HEADERS = new long[] {
            R.id.header_out_of_rage_alert_checkbox,
            R.id.header_incoming_call_setting_checkbox,
            R.id.header_alarm_notification_checkbox,
    };

    private LayoutInflater mLayoutInflater;
    private PreferenceActivity mPreferenceActivity;
    private SharedPreferences mSharedPreferences;
    /**
     * Cast from the Application in the constructor, which requires the app's Application class to
     * be EllisAppCore. It supplies connection state and the status notification update.
     */
    private EllisAppCore mAppCore;

    public MainPreferenceHeaderAdapter(PreferenceActivity context, List<Header> objects) {
        // Resource 0 because getView is overridden and inflates its own layout per type.
        super(context, 0, objects);
        mPreferenceActivity = context;
        mLayoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mAppCore = (EllisAppCore)context.getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Header header = getItem(position);
        int headerType = getItemViewType(position);
        HeaderViewHolder holder;
        // ListView passes back only a view of the same type, so a recycled convertView already has
        // the layout for headerType and matching holder fields.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            switch (headerType) {
                case HEADER_TYPE_NORMAL:
                    convertView = mLayoutInflater.inflate(
                            R.layout.pref_header_normal, parent, false);
                    // Only normal rows get extra_summary, used for the smart wake-up repeat line.
                    // In checkbox and switch holders it stays null.
                    holder.extra_summary = (TextView)convertView.findViewById(R.id.extra_summary);
                    break;
                case HEADER_TYPE_CHECKBOX:
                    convertView = mLayoutInflater.inflate(
                            R.layout.pref_header_checkbox, parent, false);
                    holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkboxWidget);
                    break;
                case HEADER_TYPE_SWITCH:
                    convertView = mLayoutInflater.inflate(R.layout.pref_header_switch,
                            parent, false);
                    holder.switchBox = (Switch) convertView.findViewById(R.id.switchWidget);
                    break;
            }

            // Children that every row layout is expected to carry: icon, title, summary and the
            // clickable header_setting area.
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.title = (TextView)convertView.findViewById(android.R.id.title);
            holder.summary = (TextView)convertView.findViewById(android.R.id.summary);
            holder.settingHeader = convertView.findViewById(R.id.header_setting);
            convertView.setTag(holder);

        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        holder.icon.setImageResource(header.iconRes);
        holder.title.setText(header.titleRes);
        setHeaderSummary(header, holder);
        // Runs on every bind, recycled or not, so state and listeners always belong to the current
        // header.
        setHeaderListeners(position, header, headerType, holder);
        return convertView;
    }

    private void setHeaderListeners(int position, Header header, int headerType,
            HeaderViewHolder holder) {
        // The checkbox shows the stored value. Clicks on the whole setting area, not on the box
        // alone, flip it.
        if (headerType == HEADER_TYPE_CHECKBOX) {
            holder.checkBox.setChecked(getCheckboxValue(header));
            holder.settingHeader.setOnClickListener(
                    new HeaderPreferenceCheckboxClickListener(header, holder.checkBox));
        } else if (headerType == HEADER_TYPE_SWITCH) {
            // Need to clear the OnCheckedChangeListener set by the recycled ViewHolder.
            holder.switchBox.setOnCheckedChangeListener(null);
            // Setting the stored value while no listener is attached keeps binding from writing
            // the preference of whichever header the recycled row showed before.
            holder.switchBox.setChecked(getSwitchValue(header));
            // Only the incoming notification switch gets the access-checking listener. Any other
            // switch, which here means auto night mode, gets the generic one.
            if (header.id == R.id.header_incoming_notification_switch) {
                holder.switchBox.setOnCheckedChangeListener(
                        new NotificationPreferenceOnCheckedChangeListener(header));
            } else {
                holder.switchBox.setOnCheckedChangeListener(
                        new HeaderPreferenceOnCheckedChangeListener(header));
            }
            // A tap on the row body still opens the header's own screen; the switch only toggles
            // the value.
            holder.settingHeader.setOnClickListener(new HeaderClickListener(header, position));
        } else {
            holder.settingHeader.setOnClickListener(new HeaderClickListener(header, position));
        }
    }

    /**
     * Picks the summary source by header id: live values for auto night mode and smart wake-up,
     * otherwise the header's static summary resource.
     */
    private void setHeaderSummary(Header header, HeaderViewHolder holder) {
        // A recycled normal row may still show the repeat line of the smart wake-up header.
        if (holder.extra_summary != null) {
            holder.extra_summary.setVisibility(View.GONE);
        }
        if (header.id == R.id.header_auto_night_mode_switch) {
            setAutoNightSummary(holder);
        } else if (header.id == R.id.header_smartband_alarm_settings) {
            setSmartWakeUpSummary(holder);
        } else if (header.summaryRes > 0) {
            holder.summary.setText(header.summaryRes);
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setText("");
            holder.summary.setVisibility(View.GONE);
        }
    }

    /**
     * Uses extra_summary without a null check. That holds because the smart wake-up header id is
     * in neither id list, so it always renders as a normal row.
     */
    private void setSmartWakeUpSummary(HeaderViewHolder holder) {
        SmartWakeUpHelper smartWakeUpHelper = new SmartWakeUpHelper(mPreferenceActivity);
        SmartWakeUpAlarm nextAlarm = smartWakeUpHelper.getNextAlarm();
        // A null or disabled next alarm shows the off text. Otherwise the summary is the alarm
        // interval, and the repeat line is shown only when it is non-empty.
        if (nextAlarm != null && nextAlarm.isEnabled()) {
            holder.summary.setText(smartWakeUpHelper.getAlarmInterval(nextAlarm));
            SpannableStringBuilder repeatLine = smartWakeUpHelper.getRepeatString(nextAlarm, false);
            if (repeatLine.length() > 0) {
                holder.extra_summary.setVisibility(View.VISIBLE);
                holder.extra_summary.setText(repeatLine);
            } else {
                holder.extra_summary.setVisibility(View.GONE);
            }
        } else {
            holder.summary.setText(R.string.smart_wake_up_off);
            holder.extra_summary.setVisibility(View.GONE);
        }
    }

    /**
     * Each bound falls back to a resource default when unset; both are then formatted and joined
     * through the time_interval_format string.
     */
    private void setAutoNightSummary(HeaderViewHolder holder) {
        Resources res = mPreferenceActivity.getResources();
        int startHour = mSharedPreferences.getInt(
                "preference_auto_night_mode_start_hour",
                res.getInteger(R.integer.default_auto_night_start_hour));
        int startMin = mSharedPreferences.getInt(
                "preference_auto_night_mode_start_min",
                res.getInteger(R.integer.default_auto_night_start_min));

        int stopHour = mSharedPreferences.getInt(
                "preference_auto_night_mode_stop_hour",
                res.getInteger(R.integer.default_auto_night_stop_hour));
        int stopMin = mSharedPreferences.getInt(
                "preference_auto_night_mode_stop_min",
                res.getInteger(R.integer.default_auto_night_stop_min));
        holder.summary.setText(mPreferenceActivity.getString(R.string.time_interval_format,
                TimeUtils.formatTime(mPreferenceActivity, startHour, startMin),
                TimeUtils.formatTime(mPreferenceActivity, stopHour, stopMin)));
    }

    private void showOfflineDialog() {
        Utils.showDialogFragment(mPreferenceActivity.getFragmentManager(),
                OfflineChangesFragment.newInstance(), OfflineChangesFragment.TAG);
    }

    @Override
    public int getViewTypeCount() {
        return HEADER_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        Header item = getItem(position);
        return getHeaderType(item);
    }

    /**
     * Linear lookup of the header id. For example, header_alarm_notification_checkbox misses
     * SWITCH_HEADERS, matches CHECKBOX_HEADERS and returns 2. Any other id is a normal row.
     */
    public static int getHeaderType(Header item) {
        for (long id : SWITCH_HEADERS) {
            if (id == item.id) {
                return HEADER_TYPE_SWITCH;
            }
        }
        for (long id : CHECKBOX_HEADERS) {
            if (id == item.id) {
                return HEADER_TYPE_CHECKBOX;
            }
        }
        return HEADER_TYPE_NORMAL;
    }

    /**
     * Defaults when unset are false for out-of-range, true for incoming call and false for alarm
     * notification. An id not listed returns false.
     */
    private boolean getCheckboxValue(Header header) {
        boolean value = false;
        if (header.id == R.id.header_out_of_rage_alert_checkbox) {
            value = mSharedPreferences.getBoolean(
                    "preference_security_lost_warning", false);
        } else if (header.id == R.id.header_incoming_call_setting_checkbox) {
            value = mSharedPreferences.getBoolean(
                    "preference_notification_incomming_call",
                    true);
        } else if (header.id == R.id.header_alarm_notification_checkbox) {
            value = mSharedPreferences.getBoolean(
                    "preference_alarm_notification", false);
        }
        return value;
    }

    /**
     * Notification state comes from NotificationsUtils, not shared preferences. Auto night mode
     * defaults to false.
     */
    private boolean getSwitchValue(Header header) {
        boolean value = false;
        if (header.id == R.id.header_incoming_notification_switch) {
            value = NotificationsUtils.isNotificationEnabled(mPreferenceActivity);
        } else if (header.id == R.id.header_auto_night_mode_switch) {
            value = mSharedPreferences
                    .getBoolean("preference_auto_night_mode",
                            false);
        }
        return value;
    }

    /**
     * Preference writes go through apply, which stores asynchronously. Changing auto night mode
     * also pushes the night settings through AutoNightModeHelper and refreshes the status
     * notification. The incoming notification switch writes nothing here and delegates to
     * NotificationsUtils. Unknown ids change nothing.
     */
    private void setHeaderPreferenceValue(Header header, boolean checked) {
        Editor editor = mSharedPreferences.edit();
        if (header.id == R.id.header_out_of_rage_alert_checkbox) {
            editor.putBoolean(
                    "preference_security_lost_warning",
                    checked).apply();
        } else if (header.id == R.id.header_incoming_call_setting_checkbox) {
            editor.putBoolean(
                    "preference_notification_incomming_call",
                    checked).apply();
        } else if (header.id == R.id.header_incoming_notification_switch) {
            NotificationsUtils.enableNotification(checked, mPreferenceActivity);
        } else if (header.id == R.id.header_auto_night_mode_switch) {
            editor.putBoolean(
                    "preference_auto_night_mode",
                    checked).apply();
            AutoNightModeHelper helper = new AutoNightModeHelper(mPreferenceActivity);
            helper.sendAutoNightSettings();
            mAppCore.updateStatusNotification();
        } else if (header.id == R.id.header_alarm_notification_checkbox) {
            editor.putBoolean(
                    "preference_alarm_notification", checked).apply();
        }
    }

    private static class HeaderViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView summary;
        public TextView extra_summary;
        public CheckBox checkBox;
        public Switch switchBox;
        public View settingHeader;
    }

    /**
     * Forwards to onHeaderClick so the activity handles the tap like a standard header tap, using
     * the position captured at bind time.
     */
    private class HeaderClickListener implements View.OnClickListener {

        private Header mHeader;
        private int mPosition;

        public HeaderClickListener(Header header, int position) {
            this.mHeader = header;
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            mPreferenceActivity.onHeaderClick(mHeader, mPosition);
        }
    }

    private class HeaderPreferenceCheckboxClickListener implements View.OnClickListener {

        private Header mHeader;
        private CheckBox mCheckBoxView;

        public HeaderPreferenceCheckboxClickListener(Header header, CheckBox checkboxView) {
            this.mHeader = header;
            this.mCheckBoxView = checkboxView;
        }

        @Override
        public void onClick(View v) {
            // While disconnected, the out-of-range checkbox cannot change: the dialog shows and
            // the box keeps its state. Other checkboxes change regardless of connection.
            if (mHeader.id == R.id.header_out_of_rage_alert_checkbox && !mAppCore.isConnected()) {
                showOfflineDialog();
            } else {
                // The new value is the inverse of what the box shows. For example, a box shown
                // checked stores false and then unchecks. The store happens before the view
                // update.
                boolean checked = !mCheckBoxView.isChecked();
                setHeaderPreferenceValue(mHeader, checked);
                mCheckBoxView.setChecked(checked);
            }
        }
    }

    /**
     * Used for every switch except incoming notifications, which among SWITCH_HEADERS leaves auto
     * night mode.
     */
    private class HeaderPreferenceOnCheckedChangeListener implements OnCheckedChangeListener {

        protected Header mHeader;

        public HeaderPreferenceOnCheckedChangeListener(Header header) {
            this.mHeader = header;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The reset through setChecked runs with this listener still attached, so any change
            // it makes re-enters this method.
            if (mHeader.id == R.id.header_auto_night_mode_switch && !mAppCore.isConnected()) {
                showOfflineDialog();
                // Reset the switch to the stored value
                buttonView.setChecked(getSwitchValue(mHeader));
            } else if (getSwitchValue(mHeader) != isChecked) {
                // Only store the value when it differs from the stored one
                setHeaderPreferenceValue(mHeader, isChecked);
            }
        }
    }

    /**
     * Overrides the whole parent handler, with no offline check and no comparison against the
     * stored value, so every change is passed to NotificationsUtils.
     */
    private class NotificationPreferenceOnCheckedChangeListener
            extends HeaderPreferenceOnCheckedChangeListener {

        public NotificationPreferenceOnCheckedChangeListener(Header header) {
            super(header);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning on without notification access shows the access dialog, but the value is
            // still passed on below. Turning off never shows it.
            if (isChecked && !NotificationsUtils.hasNotificationAccess(mPreferenceActivity)) {
                Utils.showDialogFragment(
                        mPreferenceActivity.getFragmentManager(),
                        NotificationAccessDialog.newInstance(), NotificationAccessDialog.TAG);
            }
            setHeaderPreferenceValue(mHeader, isChecked);
        }
    }
}
