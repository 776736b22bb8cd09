/*
 * Gives the map UI a static lat/lng-to-floor-image-point conversion that passes every argument
 * straight to the location SDK's trilateration GeoConversion and returns its result.
 */
package com.zenmeria.zeelosdk.lite.mapui.utils;

import android.util.Pair;

public class GeoConversion {
    /**
     * The same conversion as the location SDK's floor plans use.
     */
    public static Pair<Double, Double> nativeConvertLatLngToPoint(double userLat, double userLng,
            double[][] geoBounds, int imgWidth, int imgHeight, double geoRotation) {
        return com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.GeoConversion.nativeConvertLatLngToPoint(
                userLat, userLng, geoBounds, imgWidth, imgHeight, geoRotation);
    }
}
