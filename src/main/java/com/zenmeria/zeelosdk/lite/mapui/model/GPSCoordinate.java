/*
 * Latitude and longitude pair, filled either by Gson from "lat" and "lng" or from an org.json
 * JSONObject.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class GPSCoordinate {

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lng")
    private double longitude;

    public GPSCoordinate() {
    }

    /**
     * optDouble yields NaN for a missing or non-numeric key, whereas Gson leaves 0.0; a null
     * jsonObj throws NullPointerException.
     */
    public GPSCoordinate(JSONObject jsonObj) {
        this.latitude = jsonObj.optDouble("lat");
        this.longitude = jsonObj.optDouble("lng");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
