package com.garnoria.android.sdk.positioning;

import java.util.ArrayList;

public class LCGeofenceEvent {
    public final int geofenceTransition;
    /**
     * The same list instance is stored and returned, so a change made by one holder is seen by
     * every holder of the event.
     */
    public final ArrayList triggeringGeofences;

    public LCGeofenceEvent(ArrayList<LCGeofence> triggeringGeofences, int geofenceTransition) {
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Returns the list of geofences that were triggered. */
    public ArrayList<LCGeofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    /** Gets the geofence transition that triggered this event. */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }
}
