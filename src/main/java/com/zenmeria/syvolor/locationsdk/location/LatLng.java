/*
 * Holds one fixed position that Gson maps to and from JSON.
 */
package com.zenmeria.syvolor.locationsdk.location;

import com.google.gson.annotations.SerializedName;

/**
 * A WGS84 latitude and longitude in degrees.
 */
public class LatLng {
    /**
     * JSON uses the short keys "lat" and "lng" rather than the field names.
     */
    @SerializedName(value = "lat")
    private double latitude;

    @SerializedName(value = "lng")
    private double longitude;

    public LatLng(double latitude, double longitude) {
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
