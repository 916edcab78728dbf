/*
 * Holds BLE device names and the service and characteristic UUIDs as static string constants.
 */
package com.mibenor.blelib;

public class Constants {
	
	public static final String [] mDEVICE_NAME	= { "MAC", "MDA" };
	
	public static final String SERVICE_UUID 		= "0000ffe0-0000-1000-8000-00805f9b34fb";

	public static final String READ_CHARACTER 		="0000ffe1-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Same UUID as READ_CHARACTER, so reads and writes go through one characteristic.
	 */
	public static final String WRITE_CHARACTER 		= "0000ffe1-0000-1000-8000-00805f9b34fb";
	
	
}
