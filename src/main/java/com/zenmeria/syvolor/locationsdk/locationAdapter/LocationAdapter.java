package com.zenmeria.syvolor.locationsdk.locationAdapter;

import com.zenmeria.syvolor.locationsdk.LocationListener;
import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.location.Location;

import java.util.ArrayList;

/**
 * Base for location sources. Subclasses report results only through the notify methods, which
 * forward to the manager's current listener.
 */
public abstract class LocationAdapter {

    /**
     * Public and can be null after construction. AlriRexAdapter passes null to super and
     * assigns this later.
     */
    public LocationManager locationManager;
    private long previousTimestampForLocation = 0;
    private long deviceCoordinateLoggingInterval = 30;

    public LocationAdapter(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public abstract void startUpdatingLocation();

    public abstract void stopUpdatingLocation();

    public abstract boolean headingAvailable();

    public abstract int getHeadingAccuracy();

    public void setDeviceCoordinateLoggingInterval(long deviceCoordinateLoggingInterval) {
        this.deviceCoordinateLoggingInterval = deviceCoordinateLoggingInterval;
    }

    /**
     * locationManager must be set before any notify call. The listener is looked up on every call,
     * so a replaced listener gets the next event; with no listener the event is dropped.
     */
    public void notifyLocationUpdate(final Location location) {
        LocationListener listener = this.locationManager.getListener();
        if (listener != null) listener.onLocationUpdate(locationManager, location);
    }


    public void notifyHeadingUpdate(double heading) {
        LocationListener listener = this.locationManager.getListener();
        if (listener != null) listener.onUpdateHeading(locationManager, heading);
    }

    public void notifyOrientationUpdate(double degrees, double pitch, double roll, double translation) {
        LocationListener listener = this.locationManager.getListener();
        if (listener != null) listener.onOrientationChange(locationManager, degrees, pitch, roll, translation);
    }

    public void notifyEnterGeofences(ArrayList<String> geofences) {
        LocationListener listener = this.locationManager.getListener();
        if (listener != null) listener.onEnterGeofence(locationManager, geofences);
    }

    public void notifyExitGeofences(ArrayList<String> geofences) {
        LocationListener listener = this.locationManager.getListener();
        if (listener != null) listener.onExitGeofence(locationManager, geofences);
    }
}
