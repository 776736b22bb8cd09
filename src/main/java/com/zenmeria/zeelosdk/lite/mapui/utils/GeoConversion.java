package com.zenmeria.zeelosdk.lite.mapui.utils;

import android.util.Pair;

public class GeoConversion {
    static {
        try {
            System.loadLibrary("zeelosdk_geoconversion");
        } catch (Exception e) {
            // ignored
        }
    }

    // JNI
    public static native Pair<Double, Double> nativeConvertLatLngToPoint(double userLat, double userLng,
            double[][] geoBounds, int imgWidth, int imgHeight, double geoRotation);
}
