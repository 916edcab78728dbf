/*
 * Shows Bluetooth devices in the platform's two-line list item, with the device name on the first
 * line and its address on the second.
 */
package com.mibenor.demo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists Bluetooth devices, each as its name over its address.
 */
public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    @SuppressLint("MissingPermission")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills text1 from the item's text; both
        // lines are set again right after.
        View view = super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
