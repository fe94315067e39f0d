/*
 * Keeps notification settings in the default shared preferences: whether the app holds system
 * notification-listener access, an on/off flag, and the set of packages whose notifications are
 * selected. getSelectedPackageList starts from the saved selection, or from an empty list on first
 * execution. When the host app's version code is higher than the one recorded at the last merge,
 * it adds resource-listed prioritized packages that were not in the previously stored prioritized
 * set, then persists the merge through updateSavedPackageLists. Forbidden packages are removed
 * both from the returned list and from what is saved.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationsUtils {

    private static final String NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public static boolean hasNotificationAccess(Context ctx) {
        String notifListeners =
                Settings.Secure.getString(ctx.getContentResolver(), NOTIFICATION_LISTENERS);
        // A null setting yields false; otherwise access counts as granted when the package name
        // appears anywhere in the listener string.
        return (notifListeners != null) && notifListeners.contains(ctx.getPackageName());
    }

    public static void enableNotification(boolean enable, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("preference_notifications", enable).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_notifications", false);
    }

    public static boolean hasNewPrioPackageList(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        int appVersionCode = Utils.getHostAppVersionCode(context);
        int oldPrioListVersion = sharedPreferences.getInt(
                "preference_notifications_last_update", 0);

        // The stored version defaults to 0, so on first run any positive version code reports a
        // new list, for example code 12 against nothing stored. Only updateSavedPackageLists
        // writes this key.
        return appVersionCode > oldPrioListVersion;
    }

    /**
     * Returns the resource packages that are missing from the stored prioritized set, in resource
     * order. For example, resources a, b, c against stored a gives b, c. On first run the stored
     * set is empty, so every resource package is returned.
     */
    public static List<String> getDiffPrioPackageList(Context context) {
        List<String> newPrioPkgList = Arrays
                .asList(context.getResources().getStringArray(R.array.prioritized_packages));
        Set<String> oldPrioPkgList =
                getStringSetCopy(context, "preference_notifications_prioritized_pkgs");
        ArrayList<String> diffPrioPkgList = new ArrayList<String>();

        for (String pkgName : newPrioPkgList) {
            if (!oldPrioPkgList.contains(pkgName)) {
                diffPrioPkgList.add(pkgName);
            }
        }
        return diffPrioPkgList;
    }

    public static List<String> getSelectedPackageList(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> selectedPkgList = new ArrayList<String>();

        // On first execution the saved selection is ignored, so that run yields just the new
        // prioritized packages minus forbidden ones.
        if (!sharedPreferences.getBoolean("preference_notifications_first_execution", true)) {
            selectedPkgList = new ArrayList<>(
                    getStringSetCopy(context, "preference_notifications_selected_pkgs"));
        }

        // The diff must be added before updateSavedPackageLists runs, because that call overwrites
        // the stored prioritized set and version, after which the diff would be empty.
        if (hasNewPrioPackageList(context)) {
            selectedPkgList.addAll(getDiffPrioPackageList(context));
            updateSavedPackageLists(context);
        }

        List<String> forbiddenPkgList =
                Arrays.asList(context.getResources().getStringArray(R.array.forbidden_packages));
        selectedPkgList.removeAll(forbiddenPkgList);

        return selectedPkgList;
    }

    public static void saveSelectedPackageList(Context context, Set<String> selectedPkgSet) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putStringSet("preference_notifications_selected_pkgs",
                new HashSet<String>(selectedPkgSet));
        editor.apply();
    }

    /**
     * Copies the set, because the set returned by getStringSet must not be modified. A missing key
     * gives an empty set.
     */
    public static HashSet<String> getStringSetCopy(Context context, String prefKey) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return new HashSet<>(sharedPreferences.getStringSet(prefKey, new HashSet<String>()));
    }

    private static void updateSavedPackageLists(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        HashSet<String> selectedPkgSet = new HashSet<String>();
        selectedPkgSet.addAll(
                getStringSetCopy(context, "preference_notifications_selected_pkgs"));
        // The diff is read here, before the prioritized key below is overwritten. Unlike
        // getSelectedPackageList, the stored selection is merged even on first execution.
        selectedPkgSet.addAll(getDiffPrioPackageList(context));
        List<String> forbiddenPkgList =
                Arrays.asList(context.getResources().getStringArray(R.array.forbidden_packages));
        selectedPkgSet.removeAll(forbiddenPkgList);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The selection is committed through its own editor. The editor created above separately
        // records the prioritized set, the version and the first-execution flag.
        saveSelectedPackageList(context, selectedPkgSet);
        editor.putStringSet("preference_notifications_prioritized_pkgs", new HashSet<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.prioritized_packages)))
        );
        editor.putInt("preference_notifications_last_update", Utils.getHostAppVersionCode(context));
        editor.putBoolean("preference_notifications_first_execution", false);
        editor.apply();
    }
}
