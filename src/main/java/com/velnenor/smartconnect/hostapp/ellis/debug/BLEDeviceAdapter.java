package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of the Bluetooth devices found by a scan, each once, showing its name and address.
 */
public class BLEDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    private final Context mContext;

    public BLEDeviceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
        mContext = context;
    }

    /**
     * Adds a device unless it is already listed; devices are equal when their addresses are.
     */
    @Override
    public void add(BluetoothDevice device) {
        // getPosition searches the list with equals, one pass per add. addAll and insert do not go
        // through this check.
        if (getPosition(device) < 0) {
            super.add(device);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated only when no view is given to reuse; text1 shows the name, which can be
            // null, and text2 the address.
            view = View.inflate(mContext, android.R.layout.simple_list_item_2, null);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
