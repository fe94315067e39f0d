/*
 * Runs the top-level settings screen as a header-list preference activity, whose rows come from an
 * XML header resource wrapped in a custom adapter. A banner is inserted above the list and shown
 * only while the application core reports no connection. A menu-depth counter rises on each
 * non-dialog fragment attach and falls on back, and onCreateOptionsMenu reads it to decide how the
 * action bar looks. Connection and preference listeners are registered in onResume and removed in
 * onPause. Resume may also jump once to the usage tips header and open the firmware dialog
 * activity.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences;

import static com.velnenor.smartconnect.hostapp.ellis.preferences.PreferenceKeys.PREFERENCE_AUTO_NIGHT_MODE;
import static com.velnenor.smartconnect.hostapp.ellis.preferences.PreferenceKeys.PREFERENCE_FIRST_START;
import static com.velnenor.smartconnect.hostapp.ellis.preferences.PreferenceKeys.PREFERENCE_NOTIFICATIONS;
import static com.velnenor.smartconnect.hostapp.ellis.preferences.PreferenceKeys.PREFERENCE_SMART_WAKE_UP;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugActivity;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogState;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeTabletFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.ExtensionsListFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsUtils;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SetSmartWakeUpFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips.UsageTipsParentFragment;
import com.velnenor.smartconnect.hostapp.ellis.ui.BasePreferenceActivity;
import com.velnenor.smartconnect.hostapp.ellis.utils.SonyAlarmUtils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.ArrayList;
import java.util.List;

public class MainPreferences extends BasePreferenceActivity implements
        EllisAppCore.OnConnectionChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Depth of the start screen; mMenuDepth is reset to this on create and the back handler never
     * lowers it below this value.
     */
    private static final int MENU_DEPTH_LOWEST = 0;

    public static final String EXTRA_CHECKED_POSITION = "extra.checked_position";

    /**
     * Allow-list consulted by isValidFragment, so a fragment missing from this array cannot be
     * opened by this activity.
     */
    private static final String[] VALID_FRAGMENTS_NAMES = {
        NotificationsFragment.class.getName(),
        ExtensionsListFragment.class.getName(),
        AutoNightModeFragment.class.getName(),
        SmartWakeUpFragment.class.getName(),
        UsageTipsParentFragment.class.getName(),
        SetSmartWakeUpFragment.class.getName(),
        AutoNightModeTabletFragment.class.getName(),
        AboutFragment.class.getName()
    };

    /**
     * Banner inflated in onCreate and placed above the header list; updateNFCTips toggles it
     * between VISIBLE and GONE.
     */
    private View mNFCTipsView;

    private EllisAppCore mAppCore;

    /**
     * Read once in onCreate; cleared after the usage tips header has been shown, so the jump
     * happens at most once per install.
     */
    private boolean mShowUsageTips;

    private SharedPreferences mSharedPreferences;

    private FirmwareDialogManager mFirmwareDialogManager;

    /**
     * Header list shared by onBuildHeaders, setListAdapter and the usage-tips lookup in onResume.
     */
    private List<Header> mHeaders;

    /**
     * Count of non-dialog fragments attached minus back presses handled.
     */
    private int mMenuDepth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMenuDepth = MENU_DEPTH_LOWEST;

        mAppCore = (EllisAppCore)getApplication();

        mNFCTipsView = View.inflate(this, R.layout.header_disconnect_nfc_tips, null);
        // Without NFC, the banner's text is swapped for the plain disconnected message.
        if (!mAppCore.isNFCAvailable()) {
            TextView disconnectedText = (TextView)mNFCTipsView.findViewById(
                            R.id.disconnect_tips_text);
            disconnectedText.setText(R.string.notification_content_disconnected);
        }

        // Relies on super.onCreate having already set the content layout with a LinearLayout as
        // its first child; the banner goes at index 0 so it sits above the list.
        ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
        LinearLayout ll = (LinearLayout)root.getChildAt(0);
        ll.addView(mNFCTipsView, 0);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a missing key counts as a first start.
        mShowUsageTips = mSharedPreferences.getBoolean(PREFERENCE_FIRST_START, true);

        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so onRestoreInstanceState can re-highlight the same row after recreation.
        outState.putInt(EXTRA_CHECKED_POSITION, getListView().getCheckedItemPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to position 0 when nothing was saved.
        getListView().setItemChecked(
                savedInstanceState.getInt(EXTRA_CHECKED_POSITION, 0), true);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Loads every header from XML first; the alarm header is then filtered out of the same
        // list.
        loadHeadersFromResource(R.xml.preference_headers, target);

        if (!SonyAlarmUtils.isAlarmNotificationAvailable(this)) {
            // Remove the alarm notification header when alarm notifications aren't available.
            Header toBeRemoved = null;
            for (Header header : target) {
                if (header.id == 2131361939L) {
                    toBeRemoved = header;
                    break;
                }
            }
            target.remove(toBeRemoved);
        }

        // Keeps the framework's list instance, so the later adapter and onResume see the filtered
        // headers.
        mHeaders = target;
    }

    @Override
    public Header onGetInitialHeader() {
        // The framework picks the initial header; only the auto night mode one is altered, and
        // only in two-pane layout.
        Header header = super.onGetInitialHeader();

        // In two-pane layout the auto night mode header is redirected to the tablet fragment;
        // onHeaderClick repeats this so both entry paths agree.
        if (header.id == R.id.header_auto_night_mode_switch && onIsMultiPane()) {
            header.fragment = AutoNightModeTabletFragment.class.getName();
        }

        return header;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        if (header.id == R.id.header_auto_night_mode_switch && onIsMultiPane()) {
            header.fragment = AutoNightModeTabletFragment.class.getName();
        }

        // The previously checked row is cleared before the clicked one is checked, so only one row
        // stays highlighted.
        super.onHeaderClick(header, position);
        getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
        getListView().setItemChecked(position, true);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Dialog fragments should not change the menu depth.
        if (!(fragment instanceof DialogFragment)) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME);
            // The up button is enabled only in single-pane layout, where the fragment replaces the
            // header list.
            getActionBar().setHomeButtonEnabled(!onIsMultiPane());
            getActionBar().setDisplayHomeAsUpEnabled(!onIsMultiPane());
            if (onIsMultiPane()) {
                getActionBar().setTitle(R.string.app_name);
            }
            // Each non-dialog attach counts as one level deeper; onBackPressed undoes it.
            mMenuDepth++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If notification access was revoked while the setting is still on, the setting is
        // switched off and the menu rebuilt.
        if (!NotificationsUtils.hasNotificationAccess(this) &&
                NotificationsUtils.isNotificationEnabled(this)) {
            NotificationsUtils.enableNotification(false, this);
            invalidateOptionsMenu();
        }

        invalidateHeaders();
        updateNFCTips();

        // Registered here and unregistered in onPause, so callbacks only arrive while the screen
        // is in the foreground.
        mAppCore.registerConnectionChangeListener(this);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // The flag is persisted as false and the field cleared before switching, so later resumes
        // skip this; it needs two-pane layout and loaded headers.
        if (mShowUsageTips && onIsMultiPane() && mHeaders != null) {
            mSharedPreferences.edit().putBoolean(PREFERENCE_FIRST_START, false).apply();
            mShowUsageTips = false;
            for (Header header : mHeaders) {
                if (UsageTipsParentFragment.class.getName().equals(header.fragment)) {
                    switchToHeader(header);
                    break;
                }
            }
        }

        // Any dialog state other than NO_UPDATE starts the firmware activity, with NEW_TASK and
        // CLEAR_TOP so the activity is started fresh from this context.
        if (mFirmwareDialogManager.getDialogState() != FirmwareDialogState.NO_UPDATE) {
            Intent updateIntent = new Intent(this, FirmwareDialogActivity.class);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            updateIntent.setAction("action.show_update_firmware");
            startActivity(updateIntent);
        }
    }

    private void updateNFCTips() {
        if (!mAppCore.isConnected()) {
            mNFCTipsView.setVisibility(View.VISIBLE);
        } else {
            mNFCTipsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mAppCore.unregisterConnectionChangeListener(this);
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The framework's headers are copied only when none are cached; later calls wrap the same
        // mHeaders list again.
        if (mHeaders == null) {
            mHeaders = new ArrayList<>();
            for (int i = 0, size = adapter.getCount(); i < size; i++) {
                mHeaders.add((Header)adapter.getItem(i));
            }
        }

        super.setListAdapter(new MainPreferenceHeaderAdapter(this, mHeaders));
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Exact string comparison against the allow-list; a null name matches nothing and returns
        // false.
        for (String validFragment : VALID_FRAGMENTS_NAMES) {
            if (validFragment.equals(fragmentName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On Android O and above, the menu is cleared before it is inflated again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The menu is cleared before inflating again; at depth 0 the action bar shows only the
            // title, which hides the up arrow.
            menu.clear();
            // Start screen is menu depth 0, anything after that should be in a sub screen.
            if (mMenuDepth == MENU_DEPTH_LOWEST) {
                // Hide 'back-button' in the action bar when called from the start screen.
                final ActionBar actionBar = getActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setTitle(R.string.app_name);
            }
        }

        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The debug entry appears only when logging is enabled and the resource flag is true.
        if (HostAppLog.isLoggable() && getResources().getBoolean(R.bool.show_debug_menu)) {
            menu.add(0, R.id.preference_menu_debug, 0, R.string.debug_title);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Hide 'back-button' in the action bar.
            if (getActionBar() != null) {
                // The up arrow is hidden before going back; onBackPressed then lowers the depth.
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
            onBackPressed();
            handled = true;
            break;
        case R.id.preference_menu_debug:
            startActivity(new Intent(this, DebugActivity.class));
            handled = true;
            break;
        case R.id.menu_about:
            if (onIsMultiPane()) {
                switchToHeader(AboutFragment.class.getName(), null);
                getListView().setItemChecked(0, false);
            } else {
                // In single-pane layout the about page opens as a new screen titled with
                // R.string.about instead of a detail pane.
                startWithFragment(AboutFragment.class.getName(), null, null, 0,
                        R.string.about, 0);
            }
            handled = true;
            break;
        default:
            break;
        }

        // Items not matched above return false so the framework can handle them.
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Guard keeps depth at zero: a back press at depth 0 leaves it at 0.
        if (mMenuDepth > MENU_DEPTH_LOWEST) {
            mMenuDepth--;
        }
        // Rebuilds the menu so onCreateOptionsMenu sees the new depth.
        invalidateOptionsMenu();
    }

    @Override
    public void onConnectionChange(boolean connected) {
        // The banner is a view, so its update is done through runOnUiThread, which runs it at once
        // if already on the UI thread or posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNFCTips();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Substring match, so derived keys count too: "preference_auto_night_mode_start_hour"
        // contains "preference_auto_night_mode" and refreshes the headers. Null or empty keys are
        // ignored.
        if (!TextUtils.isEmpty(key) &&
                (key.contains(PREFERENCE_AUTO_NIGHT_MODE) ||
                        key.contains(PREFERENCE_SMART_WAKE_UP) ||
                        key.contains(PREFERENCE_NOTIFICATIONS))) {
            invalidateHeaders();
        }
    }

    public int getMenuDepth() {
        return mMenuDepth;
    }
}
