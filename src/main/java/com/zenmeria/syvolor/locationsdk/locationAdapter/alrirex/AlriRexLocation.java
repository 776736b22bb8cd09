/*
 * Location subclass that AlriRexAdapter builds for every fix it passes on, adding a floor-plan
 * point and the floor certainty. The indoor constructor takes the point and device type from the
 * caller; the outdoor one sets point (0,0) and device type 0, and marks the fix as outdoor.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex;

import android.graphics.PointF;

import com.zenmeria.syvolor.locationsdk.location.Floor;
import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.location.Location;

/**
 * Adds the floor-plan point and AlriRex floor certainty to Location.
 */
public class AlriRexLocation extends Location {

    private PointF point;
    private float certainty;

    public PointF getPoint() {
        return point;
    }

    public AlriRexLocation(LatLng coordinate, PointF point, Floor floor, double accuracy, int deviceType, float certainty) {
        super(coordinate, floor, accuracy, deviceType);
        this.point = point;
        this.certainty = certainty;
    }

    //outdoor
    public AlriRexLocation(LatLng coordinate, Floor floor, double accuracy, float certainty) {
        // Device type 0 keeps getFloor returning the stored floor for outdoor fixes.
        super(coordinate, floor, accuracy, 0);
        this.point = new PointF(0, 0);
        this.certainty = certainty;
        this.isOutdoor = true;
    }

    public float getCertainty() {
        return certainty;
    }
}
