/*
 * Stand-in for the alrirex indoor SDK's location manager (a closed outside SDK that can't be had
 * here). It keeps the credentials and the listeners it is given and computes no fix of its own:
 * deliverLocation, deliverRegion and deliverHeading hand its listeners what the SDK would report.
 */
package com.alrirex.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IALocationManager {

    public static final String EXTRA_API_KEY = "com.alrirex.android.sdk.intent.extras.apiKey";
    public static final String EXTRA_API_SECRET = "com.alrirex.android.sdk.intent.extras.apiSecret";

    private static final List<IALocationManager> live = new CopyOnWriteArrayList<>();

    public final String apiKey;
    public final String apiSecret;
    private final ExtraInfo extraInfo = new ExtraInfo(UUID.randomUUID().toString());
    private final List<IALocationListener> locationListeners = new CopyOnWriteArrayList<>();
    private final List<IARegion.Listener> regionListeners = new CopyOnWriteArrayList<>();
    private final List<IAOrientationListener> orientationListeners = new CopyOnWriteArrayList<>();
    private final List<IAGeofenceListener> geofenceListeners = new CopyOnWriteArrayList<>();

    private IALocationManager(Bundle extras) {
        apiKey = extras == null ? null : extras.getString(EXTRA_API_KEY);
        apiSecret = extras == null ? null : extras.getString(EXTRA_API_SECRET);
        live.add(this);
    }

    public static IALocationManager create(Context context) {
        return new IALocationManager(null);
    }

    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager(extras);
    }

    /** The managers created and not destroyed yet. */
    public static List<IALocationManager> live() {
        return live;
    }

    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        locationListeners.add(listener);
    }

    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener, Looper looper) {
        locationListeners.add(listener);
    }

    public void removeLocationUpdates(IALocationListener listener) {
        locationListeners.remove(listener);
    }

    public void registerRegionListener(IARegion.Listener listener) {
        regionListeners.add(listener);
    }

    public void unregisterRegionListener(IARegion.Listener listener) {
        regionListeners.remove(listener);
    }

    public void registerOrientationListener(IAOrientationRequest request, IAOrientationListener listener) {
        orientationListeners.add(listener);
    }

    public void unregisterOrientationListener(IAOrientationListener listener) {
        orientationListeners.remove(listener);
    }

    public void addGeofences(IAGeofenceRequest request, IAGeofenceListener listener) {
        geofenceListeners.add(listener);
    }

    public void removeGeofenceUpdates(IAGeofenceListener listener) {
        geofenceListeners.remove(listener);
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void destroy() {
        locationListeners.clear();
        regionListeners.clear();
        orientationListeners.clear();
        geofenceListeners.clear();
        live.remove(this);
    }

    /** Hands a fix to the location listeners. */
    public void deliverLocation(IALocation location) {
        for (IALocationListener listener : locationListeners) listener.onLocationChanged(location);
    }

    /** Hands a region entry (enter true) or exit to the region listeners. */
    public void deliverRegion(IARegion region, boolean enter) {
        for (IARegion.Listener listener : regionListeners) {
            if (enter) listener.onEnterRegion(region);
            else listener.onExitRegion(region);
        }
    }

    /** Hands a heading in degrees to the orientation listeners. */
    public void deliverHeading(long timestamp, double heading) {
        for (IAOrientationListener listener : orientationListeners) listener.onHeadingChanged(timestamp, heading);
    }

    public static class ExtraInfo {
        public final String traceId;

        ExtraInfo(String traceId) {
            this.traceId = traceId;
        }
    }
}
