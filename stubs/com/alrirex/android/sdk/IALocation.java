/*
 * Stand-in for the alrirex indoor SDK's fix (a closed outside SDK): the values a fix carries.
 */
package com.alrirex.android.sdk;

public class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final double altitude;
    private final float bearing;
    private final Integer floorLevel;
    private final Float floorCertainty;
    private final IARegion region;
    private final long time;

    /** floorLevel and floorCertainty are null when the fix has none. */
    public IALocation(double latitude, double longitude, float accuracy, double altitude, float bearing,
                      Integer floorLevel, Float floorCertainty, IARegion region, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.bearing = bearing;
        this.floorLevel = floorLevel;
        this.floorCertainty = floorCertainty;
        this.region = region;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean hasFloorLevel() {
        return floorLevel != null;
    }

    public int getFloorLevel() {
        return floorLevel == null ? 0 : floorLevel;
    }

    public boolean hasFloorCertainty() {
        return floorCertainty != null;
    }

    public float getFloorCertainty() {
        return floorCertainty == null ? 0f : floorCertainty;
    }

    public IARegion getRegion() {
        return region;
    }

    public long getTime() {
        return time;
    }
}
