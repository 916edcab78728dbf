/*
 * Wraps a Context and an Intent, optionally with a device MAC address and a characteristic UUID,
 * behind read-only getters.
 */
package com.mibenor.blelib;

import android.content.Context;
import android.content.Intent;

public class BroadcastEvent {

	private Context context;
	private Intent intent;
	private String mac;
	private String characteristicUUID;

	public BroadcastEvent(Context context, Intent intent, String mac, String characteristicUUID) {
		this.context = context;
		this.intent = intent;
		this.mac = mac;
		this.characteristicUUID = characteristicUUID;
	}
	
	/**
	 * Leaves mac and characteristicUUID null, so their getters return null for events built this
	 * way.
	 */
	public BroadcastEvent(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	public Context getContext() {
		return context;
	}

	public Intent getIntent() {
		return intent;
	}
	
	public String getMac() {
		return mac;
	}

	public String getCharacteristicUUID() {
		return characteristicUUID;
	}

}
