package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.extension.EllisExtensionManager;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.extensions.DelayedContentObserver;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for showing the list of extensions that can be set as the active
 * source in the application.
 */
public class ExtensionsListFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * The string representing Google Play Store package.
     */
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * The key for the My extensions preferences.
     */
    private static final String MY_EXTENSIONS_PREFERENCES_KEY = "preference_my_extensions";

    /**
     * The key for the selected extension preferences.
     */
    private static final String SELECTED_EXTENSIONS_PREFERENCES_KEY = "preference_active_extension";

    /**
     * The key for the recommended extension preferences.
     */
    private static final String RECOMMENDED_EXTENSIONS_PREFERENCES_KEY = "preference_recommended_extensions";

    /**
     * The key for the search extensions preference.
     */
    private static final String SEARCH_EXTENSIONS_PREFERENCE_KEY = "preference_search_extensions";

    /**
     * The header for opening a package on Google Play.
     */
    private static final String GOOGLE_PLAY_PACKAGE_DETAILS = "market://details?id=";

    /**
     * Time in milliseconds to wait until reloading the extensions after a change.
     */
    private static final int WAIT_TIME = 2000;

    /**
     * The thread manager used by this fragment.
     */
    private ThreadManager mThreadManager;

    /**
     * Observer used to detect changes to extensions.
     */
    private DelayedContentObserver mDelayedObserver;

    /**
     * Preference list of installed extensions.
     */
    private PreferenceCategory mMyAppsCategory;

    /**
     * The preference containing the recommended extensions.
     */
    private PreferenceCategory mRecommendedCategory;

    /**
     * Preference list for the currently selected extension.
     */
    private PreferenceCategory mSelectedCategory;

    /**
     * The activity this fragment is attached to.
     */
    private Activity mActivity;

    /**
     * AppCore to use.
     */
    private EllisAppCore mAppCore;

    /**
     * The menu depth of the activity when this fragment was created.
     */
    private int mMenuDepth;

    /**
     * Runnable for LoadExtensions
     */
    private final Runnable mNewExtensionRunner = new Runnable() {

        // Runs after extension changes settle. It does nothing once the fragment is no longer
        // added, so a detached fragment never reloads.
        @Override
        public void run() {
            if (isAdded()) {
                new LoadExtensions(mActivity).execute();
            }
        }
    };

    /* (non-Javadoc)
     * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From this SDK level on, the menu depth is recorded when the fragment is created.
        // onCreateOptionsMenu compares it later to decide whether to set the title.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mActivity instanceof MainPreferences) {
                mMenuDepth = ((MainPreferences) mActivity).getMenuDepth();
            }

            if (mActivity instanceof PreferenceActivity) {
                setHasOptionsMenu(!((PreferenceActivity) mActivity).onIsMultiPane());
            }
        }

        // The preferences are inflated here, so the categories below exist only after this call.
        addPreferencesFromResource(R.xml.extension_preferences);

        mMyAppsCategory =
                (PreferenceCategory) findPreference(MY_EXTENSIONS_PREFERENCES_KEY);
        // Ordering by order-as-added is turned off so the categories sort their children with
        // compareTo, which orders them by title.
        mMyAppsCategory.setOrderingAsAdded(false);

        mRecommendedCategory =
                (PreferenceCategory) findPreference(RECOMMENDED_EXTENSIONS_PREFERENCES_KEY);
        mRecommendedCategory.setOrderingAsAdded(false);

        mSelectedCategory =
                (PreferenceCategory) findPreference(SELECTED_EXTENSIONS_PREFERENCES_KEY);

        mAppCore = (EllisAppCore) mActivity.getApplicationContext();
        // Without the Play Store, recommended entries can only be reached through their play-now
        // URL. Entries that lack one are filtered out first, and the extension list is then
        // loaded.
        if (isPackageInstalled(GOOGLE_PLAY_PACKAGE_NAME)) {
            findPreference(SEARCH_EXTENSIONS_PREFERENCE_KEY).setOnPreferenceClickListener(this);
            new LoadExtensions(mActivity).execute();
        } else {
            getPreferenceScreen().removePreference(
                    findPreference(SEARCH_EXTENSIONS_PREFERENCE_KEY));
            new FilterExtensions().execute();
        }
        // Reloads are delayed by WAIT_TIME, 2000 ms, so a burst of registration changes causes one
        // reload.
        mDelayedObserver = new DelayedContentObserver(new Handler(), WAIT_TIME, mNewExtensionRunner);
        mActivity.getContentResolver().registerContentObserver(Registration.Extension.URI, true, mDelayedObserver);
        mThreadManager = ThreadManager.getInstance(mActivity);
    }

    /**
     * Load the currently selected extension.
     */
    private void loadSelectedExtension() {
        String extensionPackageName = Utils.getActiveExtensionPackageName(this.mActivity);
        ExtensionPreference selectedPreference = getExtensionPreference(new Extension(
                extensionPackageName, null, null, 0, null));

        if (selectedPreference != null) {
            if (isInNightMode()) {
                selectedPreference.setOff(true);
            } else {
                selectedPreference.setSelected(true);
            }

            // The selected category always holds exactly one entry.
            mSelectedCategory.removeAll();
            mSelectedCategory.addPreference(selectedPreference);
        } else {
            // If the saved package is neither built in nor installed, the selection falls back to
            // the "none" package. That package is built in, so this fallback cannot recurse again.
            selectApplication(
                    getString(R.string.extension_none_package_name));
        }
    }

    /**
     * Displays the activity title to the user.
     *
     * @param menu The menu to inflate.
     * @param inflater The inflater to inflate the menu with.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // The title is set only if the activity is not MainPreferences, or if its menu depth
            // has not dropped below the depth seen in onCreate.
            if (!(mActivity instanceof MainPreferences) || ((MainPreferences) mActivity).getMenuDepth() >= mMenuDepth) {

                if (mActivity instanceof PreferenceActivity) {
                    if (!((PreferenceActivity) mActivity).onIsMultiPane()) {
                        mActivity.getActionBar().setTitle(R.string.media_controls_apps);
                    }
                } else {
                    mActivity.getActionBar().setTitle(R.string.media_controls_apps);
                }
            }
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Prepare the options menu, except when shown at the top menu level of MainPreferences.
     *
     * @param menu the menu which is selected.
     *
     * @see Activity#onPrepareOptionsMenu(Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The superclass menu is prepared everywhere except the top level of MainPreferences on
        // newer SDKs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                || !(mActivity instanceof MainPreferences)
                || ((MainPreferences) mActivity).getMenuDepth() != 0) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    /* (non-Javadoc)
     * @see android.preference.PreferenceFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.setTitle(R.string.media_controls_apps);
    }

    /* (non-Javadoc)
     * @see android.preference.PreferenceFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDelayedObserver != null) {
            mDelayedObserver.removeCallbacksAndMessages();
            // The observer was registered on the activity's resolver. Unregistering it stops
            // reloads after destroy.
            mActivity.getApplicationContext().getContentResolver().unregisterContentObserver(mDelayedObserver);
            mDelayedObserver = null;
        }
    }

    /**
     * Called when the fragment has been attached to an activity. Will save the activity for later
     * usage.
     *
     * @param activity
     *            the activity this fragment have been attached to.
     * @see Fragment#onAttach(Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Called when the fragment is removed from it's activity. This will set the activity to null
     * see onAttach(Activity).
     *
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // mActivity is null after detach, so callbacks that use it must check isAdded first.
        mActivity = null;
    }

    /**
     * Handle click intentions on the various options in the list.
     *
     * @param preference
     *            the preference that was clicked.
     * @return true if the click was consumed here and not required to propagate in the tree
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;

        // The search entry's own intent opens the store. A click on it is only logged for
        // analytics and is not consumed here.
        if (SEARCH_EXTENSIONS_PREFERENCE_KEY.equals(preference.getKey())) {
            GoogleAnalyticsManager.getInstance(mActivity).pushSearchForExtensionsPressEvent();
        } else {
            // Every other clickable entry here is an ExtensionPreference.
            ExtensionPreference ePref = (ExtensionPreference) preference;
            // The checks run in the same priority as the summary text. Clicking a selected entry
            // offers to change the selection, and clicking an off entry explains why it cannot be
            // used.
            if (ePref.isSelected()) {
                SelectActiveExtensionDialog selectDialog = SelectActiveExtensionDialog.getInstance();
                selectDialog.setTargetFragment(this, 0);
                selectDialog.show(getFragmentManager(), SelectActiveExtensionDialog.TAG);
                handled = true;
            } else if (ePref.isOff()) {
                NightErrorDialog nightErrorDialog = NightErrorDialog.getInstance();
                nightErrorDialog.show(getFragmentManager(), NightErrorDialog.TAG);
                handled = true;
            } else if (!ePref.isInstalled() && !ePref.isBuiltIn()) {
                // Entries that are not installed open the store page when Google Play is present,
                // and the play-now URL otherwise.
                if (isPackageInstalled(GOOGLE_PLAY_PACKAGE_NAME)) {
                    openOnGooglePlay(ePref.getPackageName());
                } else {
                    openPlayNowUrl(ePref.getPlayNowUrl());
                }
                handled = true;
            } else if (ePref.getIntent() != null) {
                try {
                    startActivity(ePref.getIntent());
                } catch (Exception e) {
                    HostAppLog.d(
                            "Exception while starting extension configuration activity",
                            e);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Get the preference to use for the given extension.
     *
     * @param extension
     *            The extension to create a preference for.
     * @return A preference which is set to handle the given extension. null if the preference
     *         should not be used.
     */
    private ExtensionPreference getExtensionPreference(Extension extension) {
        ExtensionPreference pref = null;
        // "None" and the default media player are built-in entries that need no installed package.
        // Any other package gets a preference only if it is installed, and null otherwise.
        if (TextUtils.equals(extension.mPackageName,
                getString(R.string.extension_none_package_name))) {
            pref = new ExtensionPreference(mActivity, extension);
            pref.setTitle(R.string.media_controls_none);
            pref.setIcon(R.drawable.none_icon);

            pref.setBuiltIn(true);
            pref.setOnPreferenceClickListener(this);
        } else if (TextUtils.equals(extension.mPackageName,
                getString(R.string.extension_media_player_package_name))) {
            pref = new ExtensionPreference(mActivity, extension);
            pref.setTitle(R.string.media_controls_default_player);
            pref.setIcon(R.drawable.media_control_icon);
            pref.setBuiltIn(true);
            pref.setOnPreferenceClickListener(this);
        } else {
            if (isPackageInstalled(extension.mPackageName)) {
                pref = new ExtensionPreference(mActivity, extension);
                pref.setInstalled(true);
                pref.setOnPreferenceClickListener(this);
            }
        }
        return pref;
    }

    /**
     * Mark a new application as selected. This will save the selection and refresh the selected
     * extension. When the app core is in mode 2 the saved mode is sent to the client.
     *
     * @param packageName
     *            the package name for the selected application.
     */
    public void selectApplication(String packageName) {
        // The selection is saved first, so loadSelectedExtension reads the new value.
        Utils.setActiveExtensionPackageName(mActivity, packageName);

        loadSelectedExtension();

        // In mode 2 the saved mode is resent to the client after the selection changes.
        if (mAppCore.getMode() == AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            Intent sendIntent = new Intent("action.send_mode_change");
            sendIntent.putExtra("mode", mAppCore.getSavedMode());
            mThreadManager.sendClientCommand(sendIntent);
        }
    }

    /**
     * Check if we are in night mode or not.
     *
     * @return true if night mode is set.
     */
    private boolean isInNightMode() {
        return mAppCore.getMode() == AHServiceProfile.ACCESSORY_MODE.NIGHT;
    }

    /**
     * Check if a package is installed or not.
     *
     * @param packageName
     *            the package name of the extension to check.
     * @return true if the extension is installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = mActivity.getPackageManager();
        boolean returnValue;
        try {
            // Any package the PackageManager knows counts as installed. A NameNotFoundException
            // means it does not.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            returnValue = true;
        } catch (PackageManager.NameNotFoundException e) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Open the given URL.
     *
     * @param url
     *            The URL to open.
     */
    private void openPlayNowUrl(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            HostAppLog.d("openPlayNowUrl: unable to open url %s", url, e);
        }
    }

    /**
     * Open Google play application for the given packageName.
     *
     * @param packageName
     *            the package name to open.
     */
    private void openOnGooglePlay(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(GOOGLE_PLAY_PACKAGE_DETAILS + packageName));
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            HostAppLog.d("openOnGooglePlay: unable to Google Play with package name %s", packageName, e);
        }
    }

    private class FilterExtensions extends AsyncTask<Void, Void, Void> {

        private ArrayList<ExtensionPreference> mRemoveList = new ArrayList<ExtensionPreference>();

        @Override
        protected Void doInBackground(Void... params) {
            // Recommended entries without a play-now URL are removed, because without Google Play
            // they have no way to be installed. They are removed on the main thread, where the
            // list is bound.
            for (int i = 0; i < mRecommendedCategory.getPreferenceCount(); i++) {
                ExtensionPreference ePref = (ExtensionPreference) mRecommendedCategory.getPreference(i);
                if (TextUtils.isEmpty(ePref.getPlayNowUrl())) {
                    mRemoveList.add(ePref);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mRemoveList.size() > 0) {
                for (ExtensionPreference ePref : mRemoveList) {
                    mRecommendedCategory.removePreference(ePref);
                }
            }

            // Loading runs only after filtering, so filtered entries never return.
            if (isAdded()) {
                new LoadExtensions(mActivity).execute();
            }
        }
    }

    /**
     * AsyncTask for loading the available extensions list.
     */
    private class LoadExtensions extends AsyncTask<Void, Void, List<Extension>> {

        private Context mContext;

        public LoadExtensions(Context context) {
            // The application context is kept, so the task does not hold on to the activity.
            mContext = context.getApplicationContext();
        }

        @Override
        protected List<Extension> doInBackground(Void... params) {
            return EllisExtensionManager.getInstance(mContext).getSupportedExtensions(false);
        }

        @Override
        protected void onPostExecute(List<Extension> result) {
            if (isAdded()) {
                ArrayList<ExtensionPreference> recommendedPreferences =
                        new ArrayList<ExtensionPreference>();

                // Add all the recommended items we currently have.
                for (int i = 0; i < mRecommendedCategory.getPreferenceCount(); i++) {
                    recommendedPreferences.add((ExtensionPreference) mRecommendedCategory
                            .getPreference(i));

                }

                // Add items from Installed to list of recommended items if item is in the list of
                // recommended package names.
                for (int i = 0; i < mMyAppsCategory.getPreferenceCount(); i++) {
                    ExtensionPreference preference =
                            (ExtensionPreference) mMyAppsCategory.getPreference(i);
                    // Recommended entries shown as installed last time are moved back to the
                    // candidate list and reset to uninstalled. If their package is gone, they
                    // return to Recommended.
                    if (preference.isRecommended()) {
                        preference.setIntent(null);
                        preference.setInstalled(false);
                        recommendedPreferences.add(preference);
                    }
                }

                ArrayList<ExtensionPreference> installedPreferences =
                        new ArrayList<ExtensionPreference>();

                // Find all installed items
                for (Extension extension : result) {
                    boolean found = false;

                    // Check if we can find the current extension in the list of recommended items.
                    for (ExtensionPreference pref : recommendedPreferences) {
                        // Each extension is claimed by the first recommended entry that lists its
                        // package. That entry then adopts the actual package name and launch
                        // intent.
                        if (pref.containsPackageName(extension.mPackageName)) {
                            pref.setPackageName(extension.mPackageName);
                            pref.setIntent(Utils.getLaunchIntentForExtension(mContext,
                                    extension.mPackageName, extension.mActivityName));
                            pref.setInstalled(true);
                            installedPreferences.add(pref);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        ExtensionPreference extensionPreference = getExtensionPreference(extension);
                        if (extensionPreference != null) {
                            installedPreferences.add(extensionPreference);
                        }
                    }
                }

                // Remove the installed items from the recommended list.
                recommendedPreferences.removeAll(installedPreferences);

                // This runs before My apps is rebuilt, so the selected category reflects the new
                // install states.
                loadSelectedExtension();

                // Save the My apps.
                getPreferenceScreen().removePreference(mMyAppsCategory);
                // Each category is detached from the screen while it is rebuilt, and is added back
                // only if it is not empty. Empty categories stay hidden.
                mMyAppsCategory.removeAll();
                for (ExtensionPreference appPref : installedPreferences) {
                    appPref.setOnPreferenceClickListener(ExtensionsListFragment.this);
                    mMyAppsCategory.addPreference(appPref);
                }

                if (mMyAppsCategory.getPreferenceCount() > 0) {
                    getPreferenceScreen().addPreference(mMyAppsCategory);
                }

                // Save the Recommended.
                getPreferenceScreen().removePreference(mRecommendedCategory);
                mRecommendedCategory.removeAll();
                for (ExtensionPreference appPref : recommendedPreferences) {
                    appPref.setOnPreferenceClickListener(ExtensionsListFragment.this);
                    mRecommendedCategory.addPreference(appPref);
                }

                if (mRecommendedCategory.getPreferenceCount() > 0) {
                    getPreferenceScreen().addPreference(mRecommendedCategory);
                }
            }
        }
    }
}
