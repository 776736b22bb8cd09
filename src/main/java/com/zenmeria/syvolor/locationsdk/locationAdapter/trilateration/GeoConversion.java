package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.util.Pair;

import com.zenmeria.syvolor.locationsdk.location.LatLng;

/**
 * Both conversions go through the native library. If that library is missing, class initialisation
 * fails with UnsatisfiedLinkError.
 */
public class GeoConversion {

    static {
        System.loadLibrary("location-sdk-lib");
    }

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

    public static native Pair<Double, Double> nativeConvertPointToLatLng(
            double x,
            double y,
            double[][] geoCorners,
            int width,
            int height,
            double rotation
    );

    public static native Pair<Double, Double> nativeConvertLatLngToPoint(
            double lat,
            double longi,
            double[][] geoCorners,
            int width,
            int height,
            double rotation
    );
}
