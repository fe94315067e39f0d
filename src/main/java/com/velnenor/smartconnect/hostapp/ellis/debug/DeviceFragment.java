/*
 * Lists Bluetooth Low Energy devices found by a scan. When one is tapped, it stops scanning and
 * starts BLEConnectionService with that device's address. Scanning starts in onResume and stops in
 * onStop or on a tap, and an options menu item toggles it. Every start and stop goes through
 * bleScan, which keeps mScanning in step with the adapter's scan and arms a timeout on mHandler.
 * Results arrive through leScanCallback and are added to mBleDeviceAdapter on the UI thread, and
 * the menu title is rebuilt from mScanning whenever bleScan invalidates the menu.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Fragment to show bluetooth devices and when clicking on a device it shall
 * start the BLEConnectionService.
 */
public class DeviceFragment extends ListFragment {

    private BLEDeviceAdapter mBleDeviceAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from a scan start until its stop or timeout; the menu reads it to pick its title, and
     * bleScan reads it to skip a second start.
     */
    private boolean mScanning=false;
    private Handler mHandler;
    private static final int SCAN_TIMEOUT = 10000; // 10s
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can use it; because the instance is
     * retained, a rotation reattaches the fragment and this then holds the new activity.
     */
    private Activity mActivity;

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                byte[] scanRecord) {
            // onLeScan is not called on the UI thread, so the list adapter is changed only from a
            // runnable posted to it; rssi and scanRecord are ignored.
            mActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   mBleDeviceAdapter.add(device);
                   mBleDeviceAdapter.notifyDataSetChanged();
               }
           });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBleDeviceAdapter = new BLEDeviceAdapter(mActivity);
        setListAdapter(mBleDeviceAdapter);
        mHandler = new Handler();

        setRetainInstance(true); // Keep between screen rotation

        // Add the scan option to the config menu
        setHasOptionsMenu(true);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.debug_scan_menu, menu);

        // Show the title matching the current scan state
        if (mScanning){
            // Only the first menu item gets a title, so the scan toggle must stay first in
            // debug_scan_menu.
            menu.getItem(0).setTitle(R.string.debug_menu_stop);
        }
        else {
            menu.getItem(0).setTitle(R.string.debug_menu_scan);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        // Menu item clicked
        if(item.getItemId() == R.id.menu_debug_scan){
            if(mScanning){
                item.setTitle(R.string.debug_menu_scan);
                bleScan(false);
            }
            else {
                item.setTitle(R.string.debug_menu_stop);
                bleScan(true);
            }
        }
        else {
            // Returning false leaves any other item to the activity or other fragments.
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
        bleScan(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Scanning stops once the fragment is no longer visible, pairing with the start in
        // onResume.
        bleScan(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The scan stops before connecting; the tapped row holds a BluetoothDevice added by
        // leScanCallback, and its address goes to the service under the Address extra.
        bleScan(false);
        Intent intent = new Intent(mActivity, BLEConnectionService.class);
        intent.setAction("com.velnenor.smartconnect.hostapp.ellis.action.createConnection");
        intent.putExtra("Address",
                ((BluetoothDevice)l.getItemAtPosition(position)).getAddress());
        HostAppLog.d("Starting BLEConnectionService");
        mActivity.startService(intent);
    }

    private void bleScan(boolean enable){
        // A start while already scanning does nothing, so repeated starts do not stack scans or
        // timeouts.
        if(enable && !mScanning){
            // The timeout stops a scan still running after 10 s; stopping a scan removes it, so a
            // scan restarted meanwhile runs its own full 10 s.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mScanning){
                        mScanning = false;
                        mActivity.invalidateOptionsMenu();
                        mBluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }, SCAN_TIMEOUT);
            mActivity.invalidateOptionsMenu();
            mBleDeviceAdapter.clear();
            mScanning = true;

            mBluetoothAdapter.startLeScan(leScanCallback);
        }
        else if (!enable) {
            // The stop path runs even when no scan is active, and clearing every message on
            // mHandler also drops the pending timeout.
            mHandler.removeCallbacksAndMessages(null);
            mActivity.invalidateOptionsMenu();
            mScanning = false;
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
