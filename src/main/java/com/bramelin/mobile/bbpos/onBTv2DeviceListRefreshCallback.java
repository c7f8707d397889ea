/*
 * Abstract callback receiving a scan result code and the list of Bluetooth devices found.
 */
package com.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public abstract class onBTv2DeviceListRefreshCallback {

   public abstract void callback(int resultCode, List<BluetoothDevice> foundDevices);
}
