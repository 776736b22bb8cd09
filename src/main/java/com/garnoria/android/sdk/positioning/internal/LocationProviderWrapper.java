package com.garnoria.android.sdk.positioning.internal;

import A2.B_2;

import B.t0_2;

import D8.o;

import F4.C_2;
import F4.F_2;
import F4.f_2;
import F4.p_2;

import G4.z_2;

import N2.a;

import W7.G_2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.WorkSource;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.garnoria.android.sdk.positioning.internal.utils.GoogleServiceChecker;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import l5.i_2;

/**
 * Wrapper for location providers
 */
public class LocationProviderWrapper {
    /**
     * Only one of fusedClient and locationManager is ever set, chosen once in the constructor. The
     * other stays null for the life of the wrapper.
     */
    private static final String TAG = "LocationProviderWrapper";

    private final Context context;
    /**
     * Guards against registering twice. It is set only after the request call returns, and cleared
     * only by stopLocationUpdates.
     */
    private boolean requestingUpdates = false;

    // Only one will be used based on Google Play Services availability
    private final boolean usingGooglePlayServices;
    private f5.b fusedClient;
    private LocationManager locationManager;

    // Location update callbacks
    private LocationUpdateListener locationUpdateListener;
    private LocationListener platformLocationListener;
    private f5.d_2 locationCallback;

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

        // Determine which location provider to use
        this.usingGooglePlayServices = GoogleServiceChecker.isGooglePlayServicesAvailable(context);

        if (usingGooglePlayServices) {
            // Google Play Services available: Use FusedLocationProviderClient
            fusedClient = new b5.b(this.context, null, b5.b.k, E4.b.a0, E4.e_2.c);
            Log.d(TAG, "Initialized with FusedLocationProviderClient");
        } else {
            // Otherwise: Use platform LocationManager
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            Log.d(TAG, "Initialized with LocationManager");
        }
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

        if (usingGooglePlayServices) {
            requestFusedLocationUpdates(config);
        } else {
            requestLegacyLocationUpdates(config);
        }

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
            if (usingGooglePlayServices && fusedClient != null && locationCallback != null) {
                // Remove FusedLocationProviderClient listener
                E4.f_2 api = (b5.b) fusedClient;
                // The key is rebuilt from the same callback object and the same type string used
                // at registration. A different string would not match the registered listener.
                String listenerType = f5.d_2.class.getSimpleName();
                z_2.e(listenerType, "Listener type must not be empty");
                api.b(new F4.j_2(locationCallback, listenerType), 2418).j(Q.b.c, G_2.b_3);
                // Clearing the callback lets the next start create and register a fresh one.
                locationCallback = null;
                Log.d(TAG, "Stopped location updates (FusedLocationProviderClient)");
            } else if (locationManager != null && platformLocationListener != null) {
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
     * Note: For FusedLocationProviderClient, this is async - use getLastLocationAsync()
     */
    public Location getLastLocation() {
        // Early exit: Check fused location client availability
        if (usingGooglePlayServices && fusedClient != null) {
            // On the fused path this always returns null. Callers there must use
            // getLastLocationAsync.
            Log.d(TAG, "getLastLocation() with FusedLocationProviderClient requires async handling");
            return null;
        }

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
     * Get last known location asynchronously
     * Provides callback for FusedLocationProviderClient's async API
     * Falls back to synchronous getLastLocation() for LocationManager
     *
     * @param listener Callback to receive the last location
     */
    public void getLastLocationAsync(LocationUpdateListener listener) {
        // FusedLocationProviderClient: Use async API
        if (usingGooglePlayServices && fusedClient != null) {
            try {
                E4.f_2 api = (b5.b) fusedClient;
                p_2 callBuilder = new p_2();
                callBuilder.c = true;
                callBuilder.e = W7.B_2.c;
                callBuilder.d = 2414;
                l5.n task = api.d(0, callBuilder.a());
                Q.a executor = l5.j_2.a;
                // Success and failure run on the same executor. A failure is only logged, and the
                // listener is not called.
                task.c(executor, new DelegatingListener(listener));
                task.b(executor, LocationProviderWrapper::reportLastLocationError);
                return;
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception getting last location", e);
                return;
            }
        }

        // Fallback: LocationManager (synchronous)
        Location lastLocation = getLastLocation();
        notifyListener(listener, lastLocation);
    }

    // ====== Private methods ======

    /**
     * Request location updates using FusedLocationProviderClient
     * (Google Play Services available)
     */
    private void requestFusedLocationUpdates(LocationConfig config) {
        int priority = config.priority;

        long intervalMillis = config.intervalMillis;
        z_2.a(
            "intervalMillis must be greater than or equal to 0",
            intervalMillis >= 0
        );
        // The four accepted values are the Priority.PRIORITY_* constants named in the message. The
        // LocationConfig default of 100 passes this check.
        z_2.b(
            "priority %d must be a Priority.PRIORITY_* constant",
            new Object[] { priority },
            priority == 100
                || priority == 102
                || priority == 104
                || priority == 105
        );

        float minUpdateDistanceMeters = config.minDistanceMeters;
        z_2.a(
            "minUpdateDistanceMeters must be greater than or equal to 0",
            minUpdateDistanceMeters >= 0
        );

        LocationRequest request = new LocationRequest(
            priority,
            intervalMillis,
            intervalMillis,
            Math.max(0, intervalMillis),
            Long.MAX_VALUE,
            Long.MAX_VALUE,
            Integer.MAX_VALUE,
            minUpdateDistanceMeters,
            true,
            intervalMillis,
            0,
            0,
            false,
            new WorkSource((WorkSource) null),
            null
        );

        // Create callback and store it
        locationCallback = new f5.d_2() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix in a batch is delivered; earlier ones are dropped. An empty
                // batch delivers nothing.
                List<Location> locations = locationResult.a_3;
                Location lastLocation = locations.isEmpty()
                        ? null
                        : locations.get(locations.size() - 1);

                // The field is read at delivery time. Results arriving after stopLocationUpdates
                // cleared it are discarded.
                if (lastLocation != null && locationUpdateListener != null) {
                    locationUpdateListener.onLocationChanged(lastLocation);
                }
            }
        };

        // Register the callback on the main looper
        Looper looper = Looper.getMainLooper();
        b5.b client = (b5.b) fusedClient;
        // If there is no main looper, registration falls back to the calling thread, which must
        // have a looper.
        if (looper == null) {
            looper = Looper.myLooper();
            z_2.i(looper, "invalid null looper");
        }
        String listenerType = f5.d_2.class.getSimpleName();
        F4.l_2 listenerHolder = new F4.l_2(looper, locationCallback, listenerType);
        t0_2 removeCall = new t0_2(client, listenerHolder);
        a registerCall = new a(17, removeCall, request);
        m1.m_2 registration = new m1.m_2();
        registration.b = registerCall;
        registration.c = removeCall;
        registration.d = listenerHolder;
        registration.a = 2436;
        F4.j_2 listenerKey = (F4.j_2) listenerHolder.c;
        z_2.i(listenerKey, "Key must not be null");
        F4.l_2 registeredHolder = (F4.l_2) registration.d;
        int methodKey = registration.a;
        o registerMethod = new o(registration, registeredHolder, methodKey);
        B_2 removeMethod = new B_2(registration, listenerKey);
        z_2.i((F4.j_2) registeredHolder.c, "Listener has already been released.");
        f_2 apiManager = client.j;
        i_2 taskSource = new i_2();
        apiManager.f(taskSource, methodKey, client);
        F_2 registerTask = new F_2(new C_2(registerMethod, removeMethod), taskSource);
        AtomicInteger counter = apiManager.i;
        F4.B_2 message = new F4.B_2(registerTask, counter.get(), client);
        Handler handler = apiManager.n_2;
        // Registration completes asynchronously on the handler's thread, so this method returns
        // before updates are actually registered.
        handler.sendMessage(handler.obtainMessage(8, message));

        Log.d(TAG, "Started location updates with FusedLocationProviderClient");
    }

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
        // fusedClient or locationManager is still non-null.
        stopLocationUpdates();
        fusedClient = null;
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
         * The interval is in milliseconds, and the fused path requires it to be at least 0. A
         * distance of 0 reports every change, and a negative distance fails the fused path's
         * check.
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
