/*
 * Mutable record for one computed position: coordinates, the hk pair, floor name and level,
 * outdoor state, geofence id and name, certainty, accuracy, direction, and a coverage-area flag.
 * Every field changes only through its own setter, with one exception: setOutDoor also rewrites
 * coverageArea. Reference fields start as null and numeric fields start at zero.
 */
package com.zenmeria.zeelosdk.lite.location.model;

public class Location {
    private double latitude;
    private double longitude;
    private double hkE;
    private double hkN;
    private String floorName;
    private int floorLevel;
    /**
     * Starts false, and coverageArea also starts false. A fresh Location therefore reports neither
     * outdoor nor in coverage until setOutDoor or setCoverageArea is called.
     */
    private boolean isOutDoor = false;
    private String geofenceId;
    private String geofenceName;
    private double certainty;
    private double horizontalAccuracy;
    private double direction;
    /**
     * Derived from isOutDoor by setOutDoor, but setCoverageArea can also set it directly, so
     * whichever of the two setters runs last wins.
     */
    private boolean coverageArea;

    public Location() {

    }

    public double getLatitude() {
        return latitude;
    }

    public double getCertainty() {
        return certainty;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getHkE() {
        return hkE;
    }

    public double getHkN() {
        return hkN;
    }

    public String getFloorName() {
        return floorName;
    }


    public String getGeofenceId() {
        return geofenceId;
    }

    public String getGeofenceName() {
        return geofenceName;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }


    public double getDirection() {
        return direction;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setHkE(double hkE) {
        this.hkE = hkE;
    }

    public void setHkN(double hkN) {
        this.hkN = hkN;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setFloorLevel(int floorLevel) {
        this.floorLevel = floorLevel;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setGeofenceName(String geofenceName) {
        this.geofenceName = geofenceName;
    }

    public void setCertainty(double certainty) {
        this.certainty = certainty;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public boolean isCoverageArea() {
        return coverageArea;
    }

    public void setCoverageArea(boolean coverageArea) {
        this.coverageArea = coverageArea;
    }

    public boolean isOutDoor() {
        return isOutDoor;
    }

    public void setOutDoor(boolean outDoor) {
        this.isOutDoor = outDoor;
        // Keeps the two flags opposite: setOutDoor(true) gives coverageArea false, and
        // setOutDoor(false) gives true. A later setCoverageArea call can override this; for
        // example, setOutDoor(true) followed by setCoverageArea(true) leaves both true. Call
        // setOutDoor first when both are set.
        coverageArea = !outDoor;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", hkE=" + hkE +
                ", hkN=" + hkN +
                ", floorName='" + floorName + '\'' +
                ", floorLevel=" + floorLevel +
                ", isOutDoor=" + isOutDoor +
                ", geofenceId='" + geofenceId + '\'' +
                ", geofenceName='" + geofenceName + '\'' +
                ", certainty=" + certainty +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", direction=" + direction +
                ", coverageArea=" + coverageArea +
                '}';
    }
}
