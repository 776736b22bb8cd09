/*
 * Venue with its beacons, center, id, name, a polygon stored as lists of numbers, and a radius.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

import java.util.List;

public class Venue {

    private List<Beacon> beacons;
    private LatLng center;
    private String id;
    private String name;
    private List<List<Double>> polygon;
    private double radius;

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public LatLng getCenter() {
        return center;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<List<Double>> getPolygon() {
        return polygon;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Builds a separate LatLng from center's coordinates instead of returning center itself; a
     * null center throws NullPointerException.
     */
    public LatLng coordinate() {
        return new LatLng(center.getLat(), center.getLng());
    }
}
