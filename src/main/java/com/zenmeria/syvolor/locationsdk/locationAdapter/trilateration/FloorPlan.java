/*
 * Holds a floor plan image's size and its placement on the earth, filled either by the constructor
 * or by Gson from the JSON keys named in the annotations. GeoConversion reads the corners, width,
 * height and rotation to map between pixels and latitude/longitude.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.google.gson.annotations.SerializedName;

public class FloorPlan {

    @SerializedName(value = "identifier")
    private String identifier;

    /**
     * Without an annotation, Gson matches this field by its own name.
     */
    private String name;

    /**
     * In pixels; GeoConversion divides by width and height, so a zero size gives non-finite
     * scales.
     */
    @SerializedName(value = "width")
    private int width;

    @SerializedName(value = "height")
    private int height;

    /**
     * Degrees, applied clockwise about the image centre by GeoConversion.
     */
    @SerializedName(value = "geo_rotation")
    private double rotation;

    @SerializedName(value = "level")
    private int level;

    /**
     * GeoConversion takes these two corners as the unrotated image's top right and bottom left,
     * and uses their midpoint as the centre.
     */
    @SerializedName(value = "north_east")
    private LatLng northEast;

    @SerializedName(value = "south_west")
    private LatLng southWest;

    @SerializedName(value = "pixel_per_meter")
    private double pixelPerMeter;

    public FloorPlan(String identifier, String name, int width, int height, double rotation, int level, LatLng northEast, LatLng southWest, double pixelPerMeter) {
        this.identifier = identifier;
        this.name = name;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.level = level;
        this.northEast = northEast;
        this.southWest = southWest;
        this.pixelPerMeter = pixelPerMeter;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public double getRotation() {
        return rotation;
    }

    public int getLevel() {
        return level;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public double getPixelPerMeter() {
        return pixelPerMeter;
    }
}
