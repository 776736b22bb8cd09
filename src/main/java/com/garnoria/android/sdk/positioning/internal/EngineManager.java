package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IARegion;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.MockManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;

import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns one GlobalLocationManager, one SiteDetector and at most one active LocationEngine. It
 * relays engine events to a single EngineCallback, and engine switching happens on the main
 * looper.
 */
class EngineManager implements EngineCallback {
    private final Context context;
    private final Bundle bundle;
    private final Handler handler;
    private final GlobalLocationManager locationManager;
    private final SiteDetector siteDetector;
    private LocationEngine engine;
    private EngineCallback callback;
    private String engineType = "NONE";
    public boolean foregroundEngine = false;

    /**
     * Tracks which registered circular site the latest fix lies in. The map, current site, last
     * location and listener are guarded by lock. Listener calls run outside the lock, on the main
     * looper.
     */
    public static class SiteDetector {
        private final Map<String, Site> sites = new HashMap<>();
        private volatile Site currentSite = null;
        private volatile Location lastLocation = null;
        private volatile SiteDetectionListener listener = null;

        // Handler on the main looper
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * At most one delayed site switch is tracked. Only main-thread code reads and writes it.
         */
        private volatile Runnable pendingRunnable = null;
        private volatile Site pendingSite = null;

        // Lock for synchronizing operations on sites map, currentSite, lastLocation and listener
        private final Object lock = new Object();

        public static class Site {
            public final String id;
            public final String name;
            public final double latitude;
            public final double longitude;
            public final double radius;
            public final long createdTime;

            public Site(String id, String name, double latitude, double longitude, double radius) {
                this.id = id;
                this.name = name;
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
                this.createdTime = System.currentTimeMillis();
            }

            /**
             * Determine whether the provided location is inside this site.
             * <p>
             * This method rejects poor fixes using a 100 m accuracy threshold. If the location
             * reports a horizontal accuracy ({@code hasAccuracy() == true}) and that accuracy
             * is greater than 100 m the location is not used for site detection.
             * <p>
             * When the location has an accuracy (> 0 m) the comparison uses an effective
             * radius of {@code radius - accuracy}, i.e. the set radius is reduced by the
             * fix's horizontal accuracy. Otherwise the set {@code radius} is used exactly.
             * <p>
             * Note: the effective radius is clamped at a minimum of 0.0 meters (no negative radius).
             *
             * @param location the Android {@link Location} to check; may be null
             * @return {@code true} if the provided location is within the site's effective radius;
             * {@code false} if {@code location} is {@code null}, has accuracy worse than 100 m,
             * or is outside the effective radius.
             */
            public boolean contains(Location location) {
                if (location == null)
                    return false;

                double distance = distanceTo(location);

                // A fix without accuracy counts as 0 m and is compared against the full radius.
                float accuracyMeters = location.hasAccuracy() ? location.getAccuracy() : 0.0f;
                if (accuracyMeters > 100.0f) {
                    return false;
                }

                if (accuracyMeters > 0) {
                    // Example: a radius of 50 m with accuracy 20 m gives an effective radius of 30
                    // m. With accuracy 60 m it clamps to 0, so only a fix at distance 0 matches.
                    // Accuracy of exactly 100 m still passes the check above.
                    double effectiveRadius = Math.max(0.0, this.radius - accuracyMeters);
                    return distance <= effectiveRadius;
                } else {
                    return distance <= this.radius;
                }
            }

            public double distanceTo(Location location) {
                return SiteDetector.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude());
            }

            @Override
            public String toString() {
                return "Site{id='" + id + "', name='" + name + "', lat=" + latitude + ", lng=" + longitude + ", radius=" + radius + "}";
            }
        }

        public interface SiteDetectionListener {
            void onSiteEntered(Site site, Location location);

            void onSiteExited(Site site, Location location);

            void onSiteChanged(Site oldSite, Site newSite, Location location);
        }

        public void addSite(String id, String name, double latitude, double longitude, double radius) {
            Site site = new Site(id, name, latitude, longitude, radius);
            Location locationToProcess;
            synchronized (lock) {
                // A site with an existing id replaces the stored one. currentSite may still hold
                // the old object, and the next evaluation treats the replacement as a change of
                // site, subject to the 5 s delay.
                sites.put(id, site);
                locationToProcess = lastLocation;
            }
            Log.d("EngineManager", "Added site: " + site);

            // Re-evaluate with last known location if available
            if (locationToProcess != null) {
                // Re-evaluation is posted rather than run inline, so it happens on the main looper
                // after this call returns.
                handler.post(new SiteTask(1, this, locationToProcess));
            }
        }

        public void removeSite(String id) {
            Site removedSite;
            Site currentSiteRef;
            Location lastLocationRef;
            SiteDetectionListener listenerRef;

            // Fields are copied under the lock so the listener is called outside it. The exit runs
            // later on the main looper using these copies.
            synchronized (lock) {
                removedSite = sites.remove(id);
                currentSiteRef = currentSite;
                lastLocationRef = lastLocation;
                listenerRef = listener;
            }

            if (removedSite != null) {
                Log.d("EngineManager", "Removed site: " + removedSite);

                // A site change still pending into or out of this site would report it once gone
                if ((pendingSite != null && pendingSite.id.equals(id)) || (currentSiteRef != null && currentSiteRef.id.equals(id))) {
                    cancelPendingChange();
                }

                // If we're currently in this site, handle the exit
                if (currentSiteRef != null && currentSiteRef.id.equals(id)) {
                    handler.post(() -> exitSite(listenerRef, lastLocationRef, currentSiteRef));
                }
            }
        }

        /** Drops the delayed site change, if one is pending, so it reports nothing. */
        private void cancelPendingChange() {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        public void clearSites() {
            Site currentSiteRef;
            Location lastLocationRef;
            SiteDetectionListener listenerRef;

            // currentSite is cleared synchronously, but the exit notification is posted. It fires
            // only if a listener, a current site and a last location were all set. lastLocation is
            // kept; a pending site change is cancelled.
            synchronized (lock) {
                currentSiteRef = currentSite;
                lastLocationRef = lastLocation;
                listenerRef = listener;

                sites.clear();
                currentSite = null;
            }
            // nor does a site change still pending report a site that is gone
            cancelPendingChange();

            if (listenerRef != null && currentSiteRef != null && lastLocationRef != null) {
                handler.post(() -> notifySiteExited(listenerRef, currentSiteRef, lastLocationRef));
            }

            Log.d("EngineManager", "Cleared all sites");
        }

        /**
         * Clears the current site, then notifies the exit when both listener and location are
         * present. It then re-evaluates the last location. With currentSite null, any remaining
         * site that contains it is entered at once, without the 5 s delay.
         */
        private void exitSite(SiteDetectionListener listener, Location location, Site site) {
            synchronized (lock) {
                currentSite = null;
            }

            if (listener != null && location != null) {
                listener.onSiteExited(site, location);
            }

            if (location != null) {
                processLocation(location);
            }
        }

        public void setSiteDetectionListener(SiteDetectionListener listener) {
            synchronized (lock) {
                this.listener = listener;
            }
        }

        public void processLocation(Location location) {
            if (location == null)
                return;
            // All detection state changes happen on the main looper. Off it, the location is
            // posted as a SiteTask to the main-looper handler, and nothing is evaluated in this
            // call.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new SiteTask(0, this, location));
                return;
            }

            Site[] sitesSnapshot;
            Site newSite;
            Site oldSite;

            SiteDetectionListener listenerSnapshot;

            synchronized (lock) {
                // lastLocation is stored even when no site matches, so addSite and removeSite can
                // re-evaluate against it later.
                lastLocation = location;

                sitesSnapshot = sites.values().toArray(new Site[0]);
                listenerSnapshot = listener;
            }

            // Calculate nearest site
            newSite = findNearestSite(location, sitesSnapshot);
            oldSite = currentSite;

            // Cancel a pending site change to another site than this fix's; one to the same site
            // keeps its time, so the switch comes 5 s after the first fix in the new site.
            if (pendingRunnable != null && newSite != pendingSite) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            // Check if we need to schedule a site change (or the exit of the current site)
            if (newSite != oldSite && pendingRunnable == null) {
                pendingSite = newSite;
                pendingRunnable = () -> {
                    pendingRunnable = null;
                    updateCurrentSite(newSite, listenerSnapshot, oldSite, location);
                };

                // Changing between sites is delayed by 5 seconds
                if (oldSite != null) {
                    handler.postDelayed(pendingRunnable, 5000L);
                } else {
                    // immediate transition when not currently inside any site
                    pendingRunnable.run();
                }
            }
        }

        /**
         * Returns the containing site whose centre is closest. It returns null when the snapshot
         * is empty or no site contains the fix. On equal distances the first in snapshot order
         * wins, and that order follows HashMap iteration, which is unspecified.
         */
        private Site findNearestSite(Location location, Site[] sitesSnapshot) {
            Site nearest = null;
            double shortestDistance = Double.MAX_VALUE;

            for (Site site : sitesSnapshot) {
                if (site.contains(location)) {
                    double distance = site.distanceTo(location);
                    if (distance < shortestDistance) {
                        shortestDistance = distance;
                        nearest = site;
                    }
                }
            }
            return nearest;
        }

        private void updateCurrentSite(Site newSite, SiteDetectionListener listenerSnapshot,
                                       Site oldSite, Location location) {
            // currentSite is updated even when no listener is set, so getCurrentSite stays
            // accurate without one.
            synchronized (lock) {
                currentSite = newSite;
            }

            if (listenerSnapshot != null) {
                if (oldSite == null) {
                    // Entering site for first time
                    listenerSnapshot.onSiteEntered(newSite, location);
                    Log.d("EngineManager", "Entered site: " + newSite.name);

                    // Trace lines are comma-separated, e.g. "ENTER,Lobby,s1". A site change writes
                    // "CHANGE,oldName,oldId,newName,newId".
                    TraceLoggerJNI.getInstance().addLog(
                            TraceLogger.Source.SITE_SWITCHING,
                            "ENTER," + newSite.name + "," + newSite.id);
                } else if (newSite == null) {
                    // Exiting current site
                    listenerSnapshot.onSiteExited(oldSite, location);
                    Log.d("EngineManager", "Exited site: " + oldSite.name);

                    TraceLoggerJNI.getInstance().addLog(
                            TraceLogger.Source.SITE_SWITCHING,
                            "EXIT," + oldSite.name + "," + oldSite.id);
                } else {
                    // Changing from one site to another
                    String oldSiteName = oldSite.name;
                    String oldSiteId = oldSite.id;

                    listenerSnapshot.onSiteChanged(oldSite, newSite, location);

                    TraceLoggerJNI.getInstance().addLog(
                            TraceLogger.Source.SITE_SWITCHING,
                            "CHANGE," + oldSiteName + "," + oldSiteId + "," +
                                    newSite.name + "," + newSite.id);

                    Log.d("EngineManager", "Changed from site: " + oldSiteName + " to: " + newSite.name);
                }
            }
        }

        private static void notifySiteExited(SiteDetectionListener listenerSnapshot, Site currentSiteRef, Location lastLocationRef) {
            listenerSnapshot.onSiteExited(currentSiteRef, lastLocationRef);
        }

        public Site getCurrentSite() {
            // Volatile read - no synchronization needed
            return currentSite;
        }

        public Map<String, Site> getAllSites() {
            synchronized (lock) {
                // Returns a copy of the map. Site objects are shared, and all their fields are
                // final.
                return new HashMap<>(sites);
            }
        }

        /**
         * Passes a location to {@link #processLocation(Location)} of the given detector.
         *
         * @param detector The SiteDetector instance to deliver the location to.
         * @param location The Location to process.
         */
        public static void deliverLocation(SiteDetector detector, Location location) {
            detector.onLocationReceived(location);
        }

        /**
         * Passes a location to {@link #processLocation(Location)} of the given detector.
         *
         * @param detector The SiteDetector instance to deliver the location to.
         * @param location The Location to process.
         */
        public static void deliverLocationLater(SiteDetector detector, Location location) {
            // Takes the same path as deliverLocation. Any deferral comes only from processLocation
            // posting when called off the main thread.
            detector.onLocationPosted(location);
        }

        private void onLocationPosted(Location location) {
            processLocation(location);
        }

        private void onLocationReceived(Location location) {
            processLocation(location);
        }

        /**
         * Distance in meters between two geographical coordinates.
         */
        public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
            return distanceMeters(lat1, lon1, lat2, lon2);
        }

        /**
         * Determine the distance in meters between two geographical coordinates using the Haversine formula.
         *
         * @param lat1 Latitude of the first point in decimal degrees.
         * @param lon1 Longitude of the first point in decimal degrees.
         * @param lat2 Latitude of the second point in decimal degrees.
         * @param lon2 Longitude of the second point in decimal degrees.
         * @return The distance between the two points in meters.
         */
        private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
            final double R = 6371000; // Earth radius meters
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double latRad1 = Math.toRadians(lat1);
            double latRad2 = Math.toRadians(lat2);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(latRad1) * Math.cos(latRad2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // c is the central angle in radians, from 0 to π, so results run from 0 to about
            // 20,015 km. Example: one degree of latitude along a meridian gives 6,371,000 × π/180
            // ≈ 111,195 m.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            return R * c;
        }
    }

    public static String regionTypeOf(EngineManager manager, int type) {
        return manager.regionTypeName(type);
    }

    public static SiteDetector getSiteDetector(EngineManager manager) {
        return manager.siteDetector;
    }

    public static void switchEngine(EngineManager manager, String engineType) {
        manager.switchEngineInternal(engineType);
    }

    public static String getEngineType(EngineManager manager) {
        return manager.engineType;
    }

    public static LocationEngine getEngine(EngineManager manager) {
        return manager.engine;
    }

    private void switchEngineInternal(String engineType) {
        try {
            switchToEngine(engineType);
        } catch (StreamCorruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Maps an IARegion type to its name
    private String regionTypeName(int type) {
        // Any other value, including 0, maps to UNKNOWN.
        switch (type) {
            case 1:
                return "FLOOR_PLAN";
            case 2:
                return "VENUE";
            case 3:
                return "GEOFENCE";
            default:
                return "UNKNOWN";
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Inner class to handle global location-based updates (for Google engine).
     * Uses LocationProviderWrapper for provider-agnostic location access.
     */
    public class GlobalLocationManager {
        private boolean allowMockLocation;
        private boolean replayEnabled = false;
        private final LocationProviderWrapper locationProvider;
        // Holds the replayed fixes still to come, which a stop or the next start cancels
        private final Handler replayHandler = new Handler(Looper.getMainLooper());

        public GlobalLocationManager(Context context, Bundle extras) {
            this.allowMockLocation = extras.getBoolean("com.garnoria.android.sdk.adaptive.intent.extras.mockLocation", false);
            this.locationProvider = new LocationProviderWrapper(context);
        }

        public static void forwardLocation(GlobalLocationManager mgr, Location location) {
            mgr.handleRawLocation(location);
        }

        public void destroy() {
            locationProvider.destroy();
        }

        public void enableReplay(boolean enabled) {
            this.replayEnabled = enabled;
            if (enabled) {
                Log.d("EngineManager", "Global location replay mode enabled");
            } else {
                Log.d("EngineManager", "Global location replay mode disabled");
            }
        }

        public void setAllowMockLocation(boolean allow) {
            this.allowMockLocation = allow;
        }

        public void startLocationUpdates() {
            // While the provider is already requesting updates this is a no-op, so a change of
            // replay mode takes effect only after stopLocationUpdates.
            if (locationProvider.isRequestingUpdates()) {
                return;
            }

            // If replay is enabled, start replay instead of real location updates
            if (replayEnabled) {
                startReplay();
                return;
            }

            try {
                LocationProviderWrapper.LocationConfig config = new LocationProviderWrapper.LocationConfig(
                        1000L,
                        0.0f, // No distance filter, rely on time interval
                        100);

                locationProvider.startLocationUpdates(
                        config,
                        this::handleRawLocation);
                Log.d("EngineManager", "Started location updates using " +
                        (locationProvider.isUsingGooglePlayServices() ? "Google Play Services" : "LocationManager"));
            } catch (SecurityException e) {
                Log.e("EngineManager", "Location permission not granted for Google API Manager", e);
            }
        }

        public void stopLocationUpdates() {
            locationProvider.stopLocationUpdates();
            replayHandler.removeCallbacksAndMessages(null);
            Log.d("EngineManager", "Stopped Google location updates");
        }

        /**
         * Start replaying recorded FUSED_LOCATION data
         */
        private void startReplay() {
            try {
                // Replay requires a session id; without one nothing is scheduled.
                String sessionId = LCLocationManagerImpl.sessionId;
                if (sessionId == null || sessionId.isEmpty()) {
                    Log.e("EngineManager", "Cannot start replay: session ID is null or empty");
                    return;
                }

                Map<String, List<List<String>>> groupedData = TraceLoggerJNI.getInstance().readLogGroupedBatchId(
                        sessionId,
                        TraceLogger.Source.FUSED_LOCATION);

                if (groupedData == null || groupedData.isEmpty()) {
                    Log.w("EngineManager", "No recorded global location data found for replay");
                    return;
                }

                Log.d("EngineManager", "Starting global location replay with " + groupedData.size() + " batches");

                // Schedule replay using relative timestamps, in place of an earlier replay's rest
                replayHandler.removeCallbacksAndMessages(null);
                long firstTimestamp = TraceLoggerJNI.getInstance().getStartTimestamp();
                long replayStartTime = SystemClock.elapsedRealtime();

                // All records are posted up front. Each delay comes from the record's own
                // timestamp, so batch iteration order does not decide playback order. Only records
                // with an equal due time run in posting order.
                for (Map.Entry<String, List<List<String>>> entry : groupedData.entrySet()) {
                    List<List<String>> records = entry.getValue();

                    for (List<String> record : records) {
                        // Check if we have enough fields (header plus location fields)
                        if (record.size() < TraceLogger.LoggerIndex_Header.SIZE.getValue() +
                                TraceLogger.LoggerIndex_Location.SIZE.getValue()) {
                            continue;
                        }

                        try {
                            int offset = TraceLogger.LoggerIndex_Header.SIZE.getValue();
                            long timestamp = Long.parseLong(record.get(TraceLogger.LoggerIndex_Header.TIMESTAMP.getValue()));
                            double latitude = Double.parseDouble(record.get(TraceLogger.LoggerIndex_Location.LATITUDE.getValue() + offset));
                            double longitude = Double.parseDouble(record.get(TraceLogger.LoggerIndex_Location.LONGITUDE.getValue() + offset));
                            double altitude = Double.parseDouble(record.get(TraceLogger.LoggerIndex_Location.ALTITUDE.getValue() + offset));
                            float accuracy = Float.parseFloat(record.get(TraceLogger.LoggerIndex_Location.HORIZONTAL_ACCURACY.getValue() + offset));
                            float bearing = Float.parseFloat(record.get(TraceLogger.LoggerIndex_Location.COURSE.getValue() + offset));
                            float speed = Float.parseFloat(record.get(TraceLogger.LoggerIndex_Location.SPEED.getValue() + offset));
                            String provider = record.get(TraceLogger.LoggerIndex_Location.PROVIDER.getValue() + offset);
                            long locationTimestamp = Long.parseLong(record.get(TraceLogger.LoggerIndex_Location.TIMESTAMP.getValue() + offset));

                            // Calculate delay based on relative timestamp
                            long recordTimeOffset = timestamp - firstTimestamp;
                            long expectedTime = replayStartTime + recordTimeOffset;
                            long delay = expectedTime - SystemClock.elapsedRealtime();
                            if (delay < 0)
                                delay = 0;

                            replayHandler.postDelayed(() -> {
                                replayLocation(provider, latitude, longitude, accuracy, altitude, bearing, speed, locationTimestamp);
                            }, delay);

                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            Log.e("EngineManager", "Error parsing location record: " + record, e);
                        }
                    }
                }

                Log.d("EngineManager", "Global location replay scheduled");
            } catch (Exception e) {
                Log.e("EngineManager", "Error starting global location replay", e);
            }
        }

        /**
         * Replay a single location from recorded data
         */
        private void replayLocation(String provider, double latitude, double longitude, float accuracy,
                                    double altitude, float bearing, float speed, long timestamp) {
            // Create location from recorded data
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            // A recorded 0 for altitude, bearing or speed is treated as absent. The replayed fix
            // then reports no value for that field rather than 0.
            if (altitude != 0.0)
                location.setAltitude(altitude);
            if (bearing != 0.0)
                location.setBearing(bearing);
            if (speed != 0.0)
                location.setSpeed(speed);
            location.setTime(timestamp);
            // Elapsed realtime is set to now so the fix appears current. The time field keeps the
            // recorded value.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

            // Process location through site detector
            getSiteDetector(EngineManager.this).processLocation(location);

            // Notify callbacks if no other engine is active
            if ("NONE".equals(getEngineType(EngineManager.this)) ||
                    (getEngine(EngineManager.this) != null && !getEngine(EngineManager.this).hasLocation.get())) {
                EngineManager.this.onGGLocationUpdated(location);
            }
        }

        /**
         * Handle a location from the provider: records it, runs site detection and forwards it
         * when its mock flag matches the allowed setting.
         */
        private void handleRawLocation(Location location) {
            // Only fixes whose mock flag equals allowMockLocation pass. With mock allowed, real
            // fixes are dropped; with it disallowed, mock fixes are dropped. Dropped fixes are
            // neither recorded nor used for site detection.
            if (MockManager.isMock(location) == allowMockLocation) {
                recordLocation(location);
                // Process location through site detector
                getSiteDetector(EngineManager.this).processLocation(location);

                // Only notify callbacks if no other engine is active
                if ("NONE".equals(getEngineType(EngineManager.this)) ||
                        (getEngine(EngineManager.this) != null && !getEngine(EngineManager.this).hasLocation.get())) {
                    // Notify callbacks
                    EngineManager.this.onGGLocationUpdated(location);
                }
            }
        }

        /**
         * Record received location in the trace log
         */
        private void recordLocation(Location location) {
            try {
                // Fields are placed by LoggerIndex_Location position and joined with commas.
                // Replay reads them back at the same positions after the header offset, so both
                // sides must keep the same indices. Any index left unset is written as "null".
                String[] logData = new String[TraceLogger.LoggerIndex_Location.SIZE.getValue()];

                logData[TraceLogger.LoggerIndex_Location.LATITUDE.getValue()] = location.getLatitude() + "";
                logData[TraceLogger.LoggerIndex_Location.LONGITUDE.getValue()] = location.getLongitude() + "";
                logData[TraceLogger.LoggerIndex_Location.ALTITUDE.getValue()] = location.getAltitude() + "";
                logData[TraceLogger.LoggerIndex_Location.HORIZONTAL_ACCURACY.getValue()] = location.getAccuracy() + "";
                logData[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] =
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? location.getVerticalAccuracyMeters() + "" : "";
                logData[TraceLogger.LoggerIndex_Location.COURSE.getValue()] = location.getBearing() + "";
                logData[TraceLogger.LoggerIndex_Location.SPEED.getValue()] = location.getSpeed() + "";
                logData[TraceLogger.LoggerIndex_Location.FOREGROUND.getValue()] = (foregroundEngine ? 1 : 0) + "";
                logData[TraceLogger.LoggerIndex_Location.IS_MOCK.getValue()] = MockManager.isMock(location) + "";
                logData[TraceLogger.LoggerIndex_Location.PROVIDER.getValue()] =
                        (location.getProvider() != null) ? location.getProvider() : "unknown";
                logData[TraceLogger.LoggerIndex_Location.TIMESTAMP.getValue()] =
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                ? location.getElapsedRealtimeMillis() + ""
                                : SystemClock.elapsedRealtime() + "";

                String logLine = String.join(",", logData);

                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FUSED_LOCATION, logLine);

            } catch (Exception e) {
                Log.e("EngineManager", "Error recording location", e);
            }
        }
    }

    public EngineManager(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
        this.handler = new Handler(Looper.getMainLooper());
        this.locationManager = new GlobalLocationManager(context, bundle);
        this.siteDetector = new SiteDetector();
    }

    public void addSite(String id, String name, double latitude, double longitude, double radius) {
        siteDetector.addSite(id, name, latitude, longitude, radius);
    }

    public void clearSites() {
        siteDetector.clearSites();
    }

    public void destroy() {
        stop();
        siteDetector.clearSites();
        if (engine != null) {
            engine.stop();
            // Only LCEngine and IAEngine instances are destroyed here; other LocationEngine types
            // are only stopped. The engine field keeps its reference.
            if (engine instanceof LCEngine || engine instanceof IAEngine) {
                engine.destroy();
            }
        }
        if (locationManager != null) {
            locationManager.destroy();
        }
    }

    public void enableGlobalLocationReplay(boolean enabled) {
        locationManager.enableReplay(enabled);
    }

    public Map<String, SiteDetector.Site> getAllSites() {
        return siteDetector.getAllSites();
    }

    public SiteDetector.Site getCurrentSite() {
        return siteDetector.getCurrentSite();
    }

    @Override
    public void onEngineError(int errorCode, String errorMessage, Throwable throwable) {
        // Every relay below drops the event while no callback is set. Events that arrive before
        // setEngineCallback are not buffered.
        if (callback != null) {
            callback.onEngineError(errorCode, errorMessage, throwable);
        }
    }

    @Override
    public void onEngineStarted() {
        if (callback != null) {
            callback.onEngineStarted();
        }
    }

    @Override
    public void onEngineStatusChanged(String engineName, int status, Bundle extras) {
        if (callback != null) {
            callback.onEngineStatusChanged(engineName, status, extras);
        }
    }

    @Override
    public void onEngineStopped() {
        if (callback != null) {
            callback.onEngineStopped();
        }
    }

    @Override
    public void onEnterRegion(String regionId, String regionName, String regionType) {
        if (callback != null) {
            callback.onEnterRegion(regionId, regionName, regionType);
        }
    }

    @Override
    public void onExitRegion(String regionId, String regionName, String regionType) {
        if (callback != null) {
            callback.onExitRegion(regionId, regionName, regionType);
        }
    }

    @Override
    public void onGGLocationUpdated(Location location) {
        if (callback != null) {
            callback.onGGLocationUpdated(location);
        }
    }

    @Override
    public void onHeadingChanged(long timestamp, double heading) {
        if (callback != null) {
            callback.onHeadingChanged(timestamp, heading);
        }
    }

    @Override
    public void onHeadingUpdated(double headingDegrees, double accuracyDegrees) {
        if (callback != null) {
            callback.onHeadingUpdated(headingDegrees, accuracyDegrees);
        }
    }

    @Override
    public void onIALocationUpdated(IALocation location) {
        if (callback != null) {
            callback.onIALocationUpdated(location);
        }
    }

    @Override
    public void onLCLocationUpdated(com.garnoria.android.sdk.positioning.internal.data.Location location) {
        if (callback != null) {
            callback.onLCLocationUpdated(location);
        }
    }

    @Override
    public void onRawLocationUpdated(Location location) {
        if (callback != null) {
            callback.onRawLocationUpdated(location);
        }
    }

    public void removeSite(String id) {
        siteDetector.removeSite(id);
    }

    public void setAllowMockLocation(boolean allow) {
        locationManager.setAllowMockLocation(allow);
    }

    public void setEngineCallback(EngineCallback callback) {
        this.callback = callback;
    }

    public void setSiteDetectionListener(SiteDetector.SiteDetectionListener listener) {
        siteDetector.setSiteDetectionListener(listener);
    }

    public void start(boolean replay) {
        // Replay mode is set first so that startLocationUpdates picks replay or live updates
        // accordingly.
        locationManager.enableReplay(replay);
        locationManager.startLocationUpdates();
    }

    public void stop() {
        locationManager.stopLocationUpdates();
        stopCurrentEngine();
        // The sites stay (only the licence adds them); the current site and a site change still
        // pending are forgotten, so the next start enters its site again and restarts its engine.
        siteDetector.currentSite = null;
        siteDetector.cancelPendingChange();
    }

    public void stopCurrentEngine() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * Switches the active location engine based on the given engine type.
     * If the current engine exists, it is stopped and destroyed before switching.
     * Supports "IA", "LC" and "NONE".
     *
     * @param engineType the type of engine to switch to
     */
    public void switchToEngine(String engineType) throws StreamCorruptedException {
        // Ensure switching is done on the main thread
        if (!isMainThread()) {
            handler.post(new SiteTask(2, this, engineType));
            return;
        }

        // Stop and destroy the current engine if present
        if (engine != null) {
            engine.stop();
            engine.destroy();
            engine = null;
        }

        // Initialize new engine based on requested type
        if ("IA".equals(engineType)) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "Switching to IA engine");

            engine = new IAEngine(context, bundle) {
                @Override
                public void onEnterRegion(IARegion iaRegion) {
                    if (iaRegion != null) {
                        String id = iaRegion.getId();
                        String name = iaRegion.getName();
                        String type = regionTypeOf(EngineManager.this, iaRegion.getType());
                        EngineManager.this.onEnterRegion(id, name, type);
                    }
                }

                @Override
                public void onExitRegion(IARegion iaRegion) {
                    if (iaRegion != null) {
                        String id = iaRegion.getId();
                        String name = iaRegion.getName();
                        String type = regionTypeOf(EngineManager.this, iaRegion.getType());
                        EngineManager.this.onExitRegion(id, name, type);
                    }
                }

                @Override
                public void onOrientationChange(long timestamp, double[] values) {
                }

                @Override
                public void onHeadingChanged(long timestamp, double heading) {
                    EngineManager.this.onHeadingChanged(timestamp, heading);
                }

                @Override
                public void onLocationChanged(IALocation iaLocation) {
                    // The base handler runs first; only non-null fixes are forwarded.
                    super.onLocationChanged(iaLocation);
                    if (iaLocation != null) {
                        EngineManager.this.onIALocationUpdated(iaLocation);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    EngineManager.this.onEngineStatusChanged(provider, status, extras);
                }
            };
            this.engineType = engineType;

        } else if ("LC".equals(engineType)) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "Switching to LC engine");

            // foregroundEngine is passed by value when the engine is built, so changing it later
            // does not reach this LCEngine.
            engine = new LCEngine(context, foregroundEngine) {
                @Override
                public void onEngineStarted() {
                    Log.d("SDK", "Engine started");
                    EngineManager.this.onEngineStarted();
                }

                @Override
                public void onEngineStopped() {
                    Log.d("SDK", "Engine stopped");
                    EngineManager.this.onEngineStopped();
                }

                @Override
                public void onHeadingUpdated(double heading, double accuracy) {
                    EngineManager.this.onHeadingUpdated(heading, accuracy);
                }

                @Override
                public void onLocationUpdated(com.garnoria.android.sdk.positioning.internal.data.Location location) {
                    super.onLocationUpdated(location);
                    EngineManager.this.onLCLocationUpdated(location);
                    Log.d("SDK", "Location received");
                }

                @Override
                public void onRawLocationUpdated(Location location) {
                    EngineManager.this.onRawLocationUpdated(location);
                }
            };
            this.engineType = engineType;

        } else if ("NONE".equals(engineType)) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "Switching to NONE engine");

            engine = null;
            this.engineType = "NONE";
        }

        // Start the engine if one was created
        if (engine != null) {
            engine.start();
        } else if (!"NONE".equals(engineType)) {
            Log.w("EngineManager", "No valid engine created for type: " + engineType + ", falling back to Google API");
        }

        // Broadcast the engine switch
        context.sendBroadcast(new Intent("com.garnoria.android.sdk.positioning.debug.engine.switch")
                .putExtra("engineType", this.engineType));
    }

}
