package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation), which no registry serves.
 * A position in degrees; 0, 0 when there is no fix. Only the members that the app calls.
 */
public class BDLocation {

    private final double latitude;
    private final double longitude;

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
