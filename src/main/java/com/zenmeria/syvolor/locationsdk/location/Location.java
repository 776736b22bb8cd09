/*
 * Base fix handed to location listeners: a lat/long, a floor, an accuracy and a device type, plus
 * an outdoor flag that only subclasses set. The floor reaches callers through getFloor, which
 * hides it whenever the device type is 1.
 */
package com.zenmeria.syvolor.locationsdk.location;

import android.graphics.PointF;

public class Location {

    private LatLng coordinate;
    private Floor floor;
    private PointF points;
    private double accuracy;
    private int deviceType;
    /**
     * False unless a subclass sets it. The outdoor AlriRexLocation constructor does.
     */
    protected boolean isOutdoor = false;


    public Location(LatLng coordinate, Floor floor, double accuracy, int deviceType) {
        this.coordinate = coordinate;
        this.floor = floor;
        this.accuracy = accuracy;
        this.deviceType = deviceType;
    }

    public PointF getPoints() {
        return points;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public Floor getFloor() {
        // AlriRexAdapter stamps device type 1 on fixes taken while a lift beacon is near, so those
        // fixes report no floor even though one was stored.
        if (getDeviceType()==1)return null;
        return floor;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        // Leaves out the device type and outdoor flag, and prints the stored floor even when
        // getFloor would return null.
        return "Location{" +
                "coordinate=" + coordinate +
                ", floor=" + floor +
                ", accuracy=" + accuracy +
                '}';
    }

    public boolean isOutdoorLocation() {
        return isOutdoor;
    }
}
