/*
 * Describes one map image by an image string, an integer width and height, a version string, and a
 * float threshold and zoom level, all filled by Gson from snake_case keys.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable lets an instance travel as an Intent or Bundle extra; every field is a primitive or
 * a String, so it serializes with no extra handling.
 */
public class MapImage implements Serializable {

    @SerializedName("height")
    private int height;
    @SerializedName("image")
    private String image;
    @SerializedName("threshold")
    private float threshold;
    @SerializedName("version")
    private String version;
    @SerializedName("width")
    private int width;
    /**
     * zoom_level is the only key whose name differs from its field name.
     */
    @SerializedName("zoom_level")
    private float zoomLevel;

    public int getHeight() {
        return height;
    }

    public String getImage() {
        return image;
    }

    public float getThreshold() {
        return threshold;
    }

    public String getVersion() {
        return version;
    }

    public int getWidth() {
        return width;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
