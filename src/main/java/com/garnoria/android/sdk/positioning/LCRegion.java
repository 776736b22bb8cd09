/*
 * An immutable region event value handed to LCRegion.Listener on entry and exit. Fields are public
 * and final, each with a matching getter. The constructor stores venue and floorPlan as given and
 * checks neither against type.
 */
package com.garnoria.android.sdk.positioning;

/**
 * A region the user enters or leaves: a floor plan (type 1) or a venue (type 2).
 */
public class LCRegion {

    public final int type;
    public final long timestamp;
    public final String id;
    public final String name;
    public final LCVenue venue;
    public final LCFloorPlan floorPlan;

    public LCRegion(int type, long timestamp, String id, String name, LCVenue venue, LCFloorPlan floorPlan) {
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

    public LCVenue getVenue() {
        return venue;
    }

    public LCFloorPlan getFloorPlan() {
        return floorPlan;
    }

    /**
     * Receives region events, registered with {@link LCLocationManager#registerRegionListener}.
     */
    public interface Listener {
        /**
         * The listener receives the region value itself and reads its type to tell a venue from a
         * floor plan.
         */
        void onEnterRegion(LCRegion region);

        void onExitRegion(LCRegion region);
    }
}
