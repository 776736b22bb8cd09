/*
 * Placement data of a map: angle, center, corners, scale and two Size values; the primitive fields
 * read 0 when never set.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class MapAlign {
    private double angle;
    private LatLng center;
    private Corners corners;
    private double scale;

    public double getAngle() {
        return angle;
    }

    public LatLng getCenter() {
        return center;
    }

    public Corners getCorners() {
        return corners;
    }

    public double getScale() {
        return scale;
    }

    public Size getSize() {
        return size;
    }

    public Size getSizeInMeters() {
        return sizeInMeters;
    }

    private Size size;
    private Size sizeInMeters;
}
