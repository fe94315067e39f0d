/*
 * A ListFragment that shows a fixed list of debug entries, each pairing a label with a numeric ID
 * from 0 to 14. A click looks the entry up by position and dispatches on its ID: it opens a
 * fragment, activity or dialog, starts BLEConnectionService with a disconnect action, or sends an
 * action Intent through ThreadManager.sendClientCommand. The dialogs get this fragment as their
 * target, and change_mode, setGoal and forceCrash turn a chosen value into a further command.
 * onAttach must run before onCreate, because onCreate uses the stored activity to build the
 * adapter, read a string and reach the application.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogActivity;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * The main list of the debug activity.
 */
public class DebugFragment extends ListFragment {

    /**
     * Set in onAttach; the framework calls onAttach before onCreate, so onCreate can rely on it.
     */
    private Activity mActivity;

    /**
     * Each item carries its own ID, and click handling switches on that ID rather than on the row
     * position.
     */
    private ArrayAdapter<DebugListItem> mDebugAdapter;

    private EllisAppCore mEllisAppCore;

    private ThreadManager mThreadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup array adapter
        mDebugAdapter = new ArrayAdapter<DebugListItem>(mActivity, android.R.layout.simple_list_item_1) {
            // Reuses convertView when the list supplies one, caching the row's TextView in the
            // view tag so recycled rows skip findViewById.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                //debug list item for current position
                DebugListItem listItem = (DebugListItem) getListView().getItemAtPosition(position);

                View view;
                TextView text;

                // A new row is inflated and its TextView is stored as the tag; a recycled row gets
                // the TextView back from that tag.
                if (convertView == null) {
                    view = View.inflate(mActivity, android.R.layout.simple_list_item_1, null);
                    text = (TextView) view.findViewById(android.R.id.text1);
                    view.setTag(text);
                } else {
                    view = convertView;
                    text = (TextView) view.getTag();
                }

                text.setText(listItem.getItemName());

                return view;
            }
        };

        // The list is filled before the adapter is attached, so the first layout already shows
        // every entry.
        fillDebugList();
        setListAdapter(mDebugAdapter);
        mEllisAppCore = ((EllisAppCore) mActivity.getApplication());
        mThreadManager = ThreadManager.getInstance(mActivity);
    }

    /**
     * The IDs given here must match the case labels in onListItemClick and the 4–14 connection
     * range checked there; adding an entry means updating both.
     */
    private void fillDebugList() {
        mDebugAdapter.add(new DebugListItem("Connect", 0));
        mDebugAdapter.add(new DebugListItem("Disconnect", 1));
        mDebugAdapter.add(new DebugListItem("Send Log", 2));
        mDebugAdapter.add(new DebugListItem(getString(R.string.lifelog_title), 3));
        mDebugAdapter.add(new DebugListItem("Get Protocol Version", 4));
        mDebugAdapter.add(new DebugListItem("Get Mode", 5));
        mDebugAdapter.add(new DebugListItem("Get current Time", 6));
        mDebugAdapter.add(new DebugListItem("Change Mode", 7));
        mDebugAdapter.add(new DebugListItem("Send Factory reset", 8));
        mDebugAdapter.add(new DebugListItem("Send notification", 9));
        mDebugAdapter.add(new DebugListItem("Get Battery Level", 10));
        mDebugAdapter.add(new DebugListItem("Set Step Goal", 11));
        mDebugAdapter.add(new DebugListItem("Force Accessory Crash", 12));
        mDebugAdapter.add(new DebugListItem("Acc debug", 13));
        // The hardware type is read once, when the list is built; ID 14 has no case, so a click on
        // it while connected only logs the ID.
        mDebugAdapter.add(new DebugListItem("Hardware type: " + Utils.getDeviceHardwareType(mActivity),
                14));

        mDebugAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item is looked up by position, but its stored ID decides the action.
        DebugListItem debugListItem = (DebugListItem) l.getItemAtPosition(position);

        //All DebugListItems after the life log item need to be connected to the accessory to work.
        boolean connectionRequired = debugListItem.getID() > 3 
                && debugListItem.getID() < 15;

        // IDs 4 through 14 need a connection: ID 3 (life log) opens while disconnected, while ID 4
        // shows the toast and sends nothing. IDs 0–3 are never blocked.
        if (connectionRequired && !mEllisAppCore.isConnected()) {
            Toast.makeText(mActivity, R.string.debug_toast_not_connected, Toast.LENGTH_SHORT).show();
        } else {

            switch (debugListItem.getID()) {
                case 0:
                    // The cast on the next line needs this fragment to be hosted by DebugActivity;
                    // any other host throws ClassCastException.
                    DeviceFragment deviceFragment = new DeviceFragment();
                    ((DebugActivity) mActivity).showFragment(deviceFragment);
                    break;
                case 2:
                    Utils.showDialogFragment(getFragmentManager(), ShareLogProgressDialog.newInstance(),
                            ShareLogProgressDialog.TAG);
                    break;
                case 1:
                    // Disconnect starts BLEConnectionService with an action string directly
                    // instead of going through ThreadManager.
                    Intent intent = new Intent(mActivity, BLEConnectionService.class);
                    intent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.disconnect");
                    mActivity.startService(intent);
                    break;
                case 3:
                    Intent lifeLogAct = new Intent(mActivity, LifeLogActivity.class);
                    startActivity(lifeLogAct);
                    break;
                case 4:
                    Intent getVersionIntent = new Intent("action.get_protocol_version");
                    // The query commands (IDs 4, 5, 6, 8 and 10) set show_in_debug_dialog to true;
                    // change_mode, setGoal and forceCrash send their commands without it.
                    getVersionIntent.putExtra("show_in_debug_dialog", true);
                    mThreadManager.sendClientCommand(getVersionIntent);
                    break;
                case 5:
                    Intent getModeIntent = new Intent("action.get_mode");
                    getModeIntent.putExtra("show_in_debug_dialog", true);
                    mThreadManager.sendClientCommand(getModeIntent);
                    break;
                case 6:
                    Intent getCurrentTimeIntent = new Intent("action.get_current_time");
                    getCurrentTimeIntent.putExtra("show_in_debug_dialog", true);
                    mThreadManager.sendClientCommand(getCurrentTimeIntent);
                    break;
                case 7:
                    DebugModeDialog changeModeDialog = DebugModeDialog.getInstance();
                    // Setting the target fragment lets the dialog reach this fragment through
                    // getTargetFragment; request code 0 is not read anywhere in this class.
                    changeModeDialog.setTargetFragment(this, 0);
                    changeModeDialog.show(getFragmentManager(), "DebugModeDialog");
                    break;
                case 8:
                    Intent factoryReset = new Intent("action.send_factory_reset");
                    factoryReset.putExtra("show_in_debug_dialog", true);
                    mThreadManager.sendClientCommand(factoryReset);
                    break;
                case 9:
                    // start intent
                    Intent notificationActIntent =  new Intent(mActivity, NotificationActivity.class);
                    mActivity.startActivity(notificationActIntent);
                    break;
                case 10:
                    Intent getBatteryIntent = new Intent("action.get_battery_status");
                    getBatteryIntent.putExtra("show_in_debug_dialog", true);
                    mThreadManager.sendClientCommand(getBatteryIntent);
                    break;
                case 11:
                    DebugGoalDialog goalDialog = DebugGoalDialog.getInstance();
                    goalDialog.setTargetFragment(this, 0);
                    goalDialog.show(getFragmentManager(), "DebugGoalDialog");
                    break;
                case 12:
                    DebugForceCrash forceCrashDialog = DebugForceCrash.getInstance();
                    forceCrashDialog.setTargetFragment(this, 0);
                    forceCrashDialog.show(getFragmentManager(), "ControlPointDialog");
                    break;
                case 13:
                    Intent accDebugIntent = new Intent(mActivity, DebugAcc.class);
                    startActivity(accDebugIntent);
                    break;
                default:
                    HostAppLog.d("DebugFragment.onListItemClick: unknown debug list item clicked id: %d", debugListItem.getID());
                    break;
            }
        }
    }

    /**
     * Method used by DebugModeDialog when a new mode have been selected.
     *
     * @param mode The new mode
     */
    public void change_mode(int mode) {
        // The mode is forwarded as an int "mode" extra without any range check.
        HostAppLog.d("Got change mode: " + mode);
        Intent intent = new Intent("action.send_mode_change");
        intent.putExtra("mode", mode);
        mThreadManager.sendClientCommand(intent);
    }

    /**
     * Sends the goal as the "user_step_goal" extra; no bounds are applied here.
     */
    public void setGoal(int goal) {
        HostAppLog.d("Got goal to set: %d", goal);
        Intent intent = new Intent("action.send_set_user_target");
        intent.putExtra("user_step_goal", goal);
        mThreadManager.sendClientCommand(intent);
    }

    /**
     * The force-crash command carries only its action string and no extras.
     */
    public void forceCrash() {
        Intent intent = new Intent("action.send_force_accessory_crash");
        mThreadManager.sendClientCommand(intent);
    }

    /**
     * Represents an item that can be selected.
     */
    private static class DebugListItem {

        private String mItemName;

        private int mId;

        /**
         * The label and ID are fixed at construction and have no setters.
         */
        public DebugListItem(String itemName, int id) {
            mItemName = itemName;
            mId = id;
        }

        public String getItemName() {
            return mItemName;
        }

        public int getID() {
            return mId;
        }

    }

}
