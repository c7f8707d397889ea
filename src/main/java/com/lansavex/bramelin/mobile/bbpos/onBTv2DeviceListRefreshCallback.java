package com.lansavex.bramelin.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives scan results. When the scan fails to start, it gets code 39321 and a null list.
 */
public abstract class onBTv2DeviceListRefreshCallback {
    /**
     * callback method to handle scanned Bluetooth devices list result
     * @param i result code
     * @param list list of found bluetooth devices
     */
    public abstract void callback(int i, List<BluetoothDevice> list);
}
