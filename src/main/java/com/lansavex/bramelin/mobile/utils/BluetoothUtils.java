/*
 * Thin wrappers over the default Bluetooth adapter that report support and enabled state and
 * switch it on or off. Each returns false when the device has no adapter.
 */
package com.lansavex.bramelin.mobile.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {
    public static boolean isBluetoothSupported() {
	return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	return btAdapter != null ? btAdapter.isEnabled() : false;
    }

    public static boolean turnOnBluetooth() {
	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	// A true result means the switch-on request was accepted, not that the adapter is already on.
	return btAdapter != null ? btAdapter.enable() : false;
    }

    public static boolean turnOffBluetooth() {
	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	return btAdapter != null ? btAdapter.disable() : false;
    }
}
