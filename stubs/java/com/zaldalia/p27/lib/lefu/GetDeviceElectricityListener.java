package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.getDeviceElectricity.
 */
public interface GetDeviceElectricityListener {
    void onGetDeviceElectricitySucc(DeviceElectricity electricity);

    void onError(int errorCode, String errorMsg);
}
