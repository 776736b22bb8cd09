package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Wrapper for location providers. Google Play services can't be had, so the platform
 * LocationManager carries the updates.
 */
public class LocationProviderWrapper {
    private static final String TAG = "LocationProviderWrapper";

    private final Context context;
    /**
     * Guards against registering twice. It is set only after the request call returns, and cleared
     * only by stopLocationUpdates.
     */
    private boolean requestingUpdates = false;

    private final boolean usingGooglePlayServices = false;
    private LocationManager locationManager;

    // Location update callbacks
    private LocationUpdateListener locationUpdateListener;
    private LocationListener platformLocationListener;

    /**
     * Callback interface for location updates
     */
    public interface LocationUpdateListener {
        void onLocationChanged(Location location);
    }

    /**
     * Initialize LocationProvider based on device capabilities
     */
    public LocationProviderWrapper(Context context) {
        // The application context is kept so the wrapper does not hold a reference to an Activity
        // or Service passed in.
        this.context = context.getApplicationContext();

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        Log.d(TAG, "Initialized with LocationManager");
    }

    /**
     * Start requesting location updates
     */
    public void startLocationUpdates(LocationConfig config, LocationUpdateListener listener) {
        // Early exit: Check if already running
        if (requestingUpdates) {
            Log.w(TAG, "Already requesting location updates");
            return;
        }

        // The listener is stored before registering, so the first delivered fix already finds it.
        this.locationUpdateListener = listener;

        requestLegacyLocationUpdates(config);

        // This is set even when the legacy path returned early or found no enabled provider. A
        // second start is then ignored until stop is called.
        requestingUpdates = true;
    }

    /**
     * Stop requesting location updates
     * Early exit: Check if running
     */
    public void stopLocationUpdates() {
        // Early exit: Not running
        if (!requestingUpdates) {
            return;
        }

        try {
            if (locationManager != null && platformLocationListener != null) {
                // Remove LocationManager listener
                locationManager.removeUpdates(platformLocationListener);
                platformLocationListener = null;
                Log.d(TAG, "Stopped location updates (LocationManager)");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Error stopping location updates", e);
        }

        // State is reset even if removal threw, so a later start is not blocked.
        requestingUpdates = false;
        locationUpdateListener = null;
    }

    /**
     * Check if currently requesting location updates
     */
    public boolean isRequestingUpdates() {
        return requestingUpdates;
    }

    /**
     * Check if using Google Play Services
     */
    public boolean isUsingGooglePlayServices() {
        return usingGooglePlayServices;
    }

    /**
     * Get last known location synchronously
     */
    public Location getLastLocation() {
        // Early exit: Check location manager availability
        if (locationManager == null) {
            return null;
        }

        // Try to get location from GPS or Network providers
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Early exit: Both null
        if (gpsLocation == null && networkLocation == null) {
            return null;
        }

        // Early exit: One is null
        if (gpsLocation == null) {
            return networkLocation;
        }
        if (networkLocation == null) {
            return gpsLocation;
        }

        // Both available: Return most recent
        return gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
    }

    /**
     * Get last known location, handed to the listener
     *
     * @param listener Callback to receive the last location
     */
    public void getLastLocationAsync(LocationUpdateListener listener) {
        // LocationManager answers synchronously
        Location lastLocation = getLastLocation();
        notifyListener(listener, lastLocation);
    }

    // ====== Private methods ======

    /**
     * Request location updates using platform LocationManager
     * (no Google Play Services)
     */
    private void requestLegacyLocationUpdates(LocationConfig config) {
        // Early exit: Check location manager availability
        if (locationManager == null) {
            Log.e(TAG, "LocationManager is null");
            return;
        }

        boolean providerAvailable = false;

        // Create listener and store it
        platformLocationListener = location -> notifyLocationChanged(location);

        // Try fused provider first
        if (locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.FUSED_PROVIDER,
                config.intervalMillis,
                config.minDistanceMeters,
                platformLocationListener,
                Looper.getMainLooper()
            );
            providerAvailable = true;
            Log.d(TAG, "Started location updates with FUSED_PROVIDER");
        }

        // Try GPS provider
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                config.intervalMillis,
                config.minDistanceMeters,
                platformLocationListener,
                Looper.getMainLooper()
            );
            providerAvailable = true;
            Log.d(TAG, "Started location updates with GPS_PROVIDER");
        }

        // Also listen to network provider
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                config.intervalMillis,
                config.minDistanceMeters,
                platformLocationListener,
                Looper.getMainLooper()
            );
            providerAvailable = true;
            Log.d(TAG, "Started location updates with NETWORK_PROVIDER");
        }

        // When no provider is enabled, nothing is registered and no error reaches the caller
        // beyond this log.
        if (!providerAvailable) {
            Log.w(TAG, "No location providers are enabled");
        }
    }

    /**
     * Notify the location listener of a new location (null-safe wrapper)
     */
    private void notifyLocationChanged(Location location) {
        if (locationUpdateListener != null) {
            locationUpdateListener.onLocationChanged(location);
        }
    }

    /**
     * Clean up resources
     */
    public void destroy() {
        // Stop must run before the references are cleared. It only removes listeners while
        // locationManager is still non-null.
        stopLocationUpdates();
        locationManager = null;
        // This covers the case where updates were not running and stop returned early without
        // clearing the listener.
        locationUpdateListener = null;
    }

    /**
     * Data class for location configuration
     */
    public static class LocationConfig {
        /**
         * The interval is in milliseconds. A distance of 0 reports every change.
         */
        public long intervalMillis = 1000;      // Update interval in milliseconds
        public float minDistanceMeters = 0;     // Minimum distance for update
        public int priority = 100;               // Priority level

        public LocationConfig() {}

        public LocationConfig(long intervalMillis, float minDistanceMeters, int priority) {
            this.intervalMillis = intervalMillis;
            this.minDistanceMeters = minDistanceMeters;
            this.priority = priority;
        }
    }

    // Helper methods for logging and delivering locations
    public static void reportLastLocationError(Exception exception) {
        logLastLocationError(exception);
    }

    public static void notifyListener(
            LocationUpdateListener listener,
            Location location
    ) {
        deliverLocation(listener, location);
    }

    private static void deliverLocation(
            LocationUpdateListener listener,
            Location location
    ) {
        // A missing location or listener is silently ignored.
        if (location == null || listener == null) {
            return;
        }
        listener.onLocationChanged(location);
    }

    private static void logLastLocationError(Exception exception) {
        Log.e(TAG, "Failed to get last location", exception);
    }
}
