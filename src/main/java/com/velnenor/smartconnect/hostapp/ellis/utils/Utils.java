package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.MediaPlayerSettingsActivity;
import com.velnenor.smartconnect.hostapp.library.config.HostAppConfig;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility functions for the Ellis app
 */
public class Utils {

    // The offsets is used to create a comparable integer from the firmware version
    // Example: 1.2.3 converts to 10203, which can be directly compared to
    // other versions.
    private static final int DEVICE_MAJOR_OFFSET = 10000;
    /**
     * Each component after major must stay below 100 to keep the packed integer ordered; 1.100.0
     * would collide with 2.0.0 (20000).
     */
    private static final int DEVICE_MINOR_OFFSET = 100;

    /**
     * matches() is used with this pattern, so the whole string must be exactly three dot-separated
     * digit runs; "1.2" or "1.2.3-beta" do not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)" // major
            + "\\." // Dot char
            + "([0-9]+)" // minor
            + "\\." // Dot char
            + "([0-9]+)");// revision

    public static final List<String> SP_HARDWARE_REVISIONS = Arrays.asList("SP", "SP1", "SP2");

    /**
     * Show a dialog fragment, hiding the previous one (if any).
     * @param fragmentManager The fragment manager.
     * @param dialog The dialog to show.
     * @param dialogTag The unique tag of the dialog.
     */
    public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment dialog,
            String dialogTag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Removing a dialog with the same tag in the same transaction keeps only one instance
        // showing under that tag.
        Fragment prev = fragmentManager.findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, dialogTag);
    }

    /**
     * Get mac address of device. If not found, the "not available" text
     * or an empty string will be returned.
     *
     * @return Mac address of device.
     */
    public static String getDeviceMacAddress(Context context, boolean showNotApplicableResource) {
        // The fallback is only used when no value is stored; a stored empty string is returned as
        // is.
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString(
                        "preference_device_mac_address", showNotApplicableResource ?
                                context.getString(R.string.about_not_available) : "");
    }

    public static String getDeviceMacAddress(Context context) {
        return getDeviceMacAddress(context, false);
    }

    /**
     * Get firmware version of device. If not found, the "not available" text
     * will be returned.
     *
     * @return firmware version of device.
     */
    public static String getDeviceFirmwareVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                              .getString(
                                      "preference_device_firmware_version",
                                      context.getString(R.string.about_not_available));
    }

    /**
     * Get an integer representation of the device fw.
     * @param context
     * @return the comparable version, or 0 if it is missing or invalid
     */
    public static int getDeviceFirmwareVersionInt(Context context) {
        int version = 0;
        String stringVersion = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                                              .getString("preference_device_firmware_version", null);
        // An absent preference yields null here, which reaches the "missing" branch instead of
        // matching the "not available" text.
        if (TextUtils.isEmpty(stringVersion)) {
            HostAppLog.d("No device version available");
            return version;
        }

        Matcher stringVersionMatcher = VERSION_PATTERN.matcher(stringVersion);

        // A non-matching string, such as a localized placeholder, yields 0, which compares lower
        // than any real version.
        if (!stringVersionMatcher.matches()) {
            HostAppLog.d("Unknown device fw version format");
            return version;
        }

        // Digit runs too long for an int throw here and also leave the result at 0.
        try {
            int major = Integer.parseInt(stringVersionMatcher.group(1));
            int minor = Integer.parseInt(stringVersionMatcher.group(2));
            int revision = Integer.parseInt(stringVersionMatcher.group(3));
            // For example 2.15.7 gives 2*10000 + 15*100 + 7 = 20157.
            version = major * DEVICE_MAJOR_OFFSET + minor * DEVICE_MINOR_OFFSET + revision;
        } catch (NumberFormatException e){
            //Swallow that exception, fw version string contained invalid chars
            //Will return version 0 (Invalid)
        }
        return version;
    }

    /**
     * Get name of device. If not found, the "not available" text
     * will be returned.
     *
     * @return Name of device.
     */
    public static String getDeviceName(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString("preference_device_name",
                        context.getString(R.string.about_not_available));
    }

    /**
     * Get softDevice version of device. If not found, the "not available" text
     * will be returned.
     *
     * @return softDevice version of device.
     */
    public static String getDeviceSoftDeviceVersion(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString("preference_device_soft_device_version",
                        context.getString(R.string.about_not_available));
    }

    /**
     * Get the type of hardware (reference/final) SSB is connected to
     * @param context
     * @return
     */
    public static String getDeviceHardwareType(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                                            .getString("preference_device_hardware_version",
                                                     context.getString(R.string.about_not_available));
    }

    public static String getHostAppVersion(Context context) {
        EllisAppCore applicationContext = (EllisAppCore)context.getApplicationContext();
        HostAppConfig hostAppConfig = applicationContext.getHostAppConfig();
        return hostAppConfig.getHostAppVersion(context.getApplicationContext());
    }

    public static int getHostAppVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            HostAppLog.d("Version code not found");
        }
        return versionCode;
    }

    public static String getActiveExtensionPackageName(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString("preference_active_extension",
                        context.getString(R.string.extension_media_player_package_name));
    }

    public static void setActiveExtensionPackageName(Context context, String packageName) {
        PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putString("preference_active_extension",
                        packageName)
                .apply();
    }

    public static boolean isHostAppFirmwareNewer(Context context) {
        // The bundled version string is parsed by the same pattern and must use the same
        // three-part form.
        String appVersion = context.getString(R.string.fw_version);
        String fwVersion = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString("preference_device_firmware_version", null);
        // With no stored device version the answer is false, so no update is suggested.
        if (TextUtils.isEmpty(fwVersion)) {
            HostAppLog.d("No device version available");
            return false;
        }

        Matcher appVersionMatcher = VERSION_PATTERN.matcher(appVersion);
        Matcher fwVersionMatcher = VERSION_PATTERN.matcher(fwVersion);

        if (!fwVersionMatcher.matches()) {
            HostAppLog.d("Unknown device fw version format");
            return false;
        } else if (!appVersionMatcher.matches()) {
            HostAppLog.d("Unknown host fw version format");
            return false;
        }

        // Unlike getDeviceFirmwareVersionInt, an oversized number here throws
        // NumberFormatException to the caller.
        int appMajor = Integer.parseInt(appVersionMatcher.group(1));
        int appMinor = Integer.parseInt(appVersionMatcher.group(2));
        int appRevision = Integer.parseInt(appVersionMatcher.group(3));
        HostAppLog.d("Host major: "+appMajor+" minor: "+appMinor+" revision: "+appRevision);

        int fwMajor = Integer.parseInt(fwVersionMatcher.group(1));
        int fwMinor = Integer.parseInt(fwVersionMatcher.group(2));
        int fwRevision = Integer.parseInt(fwVersionMatcher.group(3));
        HostAppLog.d("Device major: "+fwMajor+" minor: "+fwMinor+" revision: "+fwRevision);

        // Components are compared one by one rather than packed, so values of 100 or more still
        // order correctly; equal versions give false.
        return (appMajor > fwMajor)
                || (appMajor == fwMajor && appMinor > fwMinor)
                || (appMajor == fwMajor && appMinor == fwMinor && appRevision > fwRevision);
    }

    public static Intent getLaunchIntentForExtension(Context context, String extensionPackageName, String extensionActivityName) {
        Intent intent = null;
        // The built-in media player opens its own settings screen and ignores
        // extensionActivityName.
        if (TextUtils.equals(extensionPackageName, context.getString(R.string.extension_media_player_package_name))) {
            intent = new Intent(context, MediaPlayerSettingsActivity.class);
        } else if(extensionPackageName != null && extensionActivityName != null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.putExtra("supports_history", false);
            intent.putExtra("supports_actions", false);
            intent.putExtra("aha_package_name", context.getPackageName());
            intent.setComponent(new ComponentName(extensionPackageName, extensionActivityName));
            // NEW_TASK lets the intent be started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPhoneRinging(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    public static void silenceRinger(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        HostAppLog.d("Current ringerMode=%d", ringerMode);
        // Saving only when not already silent keeps an earlier saved mode from being overwritten
        // by the silent one.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // commit() writes synchronously so the saved mode exists before the ringer is changed.
            preferences.edit()
                    .putInt("preference_ringer_mode", audioManager.getRingerMode())
                    .commit();
            audioManager.setRingerMode(getSilentRingerMode());
            HostAppLog.d("Ringer mode set to %d", AudioManager.RINGER_MODE_VIBRATE);
            HostAppLog.d("New current ringer mode is %d", audioManager.getRingerMode());
        }
    }

    /**
     * Returns the AudioManager flag for setting the ringer mode to silent.
     * AudioManager.RINGER_MODE_SILENT is 0. For Lollipop this is not ok anymore.
     */
    private static int getSilentRingerMode() {
        // On Lollipop and later the value 1 is used instead of RINGER_MODE_SILENT; restoreRinger
        // compares against the same value, so both must stay in step.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AudioManager.RINGER_MODE_SILENT : 1;
    }

    public static void restoreRinger(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        //Only set ringer mode if the ringer is set to silent (set by this app.)
        //If the user changes the ringer mode during the phone call the new value has precedence
        //and the ringer is no longer silenced even if ending the ongoing call
        if (audioManager.getRingerMode() == Utils.getSilentRingerMode()){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Without a saved mode there is nothing to restore, so the ringer stays as it is.
            if(preferences.contains("preference_ringer_mode")){
                int prevRingerMode = preferences.getInt("preference_ringer_mode",
                        audioManager.getRingerMode());
                audioManager.setRingerMode(prevRingerMode);
                //Once we have restored the ringer, remove the saved preference for ringer_mode
                preferences.edit().remove("preference_ringer_mode").apply();
            }
        }
    }

    public static boolean isHardwareOld(Context context) {
        String hardwareRevision = Utils.getDeviceHardwareType(context);
        // Exact, case-sensitive match against the SP revisions; the "not available" fallback is
        // never old.
        return Utils.SP_HARDWARE_REVISIONS.contains(hardwareRevision);
    }

    /**
     * Get the Intent that should be used when user clicks on
     * a notification managed by this app.
     * If app has received a connectionId goes to device page,
     * otherwise goes to the MainPreferences page.
     * @param context
     * @return a pending intent resolving to the MainPreferences page or the Activity page of the device
     */
    public static PendingIntent getNotificationIntent(Context context) {
        EllisAppCore ellisAppCore = (EllisAppCore) context.getApplicationContext();
        Intent intent;
        // -1 marks that no device id is known yet, so the main settings screen is opened instead.
        if (ellisAppCore.getSmartConnectDeviceId() == -1) {
            intent = new Intent(ellisAppCore, MainPreferences.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = SmartConnectUtils.createDevicePageIntent(ellisAppCore.getSmartConnectDeviceId());
        }
        // Request code 0 and FLAG_UPDATE_CURRENT mean every call shares one PendingIntent whose
        // extras are replaced by the latest intent.
        return PendingIntent.getActivity(ellisAppCore,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void logServices(List<BluetoothGattService> services){
    }

    /**
     * Return true if the device is manufactured by Sony.
     * Meaning we should use the existing theme of the device.
     * @return
     */
    public static boolean isSonyDevice(){
        // Case-sensitive prefix check on the manufacturer string.
        return android.os.Build.MANUFACTURER.startsWith("Sony");
    }

    /**
     * Check if an app theme switch is needed
     * This is needed when the device manufacturer is not Sony
     * and the device Android OS does not contain Material Theme
     * @return
     */
    public static boolean isThemeSwitchNeeded(){
        // API 21 is Lollipop, the first level with the Material theme.
        return !isSonyDevice() && Build.VERSION.SDK_INT < 21;
    }
}
