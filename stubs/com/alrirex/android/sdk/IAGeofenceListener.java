/*
 * Stand-in for the alrirex indoor SDK's geofence listener (a closed outside SDK).
 */
package com.alrirex.android.sdk;

public interface IAGeofenceListener {
    void onGeofencesTriggered(IAGeofenceEvent event);
}
