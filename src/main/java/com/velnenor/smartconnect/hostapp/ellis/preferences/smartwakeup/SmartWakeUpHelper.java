package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.velnenor.bluetoothleutils.smartalarm.AHSSmartAlarmConfig;
import com.velnenor.bluetoothleutils.smartalarm.SmartAlarm;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.TimeUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.WakefulTaskManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;
import com.velnenor.smartwakeup.library.tables.AlarmTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class for Smart Wake Up.
 */
public class SmartWakeUpHelper {

    /**
     * The day number for every day.
     */
    public static final int REPEAT_EVERY_DAY = 127;

    /**
     * The day number for weekdays.
     */
    public static final int REPEAT_WEEKDAYS = 62;

    /**
     * The day number for weekends.
     */
    public static final int REPEAT_WEEKEND = 65;

    /**
     * The day number for only once.
     */
    public static final int REPEAT_ONCE = 0;

    /**
     * Separator between day names in the repeat string; its length is added to the span offset in
     * addAlarmComma, so changing it shifts every later gray span.
     */
    public static final String ALARM_COMMA = ", ";

    private final Context mContext;

    private final WakefulTaskManager mWakefulTaskManager;

    // Multiplier that turns hour and minute into a single comparable hhmm value
    private final static int HOUR_OFFSET = 100;

    private final static int DAY_OFFSET = 24 * HOUR_OFFSET;

    // Midnight (and start of next day) in 24 clock is 24:00
    private static final int MIDNIGHT_24 = 24;
    // Midnight in 12 clock and 00 in 24 clock is 00:00
    private static final int MIDNIGHT_ZERO = 0;

    /**
     * @param context The context.
     */
    public SmartWakeUpHelper(Context context) {
        mContext = context;
        mWakefulTaskManager = new WakefulTaskManager(mContext);
    }

    /**
     * POJO class for selecting a weekday.
     */
    public static class WeekDay {

        private String mDayName;

        private int mDayNumber;

        private boolean mDaySelected;

        /**
         * @param isSelected true if the day is selected
         * @param dayName The day name string.
         * @param dayNumber The day number.
         */
        public WeekDay(boolean isSelected, String dayName, int dayNumber) {
            mDayName = dayName;
            mDayNumber = dayNumber;
            mDaySelected = isSelected;
        }

        /**
         * Get the day name.
         *
         * @return The day name.
         */
        public String getDayName() {
            return mDayName;
        }

        /**
         * Get the day number.
         *
         * @return The day number.
         */
        public int getDayNumber() {
            return mDayNumber;
        }

        /**
         * Check if the day is selected.
         *
         * @return true if the day is selected.
         */
        public boolean isSelected() {
            return mDaySelected;
        }

        /**
         * Set the day state.
         *
         * @param isSelected true if the day is selected.
         */
        public void setSelected(boolean isSelected) {
            mDaySelected = isSelected;
        }

    }

    /**
     * Get the week days of a repeat number.
     *
     * @param repeat The repeat number.
     * @return All the week days.
     */
    public WeekDay[] getWeekDays(int repeat) {
        ArrayList<WeekDay> dayList = new ArrayList<WeekDay>();

        Calendar calendar = Calendar.getInstance();
        for (int i = 1; i <= 7; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                    Locale.getDefault());
            // Bit i-1 maps to the Calendar day i, so bit 0 is Sunday. For example, 62 (binary
            // 0111110) selects Monday to Friday.
            boolean daySelected = ((repeat >> (i - 1)) & 1) > 0;
            dayName = dayName.substring(0, 1).toUpperCase(Locale.getDefault()) + dayName.substring(1);
            dayList.add(new WeekDay(daySelected, dayName, i));
        }
        // Make sunday last
        WeekDay sunday = dayList.get(0);
        dayList.remove(0);
        dayList.add(sunday);

        return dayList.toArray(new WeekDay[dayList.size()]);
    }

    /**
     * Get all smart wake up alarms.
     *
     * @return The smart wake up alarms.
     */
    public SmartWakeUpAlarm[] getSmartWakeUpAlarms() {
        ArrayList<SmartWakeUpAlarm> alarmList = new ArrayList<SmartWakeUpAlarm>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                    null, null, null, AlarmTable.ALARM_INDEX + " asc");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmartWakeUpAlarm alarm = new SmartWakeUpAlarm(cursor);
                    alarmList.add(alarm);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alarmList.toArray(new SmartWakeUpAlarm[alarmList.size()]);
    }

    /**
     * Get the number of enabled alarms.
     *
     * @return The number of enabled alarms.
     */
    public int getNumEnabledAlarms() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                    new String[] { "alarm_index" }, AlarmTable.ENABLED + "=?",
                    new String[] { "1" }, null);

            return cursor != null
                    ? cursor.getCount()
                    : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check of any alarm is enabled.
     *
     * @return true if any alarm is enabled.
     */
    public boolean isAnyAlarmEnabled() {
        final int numEnabledAlarms = getNumEnabledAlarms();
        return numEnabledAlarms > 0;
    }

    /**
     * Get all alarms that will conflict with an alarm.
     *
     * @param alarm The new alarm.
     * @return The IDs of all conflicting alarms.
     */
    public long[] getConflictingAlarms(SmartWakeUpAlarm alarm) {
        ArrayList<Long> conflictList = new ArrayList<Long>();
        SmartWakeUpAlarm[] dbAlarms = getSmartWakeUpAlarms();
        // Hour 0 is counted as 24 so that a time just after midnight sorts after late evening. For
        // example, 00:15 becomes 2415 and 23:50 becomes 2350, so a window from 23:50 to 00:15
        // still has its start below its end.
        int alarmTime = (alarm.getHour() == 0 ? 24 : alarm.getHour()) * HOUR_OFFSET
                + alarm.getMinute();
        int smartAlarmTime = (alarm.getSmartHour() == 0 ? 24 : alarm.getSmartHour()) * HOUR_OFFSET
                + alarm.getSmartMinute();
        // A window from the midnight hour to one o'clock ends on the next day, after its start.
        if (smartAlarmTime > alarmTime) {
            alarmTime += DAY_OFFSET;
        }
        int repeat = alarm.getRepeat();

        // A once-only alarm has no day bits set, so without this step the day overlap test below
        // would never match it.
        if (repeat == SmartWakeUpHelper.REPEAT_ONCE) {
            // We need to ensure that actual once alarms can conflict.
            repeat = convertOnceToRepeat(alarm);
        }

        for (SmartWakeUpAlarm dbAlarm : dbAlarms) {
            // Both index and ID must match before an alarm is treated as itself. A new alarm with
            // ID 0 is therefore compared against every stored alarm.
            if (alarm.getAlarmIndex() == dbAlarm.getAlarmIndex()
                    && alarm.getID() == dbAlarm.getID()) {
                // Do not compare to itself
                continue;
            }
            if (dbAlarm.isEnabled()) {
                int dbRepeat = dbAlarm.getRepeat();
                if (dbRepeat == SmartWakeUpHelper.REPEAT_ONCE) {
                    // We need to ensure that actual once alarms can conflict.
                    dbRepeat = convertOnceToRepeat(dbAlarm);
                }

                // Will never have conflict if repeat day do not match
                if ((dbRepeat & repeat) != 0) {
                    int dbAlarmTime = (dbAlarm.getHour() == 0 ? 24 : dbAlarm.getHour())
                            * HOUR_OFFSET + dbAlarm.getMinute();
                    int dbSmartAlarmTime = (dbAlarm.getSmartHour() == 0 ? 24 : dbAlarm
                            .getSmartHour())
                            * HOUR_OFFSET + dbAlarm.getSmartMinute();
                    if (dbSmartAlarmTime > dbAlarmTime) {
                        dbAlarmTime += DAY_OFFSET;
                    }

                    // insideInterval only uses strict comparisons, so windows that merely share an
                    // endpoint are caught by the equality checks here. The stored window is also
                    // compared a day earlier and later, so a window that ends on the next day
                    // meets those of one o'clock as well as those of the midnight hour.
                    for (int day = -DAY_OFFSET; day <= DAY_OFFSET; day += DAY_OFFSET) {
                        int dbDayAlarmTime = dbAlarmTime + day;
                        int dbDaySmartAlarmTime = dbSmartAlarmTime + day;
                        if (insideInterval(alarmTime, smartAlarmTime, dbDayAlarmTime,
                                dbDaySmartAlarmTime)
                                || dbDaySmartAlarmTime == alarmTime || dbDayAlarmTime == alarmTime
                                || dbDaySmartAlarmTime == smartAlarmTime
                                || dbDayAlarmTime == smartAlarmTime) {
                            conflictList.add(dbAlarm.getID());
                            break;
                        }
                    }
                }
            }
        }

        long[] alarmIDs = new long[conflictList.size()];
        for (int i = 0; i < conflictList.size(); i++) {
            alarmIDs[i] = conflictList.get(i);
        }
        return alarmIDs;
    }

    /**
     * Smart wakeup interval conflict check logic.
     *
     * @param alarmTimeA The first alarm time.
     * @param smartAlarmTimeA The smart wakeup alarm time for first alarm time.
     * @param alarmTimeB The second alarm time.
     * @param smartAlarmTimeB The smart wakeup alarm time for second alarm time.
     * @return true if two smart wakeup alarms have conflict.
     */
    private boolean insideInterval(int alarmTimeA, int smartAlarmTimeA, int alarmTimeB,
            int smartAlarmTimeB) {
        // Checks whether either endpoint of one window lies strictly inside the other window, in
        // both directions. Both windows must already use the hhmm form with hour 0 counted as 24,
        // so that the smart time is below the alarm time.
        boolean conflict = (smartAlarmTimeB < alarmTimeA && alarmTimeA < alarmTimeB)
                || (smartAlarmTimeB < smartAlarmTimeA && smartAlarmTimeA < alarmTimeB)
                || (smartAlarmTimeA < alarmTimeB && alarmTimeB < alarmTimeA)
                || (smartAlarmTimeA < smartAlarmTimeB && smartAlarmTimeB < alarmTimeA);
        return conflict;
    }

    /**
     * Convert a once only alarm to a repeat number, to see which days the alarm rings for.
     *
     * @param alarm The smart wakeup alarm.
     * @return The converted repeat number.
     * @see SmartWakeUpHelper#insideInterval(int, int, int, int)
     */
    private int convertOnceToRepeat(SmartWakeUpAlarm alarm) {
        // Returns a one-day repeat mask for when a once-only alarm will next ring: today if its
        // time is still ahead, otherwise tomorrow.
        Calendar calendar = Calendar.getInstance();
        boolean isOnceToday;

        // now
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteNow = calendar.get(Calendar.MINUTE);
        // 1=sunday to 7=saturday
        int dayNow = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Will alarm go off today?
        if (alarm.getHour() <= 23 && alarm.getMinute() <= 59
                && isAlarmAhead(alarm.getHour(), alarm.getMinute(), hourNow, minuteNow)
                && !(alarm.getHour() == hourNow && alarm.getMinute() == minuteNow)) {
            // is this time in the future and not the current time
            isOnceToday = true;
        } else {
            isOnceToday = false;
        }

        if (isOnceToday) {
            // once today, 1 << x is from Sunday = 0 to Saturday = 6
            return 1 << dayNow;
        } else {
            // once tomorrow
            return 1 << (dayNow + 1) % 7;
        }
    }

    /**
     * Turn off smart wake up alarms.
     *
     * @param alarmIDs The alarm IDs.
     */
    public void turnOffSmartWakeUpAlarms(long[] alarmIDs) {
        // A null or empty array returns early, because an empty selection would otherwise update
        // every row.
        if (alarmIDs == null || alarmIDs.length <= 0) {
            return;
        }
        StringBuilder updateBuilder = new StringBuilder();
        String[] updateIDs = new String[alarmIDs.length];

        for (int i = 0; i < updateIDs.length; i++) {
            updateIDs[i] = String.valueOf(alarmIDs[i]);
            if (updateBuilder.length() > 0) {
                updateBuilder.append(" OR ");
            }
            // Builds one "_id = ?" clause per ID, joined with OR. Each clause binds to the
            // matching entry in updateIDs, so both lengths must stay equal.
            updateBuilder.append("_id").append(" = ?");
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("enabled", 0);

        mContext.getContentResolver().update(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI, contentValues,
                updateBuilder.toString(), updateIDs);
    }

    /**
     * Get the next alarm that will ring.
     *
     * @return The next alarm that will ring.
     */
    public SmartWakeUpAlarm getNextAlarm() {
        // Picks the soonest alarm among enabled alarms. It finds the next repeating alarm from
        // now, then later this week, then the same weekday next week, and compares that with the
        // next once-only alarm.
        Calendar calendar = Calendar.getInstance();

        // now
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteNow = calendar.get(Calendar.MINUTE);
        // 1=sunday to 7=saturday
        int dayNow = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        SmartWakeUpAlarm[] alarms = getSmartWakeUpAlarms();
        SmartWakeUpAlarm nextRepeatAlarm = findNextRepeatAlarm(hourNow, minuteNow, dayNow, alarms);
        if (nextRepeatAlarm == null) {
            // find the first repeat alarm for this week
            for (int i = 1; i < 7; i++) {
                // From the following days the search starts at 00:00, so the earliest alarm on
                // that day qualifies.
                nextRepeatAlarm = findNextRepeatAlarm(0, 0, (dayNow + i) % 7, alarms);
                if (nextRepeatAlarm != null) {
                    break;
                }
            }
        }
        if (nextRepeatAlarm == null) {
            // no repeat alarm for this week, make next weeks alarm
            nextRepeatAlarm = findNextRepeatAlarm(0, 0, dayNow, alarms);
        }

        // find the next once only alarm
        SmartWakeUpAlarm nextOnceAlarm = findNextOnceAlarm(hourNow, minuteNow, alarms);
        if (nextOnceAlarm == null) {
            // find the first once only alarm
            nextOnceAlarm = findNextOnceAlarm(0, 0, alarms);
        }

        if (nextRepeatAlarm != null && nextOnceAlarm == null) {
            // only set the repeat alarm
            nextOnceAlarm = nextRepeatAlarm;
        } else if (nextRepeatAlarm == null && nextOnceAlarm != null) {
            // only the once alarm is set
        } else if (nextRepeatAlarm != null && nextOnceAlarm != null) {
            // check if the alarm will go off today, could both alarms go off today?
            boolean isOnceToday;
            if (nextOnceAlarm.getHour() <= 23 && nextOnceAlarm.getMinute() <= 59
                    && isAlarmAhead(nextOnceAlarm.getHour(), nextOnceAlarm.getMinute(),
                            hourNow, minuteNow)) {
                isOnceToday = true;
            } else {
                isOnceToday = false;
            }
            // This is true when now is at or after the repeat alarm's time, which means its
            // occurrence today has passed.
            boolean isPastRepeatToday = isAlarmAhead(hourNow, minuteNow, nextRepeatAlarm.getHour(),
                    nextRepeatAlarm.getMinute());
            boolean isRepeatToday;
            boolean isRepeatTomorrow;
            int nextDay = (dayNow + 1) % 7;

            // Day bits are 0 for Sunday to 6 for Saturday, which matches dayNow.
            if (((nextRepeatAlarm.getRepeat() >> dayNow) & 1) > 0 && !isPastRepeatToday) {
                isRepeatToday = true;
            } else {
                isRepeatToday = false;
            }

            if (((nextRepeatAlarm.getRepeat() >> nextDay) & 1) > 0) {
                isRepeatTomorrow = true;
            } else {
                isRepeatTomorrow = false;
            }

            boolean isRepeatAheadOnce = isAlarmAhead(nextRepeatAlarm.getHour(),
                    nextRepeatAlarm.getMinute(),
                    nextOnceAlarm.getHour(), nextOnceAlarm.getMinute());

            if (isOnceToday) {
                // repeat is today or tomorrow and only allowed to set today
                // or before once today
                if (isRepeatToday && !isRepeatAheadOnce) {
                    // set the repeat today
                    nextOnceAlarm = nextRepeatAlarm;
                }
            } else {
                // the once alarm rings tomorrow: a repeat today comes first, and a repeat
                // tomorrow only when it is earlier
                if (isRepeatToday || isRepeatTomorrow && !isRepeatAheadOnce) {
                    // set the repeat alarm
                    nextOnceAlarm = nextRepeatAlarm;
                }
            }
        }

        // The result is null when no enabled alarm exists.
        return nextOnceAlarm;
    }

    /**
     * Find the next repeating alarm.
     *
     * @param hour The current hour.
     * @param minute The current minute.
     * @param day The current day index.
     * @param alarms All alarms.
     * @return The next repeating alarm.
     */
    private SmartWakeUpAlarm findNextRepeatAlarm(int hour, int minute, int day,
            SmartWakeUpAlarm[] alarms) {
        SmartWakeUpAlarm nextAlarm = null;

        for (SmartWakeUpAlarm alarm : alarms) {
            if (!alarm.isEnabled()) {
                continue;
            }
            // Only alarms with this day's bit set and a time at or after the given time qualify.
            // Among those, the earliest one is kept.
            if (((alarm.getRepeat() >> day) & 1) > 0
                    && isAlarmAhead(alarm.getHour(), alarm.getMinute(), hour, minute)) {
                if (nextAlarm == null) {
                    nextAlarm = alarm;
                } else if (isAlarmAhead(nextAlarm.getHour(), nextAlarm.getMinute(),
                        alarm.getHour(), alarm.getMinute())) {
                    nextAlarm = alarm;
                }
            }
        }

        return nextAlarm;
    }

    /**
     * Check if the time of a is ahead of b.
     *
     * @param aHour The hour.
     * @param aMinute The minute.
     * @param bHour The hour to compare against.
     * @param bMinute The minute to compare against.
     * @return true if a time is ahead of b.
     */
    private boolean isAlarmAhead(int aHour, int aMinute, int bHour, int bMinute) {
        // The comparison is inclusive, so an alarm at exactly the current minute still counts as
        // ahead.
        return aHour > bHour || aHour == bHour && aMinute >= bMinute;
    }

    /**
     * Find the next once alarm.
     *
     * @param hour The current hour.
     * @param minute The current minute.
     * @param alarms All alarms.
     * @return The next once alarm.
     */
    private SmartWakeUpAlarm findNextOnceAlarm(int hour, int minute, SmartWakeUpAlarm[] alarms) {
        SmartWakeUpAlarm nextAlarm = null;

        for (SmartWakeUpAlarm alarm : alarms) {
            if (!alarm.isEnabled()) {
                continue;
            }
            // Only once-only alarms are considered here; they are picked by time of day alone.
            if (alarm.getRepeat() == SmartWakeUpHelper.REPEAT_ONCE
                    && isAlarmAhead(alarm.getHour(), alarm.getMinute(), hour, minute)) {
                if (nextAlarm == null) {
                    nextAlarm = alarm;
                } else if (isAlarmAhead(nextAlarm.getHour(), nextAlarm.getMinute(),
                        alarm.getHour(), alarm.getMinute())) {
                    nextAlarm = alarm;
                }
            }
        }

        return nextAlarm;
    }

    /**
     * Get all smart wake up alarms in a AHSSmartAlarmConfig object.
     *
     * @return All alarms as a AHSSmartAlarmConfig.
     */
    public AHSSmartAlarmConfig getAllAHSSmartAlarmConfig() {
        SmartWakeUpAlarm[] smartWakeUpAlarms = getSmartWakeUpAlarms();
        SmartAlarm[] smartAlarms = new SmartAlarm[smartWakeUpAlarms.length];
        for (int i = 0; i < smartWakeUpAlarms.length; i++) {
            // The smart interval is divided by 5 with integer division, e.g. 30 gives 6 and 7
            // gives 1.
            smartAlarms[i] = new SmartAlarm(smartWakeUpAlarms[i].getAlarmIndex(),
                    smartWakeUpAlarms[i].isEnabled(),
                    smartWakeUpAlarms[i].getSmartInterval() / 5, smartWakeUpAlarms[i].getHour(),
                    smartWakeUpAlarms[i].getMinute(),
                    smartWakeUpAlarms[i].getRepeat());
        }
        // When no alarms exist, a single SmartAlarm(0) is sent instead of an empty array.
        if (smartAlarms.length == 0) {
            smartAlarms = new SmartAlarm[] {
                new SmartAlarm(0)
            };
        }
        return new AHSSmartAlarmConfig(smartAlarms);
    }

    /**
     * Get enabled smart wake up alarms in a AHSSmartAlarmConfig object.
     *
     * @return Enabled alarms as a AHSSmartAlarmConfig.
     */
    public AHSSmartAlarmConfig getEnabledAHSmartAlarmConfig() {
        SmartWakeUpAlarm[] smartWakeUpAlarms = getSmartWakeUpAlarms();
        ArrayList<SmartAlarm> smartAlarms = new ArrayList<SmartAlarm>();

        for (int i=0; i < smartWakeUpAlarms.length; i++) {
            if (smartWakeUpAlarms[i].isEnabled()) {
                smartAlarms.add(new SmartAlarm(smartWakeUpAlarms[i].getAlarmIndex(),
                        smartWakeUpAlarms[i].isEnabled(),
                        smartWakeUpAlarms[i].getSmartInterval() / 5, smartWakeUpAlarms[i].getHour(),
                        smartWakeUpAlarms[i].getMinute(), smartWakeUpAlarms[i].getRepeat()));
            }
        }

        // When no alarm is enabled, a single SmartAlarm(0) is sent instead of an empty array.
        if (smartAlarms.isEmpty()) {
            smartAlarms.add(new SmartAlarm(0));
        }
        return new AHSSmartAlarmConfig(smartAlarms.toArray(new SmartAlarm[smartAlarms.size()]));
    }

    /**
     * Save a Smart Wake Up alarm.
     *
     * @param alarm The Smart Wake Up alarm.
     */
    public void saveSmartWakeUpAlarm(SmartWakeUpAlarm alarm) {
        GoogleAnalyticsManager.getInstance(mContext).pushSmartWakeUpIntervalEvent(alarm);
        // An ID of 0 marks an alarm that has no database row yet.
        boolean newAlarm = alarm.getID() == 0;

        final ContentValues contentValues = alarm.getContentValues();

        if (newAlarm) {
            // Each getNewAlarmIndex call runs its own query; this check and the put below query
            // separately.
            if (getNewAlarmIndex() <= -1) {
                // No free alarm index left
                return;
            }
            contentValues.put("alarm_index", getNewAlarmIndex());

            mContext.getContentResolver().insert(
                    SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                    contentValues);
        } else {
            // Update previous alarm
            Uri uriWithID = ContentUris.withAppendedId(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                    alarm.getID());
            // The row is addressed by ID in the URI, so no selection is passed.
            mContext.getContentResolver().update(uriWithID, contentValues, null, null);
        }

        // Refresh once only disabled alarm
        scheduleOnceAlarmDisable();
    }

    /**
     * Delete a Smart Wake Up alarm.
     *
     * @param alarmIDs The IDs of the alarms to delete.
     */
    public void deleteSmartWakeUpAlarm(long[] alarmIDs) {
        // A null or empty array returns early, because an empty selection would otherwise delete
        // every row.
        if (alarmIDs == null || alarmIDs.length <= 0) {
            return;
        }
        StringBuilder deleteBuilder = new StringBuilder();
        String[] deleteIDs = new String[alarmIDs.length];

        for (int i = 0; i < deleteIDs.length; i++) {
            deleteIDs[i] = String.valueOf(alarmIDs[i]);
            if (deleteBuilder.length() > 0) {
                deleteBuilder.append(" OR ");
            }
            // Builds one "_id = ?" clause per ID, joined with OR. Each clause binds to the
            // matching entry in deleteIDs, so both lengths must stay equal.
            deleteBuilder.append("_id").append(" = ?");
        }

        mContext.getContentResolver().delete(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                deleteBuilder.toString(), deleteIDs);
    }

    /**
     * Get the next available alarm index.
     *
     * @return The next available alarm index.
     */
    public int getNewAlarmIndex() {
        // Returns the lowest index from 0 to max_num_alarms - 1 that no row uses, and -1 when all
        // are taken. For example, existing indexes 0, 1 and 3 give 2. An empty table gives 0.
        int newAlarmIndex = 0;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SmartWakeUpAlarmProvider.ALARM_CONTENT_URI,
                    new String[] { "alarm_index" }, null, null,
                    AlarmTable.ALARM_INDEX + " asc");

            int maxAlarms;
            ArrayList<Integer> alarmIndexList = new ArrayList<Integer>();

            maxAlarms = mContext.getResources().getInteger(R.integer.max_num_alarms);

            if (cursor != null && cursor.moveToFirst()) {
                final int alarmIndexColumn = cursor.getColumnIndexOrThrow("alarm_index");

                do {
                    alarmIndexList.add(cursor.getInt(alarmIndexColumn));
                } while (cursor.moveToNext());

                newAlarmIndex = -1;
                for (int i = 0; i < maxAlarms; i++) {
                    if (!alarmIndexList.contains(i)) {
                        newAlarmIndex = i;
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Thrown by getColumnIndexOrThrow when the alarm_index column is missing, which is
            // then reported as having no free index.
            newAlarmIndex = -1;
            HostAppLog.d("getNewAlarmIndex", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newAlarmIndex;
    }

    /**
     * Schedule the once only disabled alarm.
     */
    public void scheduleOnceAlarmDisable() {
        // Earlier disable tasks are cancelled first, so rescheduling never leaves duplicate or
        // stale tasks.
        mWakefulTaskManager.cancelRunnableClass(SmartWakeUpDisableRunnable.class);

        SmartWakeUpAlarm[] alarmList = getSmartWakeUpAlarms();

        for (SmartWakeUpAlarm alarm : alarmList) {
            // One disable task is scheduled per enabled once-only alarm, at its next ring time.
            if (alarm.isEnabled() && alarm.getRepeat() == SmartWakeUpHelper.REPEAT_ONCE) {
                Calendar calendar = Calendar.getInstance();
                int currHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currMinute = calendar.get(Calendar.MINUTE);

                calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                calendar.set(Calendar.MINUTE, alarm.getMinute());
                calendar.set(Calendar.SECOND, 0);
                // alarm already passed add one day
                if (currHour > alarm.getHour()
                        || currHour == alarm.getHour() && currMinute > alarm.getMinute()
                        || currHour == alarm.getHour() && currMinute == alarm.getMinute()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                mWakefulTaskManager.addExactRunnable(new SmartWakeUpDisableRunnable(mContext,
                        alarm), calendar.getTimeInMillis());
            }
        }
    }

    /**
     * Send the smart wake up alarms to the SmartWatch.
     */
    public void sendSmartWakeUpAlarm() {
        Intent sendAlarmIntent = new Intent("action.send_smart_alarms");

        ThreadManager threadManager = ThreadManager.getInstance(mContext);
        threadManager.sendClientCommand(sendAlarmIntent);
    }

    /**
     * Get a user friendly string representing an alarm interval.
     *
     * @param alarm The alarm.
     * @return The readable alarm interval.
     */
    public String getAlarmInterval(SmartWakeUpAlarm alarm) {
        String smartTime = TimeUtils.formatTime(mContext, alarm.getSmartHour(),
                alarm.getSmartMinute());
        String alarmTime = TimeUtils.formatTime(mContext,
                alarm.getHour(), alarm.getMinute());
        return mContext.getString(R.string.time_interval_format, smartTime, alarmTime);
    }

    /**
     * Get a user friendly string representing the alarm repeat.
     *
     * @param alarm The alarm.
     * @param showUnselected true if the unselected day should be added.
     * @return The readable alarm repeat.
     */
    public SpannableStringBuilder getRepeatString(SmartWakeUpAlarm alarm,
            boolean showUnselected) {
        SpannableStringBuilder ssb;
        int repeat = alarm.getRepeat();

        // Only the exact masks 65, 62 and 127 get a named label; every other mask, including 0, is
        // spelled out day by day.
        if (repeat == SmartWakeUpHelper.REPEAT_WEEKEND) {
            ssb = new SpannableStringBuilder(
                    mContext.getString(R.string.weekends));
        } else if (repeat == SmartWakeUpHelper.REPEAT_WEEKDAYS) {
            ssb = new SpannableStringBuilder(
                    mContext.getString(R.string.weekdays));
        } else if (repeat == SmartWakeUpHelper.REPEAT_EVERY_DAY) {
            ssb = new SpannableStringBuilder(
                    mContext.getString(R.string.every_day));
        } else {
            Calendar calendar = Calendar.getInstance();
            ssb = new SpannableStringBuilder();
            boolean sundaySelected = false;
            // offset is the start of the next text to append, used for the gray spans. It must
            // grow by exactly the length of every appended piece.
            int offset = 0;
            int lastAdded = 0;
            for (int i = 0; i < 7; i++) {
                boolean selected = ((repeat >> i) & 1) > 0;
                boolean addDay = selected || showUnselected;

                // Bit 0 is Sunday. It is remembered here and appended after Saturday so that the
                // week is shown from Monday to Sunday.
                if (i + 1 == Calendar.SUNDAY) {
                    // Make sunday last
                    sundaySelected = selected;
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, i + 1);
                    if (addDay) {
                        if (ssb.length() > 0) {
                            // The comma takes the gray color of the day before it, so an
                            // unselected day is grayed together with its following separator.
                            offset = addAlarmComma(ssb, ((repeat >> lastAdded) & 1) > 0, offset);
                        }
                        lastAdded = i;
                        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                                Calendar.SHORT, Locale.getDefault());
                        day = day.substring(0, 1).toUpperCase(Locale.getDefault()) + day
                                .substring(1).toLowerCase(Locale.getDefault());
                        ssb.append(day);

                        if (!selected) {
                            setGrayForeground(ssb, offset, day);
                        }
                        offset += day.length();
                    }
                }
            }
            if (sundaySelected || showUnselected) {
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String sunday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                        Locale.getDefault());
                sunday = sunday.substring(0, 1).toUpperCase(Locale.getDefault()) + sunday.substring(
                        1)
                        .toLowerCase(Locale.getDefault());
                if (ssb.length() > 0) {
                    offset = addAlarmComma(ssb, ((repeat >> lastAdded) & 1) > 0, offset);
                }
                ssb.append(sunday);

                if (!sundaySelected) {
                    setGrayForeground(ssb, offset, sunday);
                }
            }
        }
        return ssb;
    }

    /** Helper method for add a comma-space between alarm days.
     * @param ssb SpanableStringBuilder
     * @param selected boolean of selected alarms
     * @param offset int
     * @return int offset
     */
    private int addAlarmComma(SpannableStringBuilder ssb, boolean selected, int offset) {
        ssb.append(ALARM_COMMA);
        if (!selected) {
            setGrayForeground(ssb, offset, ALARM_COMMA);
        }
        return offset + ALARM_COMMA.length();
    }

    /**
     * Help method to gray out a part of the repeat string.
     *
     * @param spannableBuilder The SpannableStringBuilder.
     * @param offset The offset of the day.
     * @param day The day string.
     */
    private void setGrayForeground(SpannableStringBuilder spannableBuilder, final int offset,
            String day) {
        spannableBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), offset,
                offset + day.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
