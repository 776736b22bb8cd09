/*
 * Location subtype that also keeps floor-plan pixel coordinates and the FloorPlan itself, deriving
 * the parent's geographic coordinate and Floor from that plan through GeoConversion.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import com.zenmeria.syvolor.locationsdk.location.Floor;
import com.zenmeria.syvolor.locationsdk.location.Location;

public class TrilaterationLocation extends Location {

    private double x;
    private double y;
    private FloorPlan floorPlan;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public FloorPlan getFloorPlan() {
        return floorPlan;
    }

    /**
     * deviceType is 0 for trilaterated fixes and 1 for lift snaps, while signal locations carry
     * their beacon's type.
     */
    public TrilaterationLocation(double x, double y, FloorPlan floorPlan, double accuracy, int deviceType) {
        // A beacon whose floor plan is missing gets no coordinate and no Floor.
        super(floorPlan == null ? null : GeoConversion.convertPointToLatLng(floorPlan, x, y),
                floorPlan == null ? null : new Floor(floorPlan.getIdentifier(), floorPlan.getName(), floorPlan.getLevel()), accuracy, deviceType);
        this.x = x;
        this.y = y;
        this.floorPlan = floorPlan;
    }

}
