/*
 * Holds a list of geofence ids and a flag for whether they were entered, both set through plain
 * setters.
 */
package com.zenmeria.zeelosdk.lite.location.event;

import java.util.List;

public class GeofenceEvent {
    /**
     * Null until setGeofenceIds runs, and the setter stores the caller's list reference.
     */
    private List<String> geofenceIds;
    private boolean isEnter = false;


    public List<String> getGeofenceIds() {
        return geofenceIds;
    }

    public boolean isEnter() {
        return isEnter;
    }

    public void setEnter(boolean enter) {
        isEnter = enter;
    }

    public void setGeofenceIds(List<String> geofenceIds) {
        this.geofenceIds = geofenceIds;
    }

    @Override
    public String toString() {
        return "GeofenceMessage{" +
                "geofenceIds=" + geofenceIds +
                ", isEnter=" + isEnter +
                '}';
    }
}
