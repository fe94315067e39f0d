/*
 * Checks that the life-log screen sums stored rows into its step, sleep and bookmark fields, and
 * that its refresh and reset menu items act on them. The rows are inserted through LifeLogProvider
 * before the activity is shown, so the screen reads them when it is created.
 */
package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LifeLogActivityTest {

    /**
     * This is one minute in milliseconds. row() multiplies it by a minute offset, so the gaps
     * between rows are exact.
     */
    private static final long MINUTE = 60000L;
    /**
     * START is a fixed instant, so the rows' order and spacing never depend on the clock at test
     * time.
     */
    private static final long START = 1700000000000L;

    /**
     * Builds one provider row at START plus the given minutes, with an activity type and that
     * type's data value.
     */
    private static ContentValues row(long minute, int type, int data) {
        ContentValues values = new ContentValues();
        values.put(LifeLogTable.TIMESTAMP, START + minute * MINUTE);
        values.put(LifeLogTable.ACTIVITY_TYPE, type);
        values.put(LifeLogTable.ACTIVITY_DATA, data);
        return values;
    }

    private static String text(LifeLogActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredStepsLastSleepAndBookmarks() {
        int sleep = Smartwear.Data.ACTIVITY_TYPE_SLEEP;
        Host.context().getContentResolver().bulkInsert(LifeLogProvider.CONTENT_URI,
                new ContentValues[]{
                        row(0, Smartwear.Data.ACTIVITY_TYPE_WALK, 20),
                        row(0, Smartwear.Data.ACTIVITY_TYPE_RUN, 5),
                        // An earlier night, then the last one: three minutes, one of them deep.
                        row(10, sleep, Smartwear.Data.SLEEP_STATE_DEEP),
                        row(100, sleep, Smartwear.Data.SLEEP_STATE_LIGHT),
                        row(101, sleep, Smartwear.Data.SLEEP_STATE_DEEP),
                        row(102, sleep, Smartwear.Data.SLEEP_STATE_AWAKE),
                        row(110, Smartwear.Data.ACTIVITY_TYPE_LIFE_BOOKMARK, 0),
                        row(120, Smartwear.Data.ACTIVITY_TYPE_WALK, 7)});
        LifeLogActivity screen = (LifeLogActivity) Screens.show(
                new Intent(Host.context(), LifeLogActivity.class));

        // The walk steps from minutes 0 and 120 add up to 20 + 7 = 27. The total then adds the 5
        // run steps, giving 32.
        assertEquals("27", text(screen, R.id.step_walked_data));
        assertEquals("5", text(screen, R.id.step_run_data));
        assertEquals("32", text(screen, R.id.step_total_data));
        // Only the last night counts. The deep figure is 1 even though minute 10 was also deep
        // sleep.
        assertEquals("2", text(screen, R.id.sleep_time_data));
        assertEquals("1", text(screen, R.id.deep_sleep_data));
        assertEquals("1", text(screen, R.id.awake_data));
        assertEquals("Good", text(screen, R.id.sleep_rating_data));
        // Only one bookmark is stored, so the second bookmark field stays empty.
        assertEquals("", text(screen, R.id.life_bookmark_data_2));

        // No band is connected in this test, so refresh only shows the no-connection toast.
        shadowOf(screen).clickMenuItem(R.id.refresh_menu);
        assertEquals(screen.getString(R.string.lifelog_toast_no_connection),
                ShadowToast.getTextOfLatestToast());
        // After reset the shown figures are cleared: the total falls to 0 and the rating to Bad.
        shadowOf(screen).clickMenuItem(R.id.reset_menu);
        assertEquals("0", text(screen, R.id.step_total_data));
        assertEquals("Bad", text(screen, R.id.sleep_rating_data));
    }
}
