/*
 * An immutable coordinate holder with public final fields; toString gives e.g.
 * "LCLatLng{latitude=22.3, longitude=114.2}" for logs.
 */
package com.garnoria.android.sdk.positioning;

/**
 * Latitude and longitude pair, in degrees.
 */
public class LCLatLng {

    public final double latitude;
    public final double longitude;

    public LCLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LCLatLng{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
