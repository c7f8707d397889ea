package com.bramelin.okhttp.responseBean;

import android.support.annotation.DrawableRes;

import java.io.Serializable;

/**
 * Serializable item for device lists: a drawable resource id, a device type name and a view type
 * int, reached through getters and setters.
 */
public class DeviceInfoBean implements Serializable {
    private int imageRes;
    private String deviceType;
    private int viewType;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(@DrawableRes int imageRes) {
        this.imageRes = imageRes;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

}
