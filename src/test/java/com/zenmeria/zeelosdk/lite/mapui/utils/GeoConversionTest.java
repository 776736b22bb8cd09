/*
 * Checks that the mapui nativeConvertLatLngToPoint and the locationsdk convertPointToLatLng are
 * inverses for a 1000 by 800 plan turned 30 degrees. The corner and centre cases pin down the
 * mapping, and a round trip through (250, 600) plus the bearing of the top edge check the turn.
 */
package com.zenmeria.zeelosdk.lite.mapui.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.FloorPlan;

import org.junit.Test;

public class GeoConversionTest {
    /**
     * First row is the north-east corner, second the south-west. They map to image points (1000,
     * 0) and (0, 800).
     */
    private static final double[][] CORNERS = {{22.3000, 114.1800}, {22.2990, 114.1790}};

    @Test
    public void aTurnedPlanConvertsBothWays() {
        // the corners and the centre are the image's, whatever the turn
        Pair<Double, Double> northEast = GeoConversion.nativeConvertLatLngToPoint(22.3000, 114.1800, CORNERS, 1000, 800, 30);
        assertEquals(1000, northEast.first, 1e-6);
        assertEquals(0, northEast.second, 1e-6);
        Pair<Double, Double> southWest = GeoConversion.nativeConvertLatLngToPoint(22.2990, 114.1790, CORNERS, 1000, 800, 30);
        assertEquals(0, southWest.first, 1e-6);
        assertEquals(800, southWest.second, 1e-6);
        // The midpoint of both corners, (22.2995, 114.1795), lands on the image centre (500, 400).
        Pair<Double, Double> centre = GeoConversion.nativeConvertLatLngToPoint(22.2995, 114.1795, CORNERS, 1000, 800, 30);
        assertEquals(500, centre.first, 1e-6);
        assertEquals(400, centre.second, 1e-6);

        // Holds the same size, turn and corners as CORNERS, so the two conversions describe one
        // plan.
        FloorPlan plan = new FloorPlan("f1", "1F", 1000, 800, 30, 1,
                new LatLng(22.3000, 114.1800), new LatLng(22.2990, 114.1790), 20);
        LatLng point = com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.GeoConversion.convertPointToLatLng(plan, 250, 600);
        Pair<Double, Double> back = GeoConversion.nativeConvertLatLngToPoint(point.getLatitude(), point.getLongitude(), CORNERS, 1000, 800, 30);
        assertEquals(250, back.first, 1e-6);
        assertEquals(600, back.second, 1e-6);
        // turned 30 degrees clockwise, the image's top edge runs east-south-east from its top left
        LatLng topLeft = com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.GeoConversion.convertPointToLatLng(plan, 0, 0);
        LatLng topRight = com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.GeoConversion.convertPointToLatLng(plan, 1000, 0);
        // The longitude difference is scaled by the cosine of the mid-latitude so that it is
        // comparable with the latitude difference. atan2 then gives the edge's angle from due
        // east, and -30 means 30 degrees below east.
        double east = (topRight.getLongitude() - topLeft.getLongitude()) * Math.cos(Math.toRadians(22.2995));
        double north = topRight.getLatitude() - topLeft.getLatitude();
        assertEquals(-30, Math.toDegrees(Math.atan2(north, east)), 1e-6);
    }
}
