package com.velnenor.smartconnect.hostapp.ellis.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.notification.NotificationsUtils;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartconnect.hostapp.ellis.receivers.AnalyticsReceiver;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Manager class for the Google tag container manager
 */
public final class GoogleAnalyticsManager {

    //<editor-fold desc="Constants">

    private static final String GTM_KEY_GA_SYNC_HOUR = "gagtm-syncHour";
    private static final String GTM_KEY_GA_SYNC_DAYS = "gagtm-syncDays";
    private static final String GTM_DIM_TIME_INSTALLED = "gagtm-dimTimeInstalled";
    private static final int GA_DEFAULT_SYNC_HOUR = 12;
    private static final int GA_DEFAULT_SYNC_MINUTE = 0;

    private static final String GA_CATEGORY_PREFERENCE = "Preference";
    private static final String GA_CATEGORY_SMART_WAKE_UP = "Smart Wake Up";
    private static final String GA_CATEGORY_LIFELOG = "Lifelog";
    private static final String GA_CATEGORY_EXTENSION = "Extension";
    private static final String GA_CATEGORY_NOTIFICATIONS = "Notifications";
    private static final String GA_CATEGORY_ELLIS = "Ellis";

    private static final String GA_ACTION_AUTO_NIGHT_MODE = "Auto Night Mode";
    private static final String GA_ACTION_NOTIFICATIONS = "Notifications";
    private static final String GA_ACTION_SMART_WAKE_UP = "Smart Wake Up";
    private static final String GA_ACTION_SONY_ALARM = "Sony Alarm";
    private static final String GA_ACTION_OUT_OF_RANGE = "Out of range";
    private static final String GA_ACTION_INCOMING_CALL = "Incoming Call";
    private static final String GA_ACTION_LIFE_BOOKMARK = "Life Bookmark";
    private static final String GA_ACTION_EXTENSION_ACTIVATED = "Extension Activated";
    private static final String GA_ACTION_EXTENSION_SELECTED = "Extension Selected";
    private static final String GA_ACTION_SMART_WAKE_UP_INTERVAL = "Smart Wake Up Interval";
    private static final String GA_ACTION_SEARCH_FOR_EXTENSIONS = "Search for extensions";
    private static final String GA_ACTION_SELECT_APP = "Select app";
    private static final String GA_ACTION_DESELECT_PRE_SELECTED_APP = "Deselect pre selected app";
    private static final String GA_ACTION_MODE_CHANGED = "Mode changed";

    private static final String GA_LABEL_PREFERENCE_ENABLED = "Enabled";
    private static final String GA_LABEL_PREFERENCE_DISABLED = "Disabled";
    private static final String GA_LABEL_LIFE_BOOKMARK_ONLINE = "Online";
    private static final String GA_LABEL_LIFE_BOOKMARK_OFFLINE = "Offline";
    private static final String GA_LABEL_SMART_WAKE_UP_INTERVAL_MINUTES_FORMAT = "%d minutes";
    private static final String GA_LABEL_DAY_MODE = "Day";
    private static final String GA_LABEL_NIGHT_MODE = "Night";
    private static final String GA_LABEL_AUTO_NIGHT_MODE = "Auto Night";
    private static final String GA_LABEL_APP_MODE = "Application";

    public static final String GA_SCREEN_NAME_USAGE_TIPS_BUTTON = "Usage Tips: Button Interaction";
    public static final String GA_SCREEN_NAME_USAGE_TIPS_DAY = "Usage Tips: Day Mode";
    public static final String GA_SCREEN_NAME_USAGE_TIPS_MEDIA_PLAYER = "Usage Tips: Media Player";
    public static final String GA_SCREEN_NAME_USAGE_TIPS_LIFE_BOOKMARK = "Usage Tips: Life Bookmark";
    public static final String GA_SCREEN_NAME_USAGE_TIPS_NIGHT = "Usage Tips: Night Mode";


    /*
     * Google tag container id.
     */
    private static final String TAG_CONTAINER_ID = "GTM-XXXXXX";

    /*
     * Google tag manager request timeout.
     */
    private static final int REQUEST_TIMEOUT = 2;
    //</editor-fold>

    //<editor-fold desc="Member Variables">
    private static GoogleAnalyticsManager sInstance;

    private final Context mContext;
    private final boolean mDebugging;
    private final SharedPreferences mSharedPreferences;
    private final AutoNightModeHelper mAutoNightModeHelper;
    private final SmartWakeUpHelper mSmartWakeUpHelper;
    private final AlarmManager mAlarmManager;

    private GaGtmUtils mGaGtmUtils;
    private int mGaSyncHour = GA_DEFAULT_SYNC_HOUR;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    private GoogleAnalyticsManager(Context context) {
        // The application context is kept because this singleton outlives any activity or service
        // passed in.
        mContext = context.getApplicationContext();
        mDebugging = mContext.getResources().getBoolean(R.bool.enable_debug_logging);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAutoNightModeHelper = new AutoNightModeHelper(mContext);
        mSmartWakeUpHelper = new SmartWakeUpHelper(mContext);

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">

    /**
     * GoogleAnalyticsManager instance access method
     *
     * @param context a context from which the application context is taken
     * @return a GoogleAnalyticsManager instance
     */
    public static synchronized GoogleAnalyticsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsManager(context);
        }
        return sInstance;
    }

    /**
     *  Initiates Google Tag Manager and Google Analytics
     */
    public void initGoogleAnalytics() {
        GaGtmLog.enable(mDebugging);

        TagManager tagManager = TagManager.getInstance(mContext);
        tagManager.setVerboseLoggingEnabled(mDebugging);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
        googleAnalytics.setAppOptOut(false); // always off, but make sure

        // With dry run on, hits are built but never sent. The activate_google_analytics resource
        // controls this.
        boolean dryRun = !mContext.getResources().getBoolean(R.bool.activate_google_analytics);
        HostAppLog.d("GoogleAnalyticsManager > initGoogleAnalytics: dry running=%s", dryRun);
        googleAnalytics.setDryRun(dryRun);

        GaGtmExceptionParser.enableExceptionParsing(mContext);

        GaGtmUtils.init(TAG_CONTAINER_ID, R.raw.gtm_pcc2gw_v1, REQUEST_TIMEOUT, new GaGtmUtils.onContainerLoadedListener() {
            @Override
            public void onContainerLoaded(boolean success) {
                HostAppLog.d("GaGtmUtils > onContainerLoaded: %s", success);
                if (success) {
                    // This callback reads mGaGtmUtils, which is assigned from
                    // GaGtmUtils.getInstance right after init returns. The sync setup below runs
                    // only after a successful container load, because the sync day and hour come
                    // from the container.
                    mGaGtmUtils.getContainerHolder().setContainerAvailableListener(mContainerAvailableListener);
                    updateGADaysInstalled();
                    // The sync hour must be read before isGASyncSetup and setupGASync, since both
                    // use mGaSyncHour.
                    mGaSyncHour = getSyncHour();
                    HostAppLog.d("initGoogleAnalytics: Sync hour %d", mGaSyncHour);
                    // An alarm that is already pending is not rescheduled, so repeated
                    // initialisation does not move the next sync.
                    if (!isGASyncSetup()) {
                        HostAppLog.d("initGoogleAnalytics: Setting up sync");
                        setupGASync();
                    } else {
                        HostAppLog.d("initGoogleAnalytics: Sync already setup");
                    }
                }
            }
        });
        mGaGtmUtils = GaGtmUtils.getInstance(mContext);
    }

    /**
     * Intent matching ignores extras, so any pending sync broadcast with this action counts as set
     * up, whatever day it carries. FLAG_NO_CREATE returns null instead of creating one.
     */
    private boolean isGASyncSetup() {
        boolean setup = false;
        int day = getNextSyncDay();
        // Without a container or without configured sync days there is no day, so this reports
        // that no sync is set up.
        if (day != -1) {
            Intent intent = new Intent(mContext, AnalyticsReceiver.class);
            intent.setAction("action_ga_periodic_sync");
            intent.putExtra("extra_sync_day", day);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                setup = true;
            }
        }
        return setup;
    }

    /**
     * Sets up the next Google Tag Container sync.
     * Syncs on same day if sync day is today and sync hour is later than the current time
     * Syncs on the first sync day which occurs  the next week if sync day has already passed for this week
     * Syncs on the next upcoming sync day otherwise
     */
    public void setupGASync() {
        // The pending intent for the next sync is always rebuilt from the current container
        // values, so a changed sync day or hour takes effect on the next call.
        int nextSyncDay = getNextSyncDay();

        if (nextSyncDay != -1) {

            Calendar gaCalendar = Calendar.getInstance();
            int currentDay = gaCalendar.get(Calendar.DAY_OF_WEEK);

            // Worked example: today Monday (2), sync day Thursday (5), so the alarm moves 3 days
            // ahead.
            if (currentDay < nextSyncDay) {
                HostAppLog.d("setupGASync: Sync day has already passed. Setting calendar to sync next week");
                gaCalendar.add(Calendar.DAY_OF_YEAR, nextSyncDay - currentDay);
            } else if (currentDay > nextSyncDay) {
                HostAppLog.d("setupGASync: Sync day is later this week");
                gaCalendar.add(Calendar.DAY_OF_YEAR, 7 - (currentDay - nextSyncDay));
            } else if (currentDay == nextSyncDay){
                // On the sync day itself, once the sync hour has been reached, the alarm goes to
                // the same weekday a week later rather than firing at once.
                if (gaCalendar.get(Calendar.HOUR_OF_DAY) >= mGaSyncHour) {
                    HostAppLog.d("setupGASync: Same sync day, but the sync hour has passed. Setting calendar to sync same day next week");
                    gaCalendar.add(Calendar.DAY_OF_YEAR, 7);
                }
            }
            // Only the hour and minute are overwritten; the date stays as adjusted above.
            gaCalendar.set(Calendar.HOUR_OF_DAY, mGaSyncHour);
            gaCalendar.set(Calendar.MINUTE, GA_DEFAULT_SYNC_MINUTE);

            Intent intent = new Intent(mContext, AnalyticsReceiver.class);
            intent.setAction("action_ga_periodic_sync");
            intent.putExtra("extra_sync_day", nextSyncDay);
            // The request code, target class and action match isGASyncSetup. FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent, so at most one sync alarm is pending.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm fires once, so the
            // receiver has to call setupGASync again to keep the weekly cycle going.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, gaCalendar.getTimeInMillis(), pendingIntent);

        }
    }

    private int getSyncHour() {
        if (mGaGtmUtils.getContainerHolder() == null) {
            return GA_DEFAULT_SYNC_HOUR;
        }
        // The stored long is cast to int, and it is compared against HOUR_OF_DAY values from 0 to
        // 23.
        return (int) mGaGtmUtils.getContainerHolder().getContainer().getLong(GTM_KEY_GA_SYNC_HOUR);
    }

    /**
     * gets the next sync day
     *
     * Creates a integer array of the sync days fetched from the Google tag container, sorts it and finds the first
     * sync day after the current date and returns it.
     *
     * @return day of week, one of {@link Calendar#SUNDAY}, {@link Calendar#MONDAY},
     * {@link Calendar#TUESDAY}, {@link Calendar#WEDNESDAY}, {@link Calendar#THURSDAY},
     * {@link Calendar#FRIDAY}, and {@link Calendar#SATURDAY}, or -1 if there is no sync day.
     */
    private int getNextSyncDay() {
        if (mGaGtmUtils.getContainerHolder() == null) {
            return -1;
        }
        String syncDaysNamesCSV = mGaGtmUtils.getContainerHolder().getContainer().getString(GTM_KEY_GA_SYNC_DAYS);
        int[] syncDaysInts = new int[] {};
        if (!TextUtils.isEmpty(syncDaysNamesCSV)) {
            // Spaces are removed before splitting, so "2, 5" and "2,5" both give the days 2 and 5.
            String[] daySplit = syncDaysNamesCSV.replace(" ", "").trim().split(",");
            if (daySplit.length > 0) {
                syncDaysInts = new int[daySplit.length];
                for (int i = 0; i < daySplit.length; i++) {
                    // Each entry must be an integer day-of-week value; Integer.parseInt throws on
                    // anything else, including an empty entry such as in "2,,5".
                    syncDaysInts[i] = Integer.parseInt(daySplit[i]);
                }
            }
        }

        Calendar gaCalendar = Calendar.getInstance();
        int currentDayOfWeek = gaCalendar.get(Calendar.DAY_OF_WEEK);

        int nextSyncDay = -1;


        if (syncDaysInts.length > 0) {
            Arrays.sort(syncDaysInts);
            // Starts at 7 (SATURDAY), one more than any real distance to a different weekday, so
            // any such day replaces it. The value 7 also marks "nothing found yet" for the
            // same-day case below.
            int nearestDayDiff = Calendar.SATURDAY;
            for (int syncDay : syncDaysInts) {
                if (syncDay > currentDayOfWeek) {
                    // Worked example: today Wednesday (4), days "2,6". Day 6 gives a distance of
                    // 2, while day 2 gives 7 - (4 - 2) = 5, so 6 is kept.
                    if (nearestDayDiff > syncDay - currentDayOfWeek) {
                        nextSyncDay = syncDay;
                        nearestDayDiff = syncDay - currentDayOfWeek;
                    }
                } else if (syncDay < currentDayOfWeek) {
                    if (nearestDayDiff > Calendar.SATURDAY - (currentDayOfWeek - syncDay)) {
                        nextSyncDay = syncDay;
                        nearestDayDiff = Calendar.SATURDAY - (currentDayOfWeek - syncDay);
                    }
                } else if (syncDay == currentDayOfWeek) {
                    // Today counts as a sync day only while the sync hour is still ahead. A
                    // distance of 0 cannot be beaten by a later entry.
                    if (gaCalendar.get(Calendar.HOUR_OF_DAY) < mGaSyncHour) {
                        // Sync hour has not passed yet, set sync for today
                        nextSyncDay = currentDayOfWeek;
                        nearestDayDiff = 0;
                    } else {
                        // Sync hour has passed this week and no other sync day has been set
                        if (nearestDayDiff == Calendar.SATURDAY) {
                            nextSyncDay = currentDayOfWeek;
                            nearestDayDiff = Calendar.SATURDAY;
                        }
                    }
                }
            }
        }

        HostAppLog.d("getNextSyncDay: next sync day %d", nextSyncDay);
        return nextSyncDay;
    }

    /**
     * Container listener. Applies the container defaults when a new container is available
     */
    private final ContainerHolder.ContainerAvailableListener mContainerAvailableListener =
            new ContainerHolder.ContainerAvailableListener() {
                /**
                 * Called when a new container is available to the container manager.
                 *
                 * @param containerHolder the holder of the available container
                 * @param containerId the available container version
                 */
                @Override
                public void onContainerAvailable(ContainerHolder containerHolder, String containerId) {
                    HostAppLog.d("Update Google tag container available. Updating configuration.");
                    // Each newly available container reapplies the container defaults through
                    // GaGtmUtils.
                    mGaGtmUtils.setContainerDefaults();
                }
            };

    /**
     * Logs an event with no value
     */
    private void pushEvent(String category, String action, String label) {
        // Events without a value are sent with value 0.
        pushEvent(category, action, label, 0);
    }

    /**
     * Logs an event with value
     */
    private void pushEvent(String category, String action, String label, long value) {
        // The days-installed dimension is refreshed before every event, so each hit carries the
        // current install bucket.
        updateGADaysInstalled();
        mGaGtmUtils.pushEvent(category, action, label, value);
    }

    /**
     * Pushes a life bookmark action to Google analytics
     *
     * @param onlineMode true if the smart connect is connected when a life bookmark is pushed
     */
    public void pushLifeBookmarkEvent(boolean onlineMode) {
        pushEvent(GA_CATEGORY_LIFELOG,
                GA_ACTION_LIFE_BOOKMARK,
                onlineMode ? GA_LABEL_LIFE_BOOKMARK_ONLINE : GA_LABEL_LIFE_BOOKMARK_OFFLINE);
    }

    /**
     * Pushes an extension activation event to Google analytics
     *
     * @param hostAppPackageName package name of the activated extensions host application
     */
    public void pushExtensionActivatedEvent(String hostAppPackageName) {
        pushEvent(GA_CATEGORY_EXTENSION, GA_ACTION_EXTENSION_ACTIVATED, hostAppPackageName);
    }

    /**
     * Pushes an extension selected in the carousel event to Google analytics
     *
     * @param hostAppPackageName package name of the selected extensions host application
     */
    public void pushExtensionSelectedEvent(String hostAppPackageName) {
        pushEvent(GA_CATEGORY_EXTENSION, GA_ACTION_EXTENSION_SELECTED, hostAppPackageName);
    }

    public void pushUsageTipsScreen(String screenName) {
        updateGADaysInstalled();
        mGaGtmUtils.pushAppView(screenName);
    }

    /**
     * Pushes the interval set for the smart wake up
     */
    public void pushSmartWakeUpIntervalEvent(SmartWakeUpAlarm smartWakeUpAlarm) {
        pushEvent(GA_CATEGORY_SMART_WAKE_UP,
                GA_ACTION_SMART_WAKE_UP_INTERVAL,
                String.format(Locale.UK, GA_LABEL_SMART_WAKE_UP_INTERVAL_MINUTES_FORMAT, smartWakeUpAlarm.getSmartIntervalTime()));
    }

    /**
     * Pushes the event that the user has clicked on the search for extensions button
     */
    public void pushSearchForExtensionsPressEvent() {
        pushEvent(GA_CATEGORY_EXTENSION, GA_ACTION_SEARCH_FOR_EXTENSIONS, "");
    }

    /**
     * Pushes an event indicating that the user has changed the selected state of a particular notification application
     *
     * @param hostAppPackageName the package name of the app whose handling of notifications the user has changed
     * @param listState true if the app is now selected
     */
    public void pushNotificationListChangeEvent(String hostAppPackageName, boolean listState) {
        // Only departures from the prioritized defaults are logged. Deselecting a prioritized app
        // and selecting a non-prioritized one send events; the other two cases send nothing.
        List<String> prioritizedPackages = Arrays.asList(mContext.getResources().getStringArray(R.array.prioritized_packages));
        boolean isPrioritized = prioritizedPackages.contains(hostAppPackageName);

        if (isPrioritized && !listState) {
            pushEvent(GA_CATEGORY_NOTIFICATIONS, GA_ACTION_DESELECT_PRE_SELECTED_APP, hostAppPackageName);
        } else if (!isPrioritized && listState) {
            pushEvent(GA_CATEGORY_NOTIFICATIONS, GA_ACTION_SELECT_APP, hostAppPackageName);
        }
    }

    /**
     * Pushes an event indicating that the user has changed the active mode in Ellis
     *
     * @param ellisMode the mode that has been changed to: 0 for day, 1 for night or 2 for application mode
     */
    public void pushModeChangeEvent(int ellisMode) {
        String modeStr = null;
        // Values other than 0, 1 and 2 leave modeStr null. They are logged, not pushed.
        switch (ellisMode) {
            case 0:
                modeStr = GA_LABEL_DAY_MODE;
                break;
            case 1:
                // Night mode is reported as Auto Night when the current time falls inside the auto
                // night window.
                if (isAutoNightNow()) {
                    modeStr = GA_LABEL_AUTO_NIGHT_MODE;
                } else {
                    modeStr = GA_LABEL_NIGHT_MODE;
                }
                break;
            case 2:
                modeStr = GA_LABEL_APP_MODE;
                break;
        }
        if (TextUtils.isEmpty(modeStr)) {
            HostAppLog.d("GoogleAnalyticsManager > pushModeChangeEvent: Unknown mode");
        } else {
            pushEvent(GA_CATEGORY_ELLIS, GA_ACTION_MODE_CHANGED, modeStr);
        }
    }

    /**
     * Method checking if auto night mode would be turned on if time and day is taken into consideration
     *
     * @return true if auto night mode would be turned on if time and day is taken into consideration
     */
    private boolean isAutoNightNow() {
        if (mAutoNightModeHelper.isAutoNightEnabled()) {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int min = now.get(Calendar.MINUTE);
            // Times are encoded as hour * 100 + minute, for example 22:05 becomes 2205, so a plain
            // integer comparison orders them within one day.
            int nowHourMin = hour * 100 + min;
            AutoNightModeHelper.Time startTime = mAutoNightModeHelper.getStartTime();
            AutoNightModeHelper.Time stopTime = mAutoNightModeHelper.getStopTime();

            int startTimeHourMin = startTime.getHour() * 100 + startTime.getMinute();
            int stopTimeHourMin = stopTime.getHour() * 100 + stopTime.getMinute();
                // The start time is inclusive and the stop time is exclusive. A window that runs
                // across midnight holds the times from its start on and those before its stop.
                if (startTimeHourMin > stopTimeHourMin) {
                    return (startTimeHourMin <= nowHourMin || nowHourMin < stopTimeHourMin);
                }
                return (startTimeHourMin <= nowHourMin && nowHourMin < stopTimeHourMin);
            }
        return false;
    }

    /**
     * Returns -1 when the package info cannot be read. Otherwise it returns whole days since first
     * install, for example 36 hours gives 1.
     */
    private long getDaysInstalled() {
        long installed = -1;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            long daysInstalledMillis = System.currentTimeMillis() - packageInfo.firstInstallTime;
            // toDays truncates toward zero, so anything under 24 hours counts as 0 days.
            installed = TimeUnit.MILLISECONDS.toDays(daysInstalledMillis);
        } catch (PackageManager.NameNotFoundException e) {
            HostAppLog.d("getDaysInstalled: Unable to get package info about the host application", e);
        }
        return installed;
    }

    /**
     * Update Google tag container with number of days this application has been installed on the device
     */
    private void updateGADaysInstalled() {
        // The method returns quietly until a container is loaded, so events sent earlier carry no
        // install dimension from here.
        if (mGaGtmUtils.getContainerHolder() == null) {
            HostAppLog.d("GoogleAnalyticsManager > updateGADaysInstalled: Google tag container holder is null. Unable to update days since installed");
            return;
        }
        if (mGaGtmUtils.getContainerHolder().getContainer() == null) {
            HostAppLog.d("GoogleAnalyticsManager > updateGADaysInstalled: Google tag container is null. Unable to update days since installed");
            return;
        }

        long daysInstalled = getDaysInstalled();
        String lastCachedInstalledTime = mGaGtmUtils.getContainerHolder().getContainer().getString(GTM_DIM_TIME_INSTALLED);

        if (daysInstalled == -1) {
            HostAppLog.d("updateGADaysInstalled: Unable to update Google Tag Container with days installed");
        } else {
            String installLabel = dayInstalledToLabel(daysInstalled);
            // The value is pushed to the data layer only when the bucket differs from the
            // container value. This avoids a push on every event.
            if (!TextUtils.equals(installLabel, lastCachedInstalledTime)) {
                HostAppLog.d("updateGADaysInstalled: old %s | new %s", lastCachedInstalledTime, installLabel);
                HostAppLog.d("updateGADaysInstalled: Pushing new days installed value %s", installLabel);
                mGaGtmUtils.pushToDataLayer(DataLayer.mapOf(GTM_DIM_TIME_INSTALLED, installLabel));
            } else {
                HostAppLog.d("updateGADaysInstalled: Days installed is already up to date");
            }
        }
    }

    private String dayInstalledToLabel(long dayInstalled) {
        // Buckets are 0, 1 to 6, 7 to 29, 30 to 179, 180 to 364 and 365 days or more. The labels
        // come from resources.
        if (dayInstalled < 1) {
            return mContext.getString(R.string.installed_less_than_one_day);
        } else if (dayInstalled < 7) {
            return mContext.getString(R.string.installed_less_than_one_week);
        } else if (dayInstalled < 30) {
            return mContext.getString(R.string.installed_less_than_one_month);
        } else if (dayInstalled < 180) {
            return mContext.getString(R.string.installed_less_than_six_months);
        } else if (dayInstalled < 365) {
            return mContext.getString(R.string.installed_less_than_one_year);
        } else {
            return mContext.getString(R.string.installed_over_one_year);
        }
    }

    /**
     * Pushes the current settings to Google Analytics
     */
    public void pushAppSettings() {
        // The pushEvent calls below refresh the install dimension as well, so this first call only
        // matters when nothing else is pushed.
        updateGADaysInstalled();
        pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_AUTO_NIGHT_MODE, getPrefStatusLabel(mAutoNightModeHelper.isAutoNightEnabled()));
        pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_NOTIFICATIONS, getPrefStatusLabel(NotificationsUtils.isNotificationEnabled(mContext)));
        // The number of enabled alarms is sent as the event value alongside the enabled or
        // disabled label.
        pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_SMART_WAKE_UP, getPrefStatusLabel(mSmartWakeUpHelper.isAnyAlarmEnabled()), mSmartWakeUpHelper.getNumEnabledAlarms());
        // The Sony alarm preference is reported only on devices that Utils.isSonyDevice accepts.
        if (Utils.isSonyDevice()) {
            pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_SONY_ALARM, getPrefStatusLabel(mSharedPreferences.getBoolean("preference_alarm_notification", false)));
        }
        pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_OUT_OF_RANGE, getPrefStatusLabel(mSharedPreferences.getBoolean("preference_security_lost_warning", false)));
        // The incoming call preference defaults to true, unlike the two preferences above, which
        // default to false.
        pushEvent(GA_CATEGORY_PREFERENCE, GA_ACTION_INCOMING_CALL, getPrefStatusLabel(mSharedPreferences.getBoolean("preference_notification_incomming_call", true)));
    }

    private String getPrefStatusLabel(boolean enabled) {
        return enabled ? GA_LABEL_PREFERENCE_ENABLED : GA_LABEL_PREFERENCE_DISABLED;
    }
    //</editor-fold>

}
