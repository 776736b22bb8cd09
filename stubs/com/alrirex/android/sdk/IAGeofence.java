/*
 * Stand-in for the alrirex indoor SDK's geofence (a closed outside SDK).
 */
package com.alrirex.android.sdk;

public class IAGeofence {
    private final String id;

    public IAGeofence(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
