package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Object representing a lifelog entry, which holds one minute of data.
 */
public class LifeLogEntry {

    /**
     * Bitmask for the mode data
     */
    static final int MODE_BITMASK = 0x01;

    /**
     * Bitmask for the life bookmark
     */
    static final int LIFE_BOOKMARK_BITMASK = 0x02;

    /**
     * Bitmask for the sleep state
     */
    static final int SLEEP_STATE_BITMASK = 0x0C;

    /**
     * Bitmask for flag data
     */
    private static final int FLAG_BITMASK = MODE_BITMASK | LIFE_BOOKMARK_BITMASK
            | SLEEP_STATE_BITMASK;

    /**
     * Shift for the lifebookmark
     */
    static final int LIFE_BOOKMARK_SHIFT = 1;

    /**
     * Shift for the sleep state
     */
    static final int SLEEP_STATE_SHIFT = 2;

    /**
     * Bitmask for the run steps MSB
     */
    static final int RUN_STEPS_MSB_BITMASK = 0xF0;

    /**
     * Shift for the run steps MSB
     */
    static final int RUN_STEPS_MSB_SHIFT = 4;

    /**
     * The time the lifelog entry was recorded.
     */
    private Date mTimestamp;

    /**
     * Sleep mode value.
     */
    private final int mMode;

    /**
     * Sleep state value.
     */
    private final int mSleepState;

    /**
     * User placed marker in the life log.
     */
    private boolean mLifeBookmark;

    /**
     * Amount of running steps recorded during the 1 minute interval.
     */
    private final int mRunSteps;

    /**
     * Amount of walk steps recorded during the 1 minute interval.
     */
    private final int mWalkSteps;

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Creates a lifelog entry.
     * @param timestamp The time for this entry.
     * @param data the byte array with the data for this entry.
     */
    public LifeLogEntry(final Date timestamp, final byte[] data) {
        // Entries shorter than four bytes keep a null timestamp, so getTimestamp and toString
        // throw on them; mode and sleep state are set to -1 to mark them.
        if (data.length < 4) {
            HostAppLog.d("LifeLogEntry: Invalid data length ignoring data");
            mWalkSteps = 0;
            mRunSteps = 0;
            mLifeBookmark = false;
            mMode = -1;
            mSleepState = -1;
        } else {
            // The first byte is the offset in minutes from the page timestamp
            long newTime = timestamp.getTime()
                    + (60000L * (data[0] & 0xFF));
            mTimestamp = new Date(newTime);
            // Only the low four bits of the flag byte are flags; the high nibble carries the run
            // step high bits.
            int mode = data[1] & FLAG_BITMASK;
            mMode = mode & MODE_BITMASK;
            // Bit 1 is the bookmark; shifting it down gives 0 or 1.
            mLifeBookmark = ((mode & LIFE_BOOKMARK_BITMASK) >> LIFE_BOOKMARK_SHIFT) == 1;
            // Bits 2 and 3 hold the sleep state, giving a value from 0 to 3.
            mSleepState = (mode & SLEEP_STATE_BITMASK) >> SLEEP_STATE_SHIFT;

            int runSteps;
            int walkSteps;
            // Mode 0 is night mode, where step bytes are ignored and both counts are forced to
            // zero.
            if (mMode == 0) {
                HostAppLog.d("LifeLogEntry: Night mode ignoring step data");
                walkSteps = 0;
                runSteps = 0;
            } else {
                // The high nibble of byte 1 is masked in place (0xF0) and then shifted left by
                // four more, so 0x30 becomes 0x300, or 768, before byte 2 is added. Sign extension
                // cannot leak because the mask keeps only bits 4 to 7.
                runSteps = ((data[1] & RUN_STEPS_MSB_BITMASK) << RUN_STEPS_MSB_SHIFT);
                runSteps += (data[2] & 0xFF);
                walkSteps = (data[3] & 0xFF);
                // Discard implausible step counts
                if (walkSteps + runSteps > 250) {
                    walkSteps = 0;
                    runSteps = 0;
                 }
            }
            mWalkSteps = walkSteps;
            mRunSteps = runSteps;
        }
    }

    /**
     * Gets a copy of the timestamp.
     * @return Date object for the lifelog entry.
     */
    public Date getTimestamp() {
        // A copy is returned so callers cannot change this entry's Date.
        Date newTime = new Date(mTimestamp.getTime());
        return newTime;
    }

    /**
     * Gets the amount of walking steps recorded during this 1 minute interval.
     * @return walking steps.
     */
    public int getWalkSteps() {
        return mWalkSteps;
    }

    /**
     * Gets the amount of the running steps recored during this 1 minute interval.
     * @return running steps.
     */
    public int getRunSteps() {
        return mRunSteps;
    }

    /**
     * Gets the sleep state during this 1 minute interval.
     * @return sleep state.
     */
    public int getSleepState() {
        return mSleepState;
    }

    /**
     * Gets the AHS mode during this 1 minute interval.
     * @return mode.
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Get if the user set a bookmark in the lifelog
     * @return true if bookmark is set, else false.
     */
    public boolean hasBookmark() {
        return mLifeBookmark;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("*********** New entry ***********");
        sb.append("\nTimestamp: ").append(simpleDateFormat.format(mTimestamp));
        sb.append("\nMode: ").append(mMode);
        sb.append("\nSleepState: ").append(mSleepState);
        sb.append("\nLifebookmark: ").append(mLifeBookmark);
        sb.append("\nRun Steps: ").append(mRunSteps).append("\nWalk Steps: ").append(mWalkSteps);
        sb.append("\n*********************************");
        return sb.toString();
    }
}
