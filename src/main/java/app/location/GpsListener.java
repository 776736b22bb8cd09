/*
 * Feeds Android GPS fixes into the engine. Each fix is copied into the engine's single shared
 * gpsLocation object, so the engine's own indoor updates later post the latest GPS values. The fix
 * is then reported to the engine's listener together with the engine's current indoor Location,
 * tagged Source.GPS. The other provider callbacks do nothing.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Source;

import util.Conversions;

public final class GpsListener implements LocationListener {
    public final MeldeliaLocationEngine engine;

    public GpsListener(MeldeliaLocationEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onLocationChanged(Location location) {
        GPSLocation gpsLocation = engine.gpsLocation;
        gpsLocation.setLatitude(location.getLatitude());
        gpsLocation.setLongitude(location.getLongitude());
        gpsLocation.setHorizontalAccuracy(location.getAccuracy());
        gpsLocation.setDirection(location.getBearing());
        gpsLocation.setDirectionAccuracy(location.getBearingAccuracyDegrees());
        // A GPS fix carries no floor, so the floor level is reset to 0.0 on every fix.
        gpsLocation.setFloorlevel(0.0d);
        if (engine.convertToHk) {
            // HkE and HkN are written only while convertToHk is set; otherwise the shared object
            // keeps whatever values it had before.
            double[] hkGrid = Conversions.toHkGrid(gpsLocation.getLatitude(), gpsLocation.getLongitude());
            gpsLocation.setHkE(hkGrid[0]);
            gpsLocation.setHkN(hkGrid[1]);
        }
        PositioningCallback positioningCallback = engine.listener;
        if (positioningCallback != null) {
            positioningCallback.onLocationUpdate(engine.location, gpsLocation, Source.GPS);
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle bundle) {
    }
}
