package app.location;

import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.location.model.Source;

/**
 * Receives direction, location and geofence zone updates. GpsListener reaches the engine's
 * listener through it to report Source.GPS fixes alongside the current indoor location.
 */
public interface PositioningCallback {
    void onDirectionUpdate(double direction);

    void onLocationUpdate(Location location, GPSLocation gpsLocation, Source source);

    void onZoneIn(String geofenceId, String geofenceName);

    void onZoneOut(String geofenceId, String geofenceName);
}
