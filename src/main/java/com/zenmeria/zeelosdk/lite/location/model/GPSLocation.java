/*
 * Mutable value object for one position fix: latitude and longitude, an hk coordinate pair, a
 * floor level, horizontal accuracy, and a direction with its accuracy. Each field is a double that
 * starts at 0.0 and changes only through its setter. An unset field therefore reads the same as a
 * real zero.
 */
package com.zenmeria.zeelosdk.lite.location.model;

public class GPSLocation {

    private double latitude;
    private double longitude;
    private double hkE;
    private double hkN;
    /**
     * Held as a double here, while Location keeps its floor level as an int. Copying across needs
     * an explicit cast, which drops any fraction: 2.0 becomes 2 and 1.5 becomes 1.
     */
    private double floorlevel;
    private double horizontalAccuracy;
    private double direction;
    private double directionAccuracy;

    public GPSLocation() {
    }

    public double getLatitude() {
        return latitude;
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

    public double getFloorlevel() {
        return floorlevel;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public double getDirection() {
        return direction;
    }

    public double getDirectionAccuracy() {
        return directionAccuracy;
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

    public void setFloorlevel(double floorlevel) {
        this.floorlevel = floorlevel;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public void setDirectionAccuracy(double directionAccuracy) {
        this.directionAccuracy = directionAccuracy;
    }

    @Override
    public String toString() {
        // Prints all eight fields in declaration order.
        return "GPSLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", hkE=" + hkE +
                ", hkN=" + hkN +
                ", floorlevel=" + floorlevel +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", direction=" + direction +
                ", directionAccuracy=" + directionAccuracy +
                '}';
    }
}
