/*
 * Stand-in for the alrirex indoor SDK's geofence event (a closed outside SDK): transition 1 is an
 * entry, 16 an exit.
 */
package com.alrirex.android.sdk;

import java.util.List;

public class IAGeofenceEvent {
    private final int transition;
    private final List<IAGeofence> geofences;

    public IAGeofenceEvent(int transition, List<IAGeofence> geofences) {
        this.transition = transition;
        this.geofences = geofences;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<IAGeofence> getTriggeringGeofences() {
        return geofences;
    }
}
