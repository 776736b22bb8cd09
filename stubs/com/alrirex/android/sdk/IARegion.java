/*
 * Stand-in for the alrirex indoor SDK's region (a closed outside SDK): a floor plan (type 1) or a
 * venue (type 2) the user is in.
 */
package com.alrirex.android.sdk;

import com.alrirex.android.sdk.resources.IAFloorPlan;

public class IARegion {
    public static final int TYPE_FLOOR_PLAN = 1;
    public static final int TYPE_VENUE = 2;

    private final int type;
    private final long timestamp;
    private final String id;
    private final String name;
    private final IAVenue venue;
    private final IAFloorPlan floorPlan;

    public IARegion(int type, long timestamp, String id, String name, IAVenue venue, IAFloorPlan floorPlan) {
        this.type = type;
        this.timestamp = timestamp;
        this.id = id;
        this.name = name;
        this.venue = venue;
        this.floorPlan = floorPlan;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IAVenue getVenue() {
        return venue;
    }

    public IAFloorPlan getFloorPlan() {
        return floorPlan;
    }

    public interface Listener {
        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }
}
