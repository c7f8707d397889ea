package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener), which no registry serves.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
