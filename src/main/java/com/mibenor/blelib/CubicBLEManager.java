package com.mibenor.blelib;

/**
 * Holds the BLE AMP that DebugActivity connected, for the screens that send to it directly.
 */
public class CubicBLEManager {

	/**
	 * Null until it is assigned; check it before writing.
	 */
	public CubicBLEDevice cubicBLEDevice;
}
