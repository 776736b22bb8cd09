/*
 * Pairs a numeric id with a threshold, both stored as doubles. It can be decoded by Gson or built
 * from a JSONObject, and both values can be changed through setters.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class MapDeviceTypes {

    @SerializedName("id")
    private double id;
    @SerializedName("threshold")
    private double threshold;

    public MapDeviceTypes() {
    }

    /**
     * Keys that are absent or not numeric become NaN here, and NaN never equals anything, so such
     * an id never matches with ==; through Gson the same fields stay at 0.0.
     */
    public MapDeviceTypes(JSONObject jsonObj) {
        this.id = jsonObj.optDouble("id");
        this.threshold = jsonObj.optDouble("threshold");
    }

    public double getId() {
        return id;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
}
