package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.util.Pair;

import com.zenmeria.syvolor.locationsdk.location.LatLng;

/**
 * Converts between latitude/longitude and pixels on a floor plan image. The image is placed on the
 * earth by its north-east and south-west corners (of the unrotated image: top right and bottom
 * left), turned clockwise by the rotation in degrees about its centre. Pixel y grows downwards.
 * Distances are taken on a local flat plane about the centre, which holds over a building.
 */
public class GeoConversion {
    private static final double METRES_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

    public static LatLng convertPointToLatLng(FloorPlan floorPlan, double px, double py) {
        // The corners are sent as [[neLat, neLng], [swLat, swLng]]. This order must match the
        // native side, and neither corner may be null.
        Pair<Double, Double> latlng = nativeConvertPointToLatLng(
                px,
                py,
                new double[][]{
                        new double[]{
                                floorPlan.getNorthEast().getLatitude(),
                                floorPlan.getNorthEast().getLongitude()
                        },
                        new double[]{
                                floorPlan.getSouthWest().getLatitude(),
                                floorPlan.getSouthWest().getLongitude()
                        }
                },
                floorPlan.getWidth(),
                floorPlan.getHeight(),
                floorPlan.getRotation()
        );
        // The pair comes back as first = latitude and second = longitude.
        return new LatLng(latlng.first, latlng.second);
    }

    /**
     * Same corner layout as above. Returns the plan point as a pair, with x first and y second.
     */
    public static Pair<Double, Double> convertLatLngToPoint(FloorPlan floorPlan, double lat, double longi) {
        return nativeConvertLatLngToPoint(
                lat,
                longi,
                new double[][]{
                        new double[]{
                                floorPlan.getNorthEast().getLatitude(),
                                floorPlan.getNorthEast().getLongitude()
                        },
                        new double[]{
                                floorPlan.getSouthWest().getLatitude(),
                                floorPlan.getSouthWest().getLongitude()
                        }
                },
                floorPlan.getWidth(),
                floorPlan.getHeight(),
                floorPlan.getRotation()
        );
    }

    public static Pair<Double, Double> nativeConvertPointToLatLng(
            double x,
            double y,
            double[][] geoCorners,
            int width,
            int height,
            double rotation
    ) {
        double[] frame = frame(geoCorners, width, height, rotation);
        // pixels to metres from the centre along the image axes, then turned onto east and north
        double u = (x - width / 2.0) * frame[4];
        double v = (height / 2.0 - y) * frame[5];
        double east = u * frame[2] + v * frame[3];
        double north = -u * frame[3] + v * frame[2];
        return new Pair<>(frame[0] + north / METRES_PER_DEGREE,
                frame[1] + east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(frame[0]))));
    }

    public static Pair<Double, Double> nativeConvertLatLngToPoint(
            double lat,
            double longi,
            double[][] geoCorners,
            int width,
            int height,
            double rotation
    ) {
        double[] frame = frame(geoCorners, width, height, rotation);
        double east = (longi - frame[1]) * METRES_PER_DEGREE * Math.cos(Math.toRadians(frame[0]));
        double north = (lat - frame[0]) * METRES_PER_DEGREE;
        // turned back onto the image axes, then metres to pixels from the top left corner
        double u = east * frame[2] - north * frame[3];
        double v = east * frame[3] + north * frame[2];
        return new Pair<>(width / 2.0 + u / frame[4], height / 2.0 - v / frame[5]);
    }

    /**
     * {centre latitude, centre longitude, cos and sin of the rotation, metres per pixel in x and y},
     * the scales found by turning the south-west to north-east diagonal back onto the image axes.
     */
    private static double[] frame(double[][] geoCorners, int width, int height, double rotation) {
        double centreLat = (geoCorners[0][0] + geoCorners[1][0]) / 2;
        double centreLng = (geoCorners[0][1] + geoCorners[1][1]) / 2;
        double east = (geoCorners[0][1] - geoCorners[1][1]) * METRES_PER_DEGREE * Math.cos(Math.toRadians(centreLat));
        double north = (geoCorners[0][0] - geoCorners[1][0]) * METRES_PER_DEGREE;
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = Math.sin(Math.toRadians(rotation));
        return new double[]{centreLat, centreLng, cos, sin,
                (east * cos - north * sin) / width, (east * sin + north * cos) / height};
    }
}
