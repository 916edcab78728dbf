/*
 * Wraps one BleDevice and sends byte frames to it through the FastBle BleManager singleton, using
 * the service and write characteristic from Constants; the same manager answers whether the device
 * is connected.
 */
package com.mibenor.blelib;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * The connected BLE AMP: frames written here go to its write characteristic.
 */
public class CubicBLEDevice {

	private static final String LOG_TAG = "MY_LOG_TAG";

	private final BleDevice bleDevice;

	public CubicBLEDevice(BleDevice bleDevice) {
		this.bleDevice = bleDevice;
	}

	public boolean isConnected() {
		return BleManager.getInstance().isConnected(bleDevice);
	}

	/**
	 * The write is asynchronous and its outcome is only logged as hex; the caller gets no result,
	 * and a failed frame is not sent again.
	 */
	public void writeValue(final byte[] data) {
		BleManager.getInstance().write(bleDevice, Constants.SERVICE_UUID, Constants.WRITE_CHARACTER, data,
				new BleWriteCallback() {
					@Override
					public void onWriteSuccess(int current, int total, byte[] justWrite) {
						Log.d(LOG_TAG, "writeValue:" + TransUtils.Bytes2Hex(justWrite, justWrite.length));
					}

					@Override
					public void onWriteFailure(BleException exception) {
						Log.d(LOG_TAG, "writeValue failed:" + TransUtils.Bytes2Hex(data, data.length));
					}
				});
	}
}
