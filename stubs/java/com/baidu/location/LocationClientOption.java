package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's request options (com.baidu.location.LocationClientOption), which no
 * registry serves. LocationClient reads the scan span; mode, coordinate type and address change nothing here.
 */
public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    /** Interval between fixes in ms; below 1000 a single fix is reported. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
    }
}
