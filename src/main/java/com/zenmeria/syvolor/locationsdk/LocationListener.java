/*
 * Callback contract for location, geofence, heading, status and orientation events; each method
 * receives the originating LocationManager first, so one listener can serve several managers.
 */
package com.zenmeria.syvolor.locationsdk;

import com.zenmeria.syvolor.locationsdk.location.Location;

import java.util.ArrayList;

/**
 * Provides the LocationManager to the listening class when changes occur
 */
public interface LocationListener {
    void onLocationUpdate(LocationManager locationManager, Location location);

    /**
     * Names come as a list, so one event can report several geofences at once.
     */
    void onEnterGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList);

    void onExitGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList);

    void onUpdateHeading(LocationManager locationManager, double heading);

    void onStatusChange(LocationManager locationManager, int status);

    void onOrientationChange(LocationManager locationManager, double degrees, double pitch, double roll, double translation);
}
