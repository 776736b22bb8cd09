package com.zenmeria.syvolor.locationsdk;

import com.zenmeria.syvolor.locationsdk.location.Location;

import java.util.ArrayList;

/**
 * Provides the LocationManager to the listening class when changes occur
 */
public interface LocationListener {
    /**
     * Each callback passes the LocationManager it came from.
     */
    void onLocationUpdate(LocationManager vm, Location hint);

    void onEnterGeofence(LocationManager vm, ArrayList<String> geofenceNameList);

    void onExitGeofence(LocationManager vm, ArrayList<String> geofenceNameList);

    void onUpdateHeading(LocationManager vm, double heading);

    void onStatusChange(LocationManager vm, int status);

    void onOrientationChange(LocationManager lm, double degrees, double pitch, double roll, double translation);
}
