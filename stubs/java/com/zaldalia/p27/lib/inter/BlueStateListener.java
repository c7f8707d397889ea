package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

/**
 * Stand-in for the P27 reader SDK (not available here): search and connection events of
 * BlueManager (scan: 1 found, 0 finished; connection: 1 connected, 0 failed, other lost).
 */
public interface BlueStateListener {
    void scanDeviceState(int state, DcBleDevice device);

    void conDeviceState(int state, DcBleDevice device);

    void deviceNoConnect();
}
