/*
 * Part of the stand-in for the FastBle library (com.clj.fastble), which no registry here serves:
 * a device found by BleManager.scan, with what its advertisement said.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public BleDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    /**
     * The name comes from the advertisement when it has one; FastBle's getName gives the device's
     * own name.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
