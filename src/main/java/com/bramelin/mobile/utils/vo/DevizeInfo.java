/*
 * Serializable holder for one device: its DevizeType and DevizeMode, a separate device type
 * string, an id, a name, Android color and drawable resource ids, and an int view type. Most
 * fields have plain accessors; devizeMode, devizeType, id and name are also public.
 */
package com.bramelin.mobile.utils.vo;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import java.io.Serializable;

public class DevizeInfo implements Serializable {
    /**
     * Holds a color resource id, not a color value, and is 0 until set.
     */
    @ColorRes
    private int bgColor;
    public DevizeMode devizeMode;
    public DevizeType devizeType;
    /**
     * Nothing here keeps this string in step with the devizeType enum.
     */
    private String deviceType;
    public String id;
    @DrawableRes
    private int imageRes;
    public String name;
    private int viewType;

    public DevizeInfo() {
    }

    /**
     * Sets only type and mode; the other fields keep their defaults of null or 0.
     */
    public DevizeInfo(DevizeType devizeType, DevizeMode devizeMode) {
        this.devizeType = devizeType;
        this.devizeMode = devizeMode;
    }

    public int getBgColor() {
        return this.bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getImageRes() {
        return this.imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public DevizeType getDevizeType() {
        return this.devizeType;
    }

    public void setDevizeType(DevizeType devizeType) {
        this.devizeType = devizeType;
    }

    public DevizeMode getDevizeMode() {
        return this.devizeMode;
    }

    public void setDevizeMode(DevizeMode devizeMode) {
        this.devizeMode = devizeMode;
    }

    public int getViewType() {
        return this.viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
