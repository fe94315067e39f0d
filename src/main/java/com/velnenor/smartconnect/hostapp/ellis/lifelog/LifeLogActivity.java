/*
 * Reads every row of the app's lifelog provider in one pass and fills a screen of text views. The
 * pass adds up walk and run steps, keeps the sleep minutes of the last unbroken session and the
 * times of the last two bookmarks, and notes the first and last timestamps read. The sleep minutes
 * are then counted by state and rated by their share of deep sleep. The screen is rebuilt on each
 * resume and after a reset. Refresh only sends a command to fetch the band's log and does not
 * redraw the screen itself.
 */
package com.velnenor.smartconnect.hostapp.ellis.lifelog;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Debug screen of the lifelog stored in {@link LifeLogProvider}: the steps, the last sleep
 * session and the last two life bookmarks. Refresh asks the band for its log; reset empties the
 * store.
 */
public class LifeLogActivity extends BaseActivity {

    /**
     * Sleep minutes further apart than this start a new session.
     */
    private static final long SLEEP_SESSION_GAP = 60000L;

    /**
     * Dates are shown in short date and time form for the default locale.
     */
    private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lifelog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume makes the screen reload the store whenever the user returns to
        // it.
        showLifeLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lifelog_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_menu) {
            // The command is only sent while the app reports a connection; otherwise a toast
            // explains why nothing happens.
            if (((EllisAppCore) getApplication()).isConnected()) {
                ThreadManager.getInstance(this).sendClientCommand(
                        new Intent("action.get_lifelog_data"));
            } else {
                Toast.makeText(this, R.string.lifelog_toast_no_connection, Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        } else if (item.getItemId() == R.id.reset_menu) {
            // A null selection deletes every row, so the store is emptied and the screen is
            // redrawn at once with zeros.
            getContentResolver().delete(LifeLogProvider.CONTENT_URI, null, null);
            showLifeLog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * first and last stay 0 when there are no rows or the query returns null, and format(0) then
     * shows the not-available text.
     */
    private void showLifeLog() {
        int walked = 0;
        int run = 0;
        long first = 0;
        long last = 0;
        List<long[]> sleep = new ArrayList<long[]>();
        List<Long> bookmarks = new ArrayList<Long>();
        // The rows are ordered by timestamp, so first and last are the first and last times in
        // that order.
        Cursor c = getContentResolver().query(LifeLogProvider.CONTENT_URI, null, null, null,
                LifeLogTable.createOrderByStatement(LifeLogTable.TIMESTAMP, true));
        if (c != null) {
            while (c.moveToNext()) {
                long time = c.getLong(c.getColumnIndexOrThrow(LifeLogTable.TIMESTAMP));
                int data = c.getInt(c.getColumnIndexOrThrow(LifeLogTable.ACTIVITY_DATA));
                // 0 marks first as unset, so it takes the time of the first row read and then
                // keeps it.
                first = first == 0 ? time : first;
                last = time;
                switch (c.getInt(c.getColumnIndexOrThrow(LifeLogTable.ACTIVITY_TYPE))) {
                    case Smartwear.Data.ACTIVITY_TYPE_WALK:
                        walked += data;
                        break;
                    case Smartwear.Data.ACTIVITY_TYPE_RUN:
                        run += data;
                        break;
                    // Only the latest session survives: minutes at 0, 60000 and 120000 ms stay
                    // together, but a minute at 300000 ms is 180000 ms after the previous one, so
                    // the list is cleared and a new session starts. A gap of exactly 60000 ms does
                    // not break the session.
                    case Smartwear.Data.ACTIVITY_TYPE_SLEEP:
                        // A gap ends the session so far; only the last one is kept.
                        if (!sleep.isEmpty()
                                && time - sleep.get(sleep.size() - 1)[0] > SLEEP_SESSION_GAP) {
                            sleep.clear();
                        }
                        sleep.add(new long[]{time, data});
                        break;
                    case Smartwear.Data.ACTIVITY_TYPE_LIFE_BOOKMARK:
                        // Each bookmark is inserted at the front, so the list ends up in reverse
                        // reading order and index 0 and 1 are the last two read.
                        bookmarks.add(0, time);
                        break;
                    default:
                        break;
                }
            }
            // The cursor is closed only when the query returned one; a null cursor leaves every
            // total at zero.
            c.close();
        }

        setText(R.id.step_header_since, getString(R.string.lifelog_header_steps_since,
                format(first)));
        setText(R.id.step_walked_data, String.valueOf(walked));
        setText(R.id.step_run_data, String.valueOf(run));
        setText(R.id.step_total_data, String.valueOf(walked + run));
        showSleep(sleep);
        // With fewer than two bookmarks the missing slots are shown empty.
        setText(R.id.life_bookmark_data_1, bookmarks.size() > 0 ? format(bookmarks.get(0)) : "");
        setText(R.id.life_bookmark_data_2, bookmarks.size() > 1 ? format(bookmarks.get(1)) : "");
        setText(R.id.lifelog_last_update, getString(R.string.lifelog_last_update, format(last)));
    }

    private void showSleep(List<long[]> session) {
        // There is one counter per sleep state, and the state value is used directly as the index.
        int[] minutes = new int[3];
        for (long[] minute : session) {
            // Values outside the AWAKE to DEEP range are skipped, so they can never index past the
            // counters.
            if (minute[1] >= Smartwear.Data.SLEEP_STATE_AWAKE
                    && minute[1] <= Smartwear.Data.SLEEP_STATE_DEEP) {
                minutes[(int) minute[1]]++;
            }
        }
        // Time asleep counts light and deep minutes; awake minutes are left out.
        int asleep = minutes[Smartwear.Data.SLEEP_STATE_LIGHT]
                + minutes[Smartwear.Data.SLEEP_STATE_DEEP];
        setText(R.id.sleep_last_session, getString(R.string.lifelog_header_sleep_last_session,
                format(session.isEmpty() ? 0 : session.get(0)[0])));
        setText(R.id.sleep_time_data, String.valueOf(asleep));
        setText(R.id.light_sleep_data, String.valueOf(minutes[Smartwear.Data.SLEEP_STATE_LIGHT]));
        setText(R.id.deep_sleep_data, String.valueOf(minutes[Smartwear.Data.SLEEP_STATE_DEEP]));
        setText(R.id.awake_data, String.valueOf(minutes[Smartwear.Data.SLEEP_STATE_AWAKE]));

        // The share of deep sleep in the time asleep rates the night.
        int deepShare = asleep == 0 ? 0 : minutes[Smartwear.Data.SLEEP_STATE_DEEP] * 100 / asleep;
        int rating = R.string.lifelog_sleep_rating_bad;
        int color = R.color.sleep_rating_bad;
        // deepShare uses integer division. For example, 40 deep of 120 asleep gives 33, which
        // rates good; 20 of 120 gives 16, which rates ok; 10 of 120 gives 8, which stays bad. No
        // sleep at all gives 0, which is also bad.
        if (deepShare >= 30) {
            rating = R.string.lifelog_sleep_rating_good;
            color = R.color.sleep_rating_good;
        } else if (deepShare >= 15) {
            rating = R.string.lifelog_sleep_rating_ok;
            color = R.color.sleep_rating_ok;
        }
        TextView ratingView = (TextView) findViewById(R.id.sleep_rating_data);
        ratingView.setText(rating);
        ratingView.setTextColor(getResources().getColor(color));
    }

    private String format(long time) {
        // A time of 0 stands for no value and shows the not-available string.
        return time == 0 ? getString(R.string.about_not_available)
                : mDateFormat.format(new Date(time));
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }
}
