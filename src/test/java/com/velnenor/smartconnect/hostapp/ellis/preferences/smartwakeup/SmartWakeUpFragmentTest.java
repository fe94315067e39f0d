/*
 * Drives the smart wake-up alarm list and its editor inside the main settings screen, with the
 * band connected and alarms stored through SmartWakeUpAlarmProvider. setUp opens the alarm header
 * and keeps the controller, the activity, the fragment and a helper that reads stored alarms from
 * the provider. Tests edit through the screen's time, repeat and interval controls, confirm with
 * the Done view, go back to the list, and then compare the stored alarms. The list fills after a
 * wait, so the helpers wait for its row count before building rows. The second test also recreates
 * the activity, after which mScreen and mAlarms must be fetched again.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.ActionMode;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database.SmartWakeUpAlarmProvider;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpConfirmDeleteFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpIntervalFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpReplaceFragment;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.dialogs.SmartWakeUpRepeatFragment;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmartWakeUpFragmentTest {

    /**
     * The controller is kept so that the second test can recreate the activity while a dialog is
     * open.
     */
    private ActivityController<MainPreferences> mController;
    private MainPreferences mScreen;
    private SmartWakeUpFragment mAlarms;
    private SmartWakeUpHelper mHelper;

    @Before
    public void setUp() {
        // The provider is registered before the helper is built, and the app is connected before
        // the screen is set up.
        Host.ownProvider(SmartWakeUpAlarmProvider.AUTHORITY);
        mHelper = new SmartWakeUpHelper(Host.context());
        ((EllisAppCore) Host.context()).setConnectionState(true);
        mController = Robolectric.buildActivity(MainPreferences.class).setup();
        mScreen = Screens.openHeader(mController.get(), R.id.header_smartband_alarm_settings);
        mAlarms = (SmartWakeUpFragment) Screens.fragment(mScreen);
    }

    /**
     * Waits until the list shows the expected number of rows, then asserts the count, so a list
     * that never matches still fails here.
     */
    private ListView alarmList(int rows) throws InterruptedException {
        ListView list = (ListView) mAlarms.getView().findViewById(android.R.id.list);
        Screens.waitFor(() -> list.getAdapter().getCount() == rows);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    /**
     * The expected count comes from the stored alarms, so a row is only built once the list
     * matches the provider.
     */
    private View row(int position) throws InterruptedException {
        ListView list = alarmList(mHelper.getSmartWakeUpAlarms().length);
        return list.getAdapter().getView(position, null, list);
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) Screens.dialog(mScreen, tag).getDialog();
    }

    /**
     * Clicks a dialog list entry by position, then idles so the choice is applied before the next
     * step.
     */
    private void click(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position,
                position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the time to timeHour:15, toggles each listed repeat position in turn, confirms, then
     * picks the interval at the given position.
     */
    private void edit(int timeHour, int[] days, int interval) {
        mScreen.findViewById(R.id.smart_wake_up_set_time).performClick();
        TimePickerDialog time = (TimePickerDialog) Screens.dialog(mScreen, "time_picker_dialog")
                .getDialog();
        time.updateTime(timeHour, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mScreen.findViewById(R.id.smart_wake_up_set_repeat).performClick();
        AlertDialog repeat = dialog(SmartWakeUpRepeatFragment.TAG);
        for (int day : days) {
            click(repeat, day);
        }
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mScreen.findViewById(R.id.smart_wake_up_set_smart_interval).performClick();
        click(dialog(SmartWakeUpIntervalFragment.TAG), interval);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Done saves, idling lets the save finish, and back returns to the alarm list.
     */
    private void done() {
        mScreen.getActionBar().getCustomView().performClick();
        ShadowLooper.idleMainLooper();
        Screens.back(mScreen);
    }

    /**
     * A day counts as grey when a ForegroundColorSpan covers its name in the repeat summary.
     */
    private static boolean grey(Spanned text, String day) {
        int start = text.toString().indexOf(day);
        return text.getSpans(start, start + day.length(), ForegroundColorSpan.class).length > 0;
    }

    @Test
    public void addsAnAlarmWithItsTimeDaysAndInterval() throws InterruptedException {
        // Two alarms are already stored at the start.
        alarmList(2);
        shadowOf(mScreen).clickMenuItem(R.id.menu_add_alarm);
        ShadowLooper.idleMainLooper();
        // Monday and Wednesday, the third interval.
        edit(5, new int[]{0, 2}, 2);

        Spanned days = (Spanned) ((TextView) mScreen.findViewById(
                R.id.smart_wake_up_set_repeat_summary)).getText();
        // All seven days are always listed; the chosen ones are those left without the grey span.
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", days.toString());
        assertTrue(grey(days, "Tue"));
        assertFalse(grey(days, "Wed"));
        assertTrue(grey(days, "Sun"));
        assertEquals("30 minutes", ((TextView) mScreen.findViewById(
                R.id.smart_wake_up_set_smart_interval_summary)).getText().toString());

        done();
        // The new alarm is stored third, after the two existing ones.
        SmartWakeUpAlarm added = mHelper.getSmartWakeUpAlarms()[2];
        assertEquals(5, added.getHour());
        assertEquals(15, added.getMinute());
        // Repeat positions 0 and 2 are stored as 2 | 8.
        assertEquals(2 | 8, added.getRepeat());
        assertEquals(30, added.getSmartInterval());
        assertTrue(added.isEnabled());
        // The title shows the wake-up window: 30 minutes of interval before 5:15 gives 4:45.
        assertEquals("4:45 AM – 5:15 AM", ((TextView) row(2).findViewById(android.R.id.title))
                .getText().toString());
    }

    @Test
    public void enablesReplacesOverlappingAlarmsAndDeletes() throws InterruptedException {
        ((Switch) row(0).findViewById(R.id.switchWidget)).setChecked(true);
        // The first alarm, turned on with its switch, is saved at once.
        assertTrue(mHelper.getSmartWakeUpAlarms()[0].isEnabled());

        // The weekend alarm moved to 07:15 on Mondays overlaps the enabled weekday one.
        row(1).findViewById(R.id.header_setting).performClick();
        ShadowLooper.idleMainLooper();
        // Toggling positions 5 and 6 clears the weekend and 0 adds Monday, leaving a repeat of 2
        // at 7:15.
        edit(7, new int[]{0, 5, 6}, 2);
        done();
        // Confirming the replace dialog turns off the overlapping first alarm and keeps the edited
        // one enabled.
        dialog(SmartWakeUpReplaceFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        Screens.back(mScreen);
        SmartWakeUpAlarm[] alarms = mHelper.getSmartWakeUpAlarms();
        assertFalse(alarms[0].isEnabled());
        assertTrue(alarms[1].isEnabled());
        assertEquals(7, alarms[1].getHour());
        assertEquals(2, alarms[1].getRepeat());

        // Turned on again, the weekday alarm overlaps the Monday one; the screen turns before
        // the user chooses to replace it.
        ((Switch) row(0).findViewById(R.id.switchWidget)).setChecked(true);
        // The replace dialog raised by the switch outlives the recreation. The fragment is fetched
        // again so later steps read the new one.
        mScreen = mController.recreate().get();
        mAlarms = (SmartWakeUpFragment) Screens.fragment(mScreen);
        dialog(SmartWakeUpReplaceFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        alarms = mHelper.getSmartWakeUpAlarms();
        // This time replacing swaps the two: the first alarm is on and the second off.
        assertTrue(alarms[0].isEnabled());
        assertFalse(alarms[1].isEnabled());

        // A long click starts selection with that row selected. The action mode is read from the
        // fragment's mActionMode field.
        row(0).findViewById(R.id.header_setting).performLongClick();
        ShadowLooper.idleMainLooper();
        ActionMode selection = ReflectionHelpers.getField(mAlarms, "mActionMode");
        selection.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        dialog(SmartWakeUpConfirmDeleteFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        alarms = mHelper.getSmartWakeUpAlarms();
        // Deleting the selected first alarm leaves only the 7:15 one.
        assertEquals(1, alarms.length);
        assertEquals(7, alarms[0].getHour());
        alarmList(1);

        // Marking all selects the alarms off the screen too, and delete removes them all.
        for (int hour = 10; hour < 18; hour++) {
            // Eight more alarms are saved straight through the helper, one for each hour from 10
            // to 17, making nine in all.
            mHelper.saveSmartWakeUpAlarm(new SmartWakeUpAlarm(0, 0, false, hour, 0, 30, 0, 1));
        }
        row(0).findViewById(R.id.header_setting).performLongClick();
        ShadowLooper.idleMainLooper();
        selection = ReflectionHelpers.getField(mAlarms, "mActionMode");
        // Tapping the count in the selection bar opens the marking menu, whose listener is then
        // called with Mark all.
        selection.getCustomView().findViewById(R.id.select_item_num_text).performClick();
        PopupMenu marks = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(marks).getOnMenuItemClickListener()
                .onMenuItemClick(marks.getMenu().findItem(R.id.menu_mark_all));
        selection.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        dialog(SmartWakeUpConfirmDeleteFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        // All nine alarms are deleted, including those the list never built rows for.
        assertEquals(0, mHelper.getSmartWakeUpAlarms().length);
    }
}
