package com.garnoria.android.sdk.positioning;

/**
 * One event carries a single transition type, shared by every geofence in its list.
 */
public interface LCGeofenceListener {
    /**
     * Will be called when the user enters or exits a SDK geofence.
     * One call may contain more than one geofence.
     * @param lcGeofenceEvent Instance of {@link LCGeofenceEvent} containing transition type ENTER or EXIT,
     *                        plus list of geofences that have been entered or exited.
     */
    void onGeofencesTriggered(LCGeofenceEvent lcGeofenceEvent);
}
