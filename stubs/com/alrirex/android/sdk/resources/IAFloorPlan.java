/*
 * Stand-in for the alrirex indoor SDK's floor plan (a closed outside SDK): an image placed on the
 * map by its corners.
 */
package com.alrirex.android.sdk.resources;

import android.graphics.PointF;

public class IAFloorPlan {
    private final String id;
    private final String name;
    private final String url;
    private final int floorLevel;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private final float widthMeters;
    private final float heightMeters;
    private final float bearing;
    private final IALatLng center;
    private final IALatLng topLeft;
    private final IALatLng bottomLeft;
    private final IALatLng topRight;
    private final IALatLng bottomRight;

    public IAFloorPlan(String id, String name, String url, int floorLevel, int bitmapWidth, int bitmapHeight,
                       float widthMeters, float heightMeters, float bearing, IALatLng center,
                       IALatLng topLeft, IALatLng bottomLeft, IALatLng topRight, IALatLng bottomRight) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.floorLevel = floorLevel;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.widthMeters = widthMeters;
        this.heightMeters = heightMeters;
        this.bearing = bearing;
        this.center = center;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
    }

    /** The image pixel at a position: the position in the frame of the top-left, top-right and bottom-left corners. */
    public PointF coordinateToPoint(IALatLng point) {
        double ax = topRight.longitude - topLeft.longitude, ay = topRight.latitude - topLeft.latitude;
        double bx = bottomLeft.longitude - topLeft.longitude, by = bottomLeft.latitude - topLeft.latitude;
        double px = point.longitude - topLeft.longitude, py = point.latitude - topLeft.latitude;
        double det = ax * by - ay * bx;
        double u = (px * by - py * bx) / det;
        double v = (ax * py - ay * px) / det;
        return new PointF((float) (u * bitmapWidth), (float) (v * bitmapHeight));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public float getWidthMeters() {
        return widthMeters;
    }

    public float getHeightMeters() {
        return heightMeters;
    }

    public float getBearing() {
        return bearing;
    }

    public IALatLng getCenter() {
        return center;
    }

    public IALatLng getTopLeft() {
        return topLeft;
    }

    public IALatLng getBottomLeft() {
        return bottomLeft;
    }

    public IALatLng getTopRight() {
        return topRight;
    }

    public IALatLng getBottomRight() {
        return bottomRight;
    }
}
