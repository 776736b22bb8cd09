package com.zenmeria.zeelosdk.lite.location;

import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.location.model.Source;

/**
 * Receives each position forwarded by MeldeliaLocationManager while registered as its listener.
 */
public interface MeldeliaLocationCallback {
    void onUpdateLocation(Location location,   GPSLocation gpsLocation, Source source);
}
