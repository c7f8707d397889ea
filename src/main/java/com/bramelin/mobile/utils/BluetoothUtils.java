/*
 * Queries and toggles the default Bluetooth adapter; each method returns false when there is no
 * adapter.
 */
package com.bramelin.mobile.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {
	public static boolean isBluetoothSupported() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return btAdapter != null;
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return btAdapter != null ? btAdapter.isEnabled() : false;
	}

	public static boolean turnOnBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() and disable() only start the change, so true means the request was accepted,
		// not that the adapter has already switched.
		return btAdapter != null ? btAdapter.enable() : false;
	}

	public static boolean turnOffBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return btAdapter != null ? btAdapter.disable() : false;
	}
}
