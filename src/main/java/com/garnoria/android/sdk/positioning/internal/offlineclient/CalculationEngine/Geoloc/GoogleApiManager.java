/*
 * Singleton that feeds location fixes to attached listeners from one of two sources: live provider
 * updates through LocationProviderWrapper, or, when LCLocationManagerImpl.usingMockData is set,
 * recorded trace logs replayed by tasks started through MockManager.startMock. Each live fix is
 * logged to TraceLoggerJNI as one comma-joined row under FUSED_LOCATION_2. It is then forwarded to
 * GeolocResultPipe when Google API use is enabled, stored as latestLocation and passed to every
 * attached GoogleApiLocationUpdate. Replayed fused fixes take the same forwarding path, paced by
 * their logged timestamps, while bluedot and ground-truth records are broadcast as intents
 * instead. initiate must run before startScan, because startScan uses the wrapper and listener
 * that initiate creates.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.garnoria.android.sdk.positioning.LCLocationRequest;
import com.garnoria.android.sdk.positioning.internal.LCLocationManagerImpl;
import com.garnoria.android.sdk.positioning.internal.LocationProviderWrapper;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.MockManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleApiManager extends MockManager {
    /**
     * Created lazily under the class lock in getInstance and never cleared, so all callers share
     * one manager and its callback list.
     */
    private static GoogleApiManager instance;
    /**
     * Holds each GoogleApiLocationUpdate at most once, because attachCallback skips duplicates.
     */
    private final List<GoogleApiLocationUpdate> callbacks = new ArrayList<>();

    public LocationProviderWrapper locationProviderWrapper;
    private LocationProviderWrapper.LocationUpdateListener locationUpdateListener;

    private Context context;

    private boolean allowMockLocation;
    /**
     * Read by provider callbacks and by replay threads. It is only set in initiate, which creates
     * geolocResultPipe whenever it sets the flag true, so a true flag implies the pipe exists.
     */
    private final AtomicBoolean googleApiEnabled = new AtomicBoolean(false);

    /**
     * Overwritten by both live fixes and replayed fused records, and stays null until the first
     * one arrives.
     */
    private Location latestLocation;

    /**
     * These three request settings are only read when startScan builds its config, so a change
     * made while scanning takes effect after a stopScan and a new startScan.
     */
    private long intervalMillis = 1000;
    private float smallestDisplacement = 0;
    /**
     * The default matches what setPriority(LCLocationRequest.PRIORITY_HIGH_ACCURACY) stores.
     */
    private int priority = LocationRequest.QUALITY_HIGH_ACCURACY;

    public boolean started = false;
    public boolean initialized = false;
    GeolocResultPipe geolocResultPipe;

    private GoogleApiManager() {}

    public static synchronized GoogleApiManager getInstance() {
        if (instance == null) {
            instance = new GoogleApiManager();
        }
        return instance;
    }

    public void initiate(Context context, boolean googleApiEnabled) {
        this.context = context.getApplicationContext();
        this.googleApiEnabled.set(googleApiEnabled);

        if (this.googleApiEnabled.get()) {
            geolocResultPipe = new GeolocResultPipe("google");
            geolocResultPipe.initiate(context);
        }

        // The pipe above is rebuilt on every call that enables Google API use, but the provider
        // wrapper and listener below are built only once.
        if (initialized) return;

        // In mock mode no wrapper is created, so locationProviderWrapper stays null and both scan
        // methods must stay on their mock branches.
        if (!LCLocationManagerImpl.usingMockData) {
            locationProviderWrapper = new LocationProviderWrapper(context);
            locationUpdateListener = location -> notifyLocation(location);
        }

        initialized = true;
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        // Repeated calls while started do nothing, so the provider is never registered twice.
        if (started) {
            return;
        }

        LocationProviderWrapper.LocationConfig config = new LocationProviderWrapper.LocationConfig(
                intervalMillis, smallestDisplacement, priority);

        if (!LCLocationManagerImpl.usingMockData) {
            locationProviderWrapper.startLocationUpdates(config, locationUpdateListener);
        } else {
            // Actions 0, 1 and 2 select the fused-location, bluedot and ground-truth replays in
            // GoogleApiManagerTask, each running against this same manager.
            startMock(TraceLogger.Source.FUSED_LOCATION_2, new GoogleApiManagerTask(this, 0));
            startMock(TraceLogger.Source.BLUEDOT, new GoogleApiManagerTask(this, 1));
            startMock(TraceLogger.Source.GT, new GoogleApiManagerTask(this, 2));
        }

        started = true;
    }
    /**
     * While callbacks remain attached, live updates stay on and started stays set, so a later
     * stopScan, once they are removed, stops the updates.
     */
    public void stopScan() {
        if (!started) {
            return;
        }

        // In mock mode started is cleared at once; the replay loops themselves only stop when
        // MockManager's mocking flag goes false, and this method does not change that flag.
        if (!LCLocationManagerImpl.usingMockData) {
            /*
             * Stop scanning only when there is no callback attached
             */
            if (callbacks.isEmpty()) {
                locationProviderWrapper.stopLocationUpdates();
            } else {
                return;
            }
        }

        started = false;
    }

    private void notifyLocation(Location location) {
        /*
         * Logging raw information from Google API
         */
        List<String> data = new ArrayList<>();
        // Each field is written to the slot its LoggerIndex_Location entry names, so the column
        // order of the logged row follows that enum rather than the order of these statements.
        String[] rawData = new String[TraceLogger.LoggerIndex_Location.SIZE.getValue()];
        rawData[TraceLogger.LoggerIndex_Location.LATITUDE.getValue()] = "" + location.getLatitude();
        rawData[TraceLogger.LoggerIndex_Location.LONGITUDE.getValue()] = "" + location.getLongitude();
        rawData[TraceLogger.LoggerIndex_Location.ALTITUDE.getValue()] = "" + location.getAltitude();
        rawData[TraceLogger.LoggerIndex_Location.HORIZONTAL_ACCURACY.getValue()] = "" + location.getAccuracy();
        // Vertical accuracy needs API 26. Older devices log the horizontal accuracy in that slot
        // as well.
        rawData[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] = "" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : location.getAccuracy());
        rawData[TraceLogger.LoggerIndex_Location.COURSE.getValue()] = "" + location.getBearing();
        rawData[TraceLogger.LoggerIndex_Location.SPEED.getValue()] = "" + location.getSpeed();
        rawData[TraceLogger.LoggerIndex_Location.PROVIDER.getValue()] = location.getProvider();
        rawData[TraceLogger.LoggerIndex_Location.IS_MOCK.getValue()] = "" + MockManager.isMock(location);
        // On API 33 and later the fix's own elapsed-realtime time is logged. Earlier releases log
        // the clock at the moment of logging, which can be later than the fix.
        rawData[TraceLogger.LoggerIndex_Location.TIMESTAMP.getValue()] = "" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? location.getElapsedRealtimeMillis() : SystemClock.elapsedRealtime());
        data.add(String.join(",", rawData));
        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FUSED_LOCATION_2, data);

        /*
         * Send location from GAPI to Geoloc solver
         */
        if (this.googleApiEnabled.get()) {
            Log.v("GoogleApiManager", "Got Google API signal");
            geolocResultPipe.onLocationResult(location);
        }

        latestLocation = location;

        Logger.d(GoogleApiManager.class.getSimpleName(), "LocationCallback callback count: " + callbacks.size());
        // Every attached listener receives the same Location object, in attach order.
        for (GoogleApiLocationUpdate googleApiLocationUpdate : callbacks) {
            googleApiLocationUpdate.onGoogleApiLocationUpdate(latestLocation);
        }
    }

    /**
     * Returns true without adding when the callback is already present, which keeps the list free
     * of duplicates. The logged count is the size before the add.
     */
    public boolean attachCallback(GoogleApiLocationUpdate callback) {
        if (callbacks.contains(callback)) {
            return true;
        }

        Logger.d(GoogleApiManager.class.getSimpleName(), "attachCallback callback count: " + callbacks.size());
        return callbacks.add(callback);
    }

    /**
     * Returns false when the callback was never attached. The logged count is the size before
     * removal.
     */
    public boolean removeCallback(GoogleApiLocationUpdate callback) {
        if (!callbacks.contains(callback)) {
            return false;
        }

        Logger.d(GoogleApiManager.class.getSimpleName(), "removeCallback callback count: " + callbacks.size());
        return callbacks.remove(callback);
    }

    /**
     * Plays back the fused-location records of the current session, waiting between records so
     * their spacing matches the log. Field 0 minus the logger start time gives each record's
     * offset; with a start of 1000 and rows at 1500 and 1800, it sleeps 500 ms, delivers, then
     * sleeps 300 ms and delivers. A row that fails conversion is skipped without moving ts_cur, so
     * the next kept row's sleep also covers the skipped gap.
     */
    private void replayLocations() {
        List<List<String>> replayData = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId, TraceLogger.Source.FUSED_LOCATION_2);

        // Any exception, such as a non-numeric field 0 or a null log, ends the whole replay
        // without any report.
        try {
            long ts_cur = 0;
            int nPoints = replayData.size();
            for (int indexRecord = 0; indexRecord < nPoints; indexRecord++) {
                // The flag is checked once per record, so clearing it does not cut short a sleep
                // already in progress.
                if (!mocking.get()) {
                    break;
                }
                List<String> fields = replayData.get(indexRecord);

                long ts_next = Long.parseLong(fields.get(0)) - TraceLoggerJNI.getInstance().getStartTimestamp();

                Location location = TraceLogger.convertToLocation(fields, allowMockLocation);
                if (location == null) {
                    continue;
                }

                long sleepDuration = ts_next - ts_cur;
                if (sleepDuration > 0) {
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status and ends the replay, so the thread's owner
                        // can still see the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                ts_cur = ts_next;

                latestLocation = location;

                // Send locations
                if (googleApiEnabled.get()) {
                    geolocResultPipe.onLocationResult(latestLocation);
                }

                Log.v("REPLAY", "getLastLocation " + latestLocation);

                Logger.d("REPLAY", "LocationCallback callback count: " + callbacks.size());
                for (GoogleApiLocationUpdate googleApiLocationUpdate : callbacks) {
                    googleApiLocationUpdate.onGoogleApiLocationUpdate(latestLocation);
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Static entry points that let GoogleApiManagerTask run the private replay loops on a given
     * manager.
     */
    public static void runLocationReplay(GoogleApiManager googleApiManager) {
        googleApiManager.replayLocations();
    }

    private void replayBluedot() {
        List<List<String>> replayData = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId, TraceLogger.Source.BLUEDOT);

        long ts_cur = 0;
        try {
            int nPoints = replayData.size();
            for (int indexRecord = 0; indexRecord < nPoints; indexRecord++) {
                if (!mocking.get()) {
                    break;
                }
                List<String> fields = replayData.get(indexRecord);

                long ts_next = Long.parseLong(fields.get(0)) - TraceLoggerJNI.getInstance().getStartTimestamp();

                // Unlike replayLocations, this loop broadcasts each record before waiting for that
                // record's offset, so each broadcast goes out one gap ahead of its logged time.
                Location location = TraceLogger.convertToBluedot(fields);
                if (location == null) {
                    continue;
                }

                // The Location is carried as the "location" extra of a broadcast that anyone in
                // the app can receive. Nothing is passed to the attached callbacks here.
                context.sendBroadcast(new Intent("com.garnoria.android.sdk.positioning.debug.bluedot").putExtra("location", location));

                long sleepDuration = ts_next - ts_cur;
                if (sleepDuration > 0) {
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                ts_cur = ts_next;
            }
        } catch (Exception ignored) {}
    }
    public static void runBluedotReplay(GoogleApiManager googleApiManager) {
        googleApiManager.replayBluedot();
    }

    private void replayGroundTruth() {
        List<List<String>> replayData = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId, TraceLogger.Source.GT);

        long ts_cur = 0;
        try {
            int nPoints = replayData.size();
            for (int indexRecord = 0; indexRecord < nPoints; indexRecord++) {
                if (!mocking.get()) {
                    break;
                }
                List<String> fields = replayData.get(indexRecord);

                long ts_next = Long.parseLong(fields.get(0)) - TraceLoggerJNI.getInstance().getStartTimestamp();

                Location location = TraceLogger.convertToGroundTruth(fields);
                if (location == null) {
                    continue;
                }

                context.sendBroadcast(new Intent("com.garnoria.android.sdk.positioning.debug.groundtruth").putExtra("location", location));

                long sleepDuration = ts_next - ts_cur;
                if (sleepDuration > 0) {
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                ts_cur = ts_next;
            }
        } catch (Exception ignored) {}
    }
    public static void runGroundTruthReplay(GoogleApiManager googleApiManager) {
        googleApiManager.replayGroundTruth();
    }

    /**
     * Only consulted by replayLocations when it converts logged rows to Location objects.
     */
    public void setAllowMockLocation(boolean allowMockLocation) {
        this.allowMockLocation = allowMockLocation;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }
    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
    public void setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
    }

    public int getPriority() {
        return priority;
    }
    // PRIORITY_HIGH_ACCURACY selects high accuracy, any other value low power
    public void setPriority(int priority) {
        if (priority == LCLocationRequest.PRIORITY_HIGH_ACCURACY)  {
            this.priority = LocationRequest.QUALITY_HIGH_ACCURACY;
        } else {
            this.priority = LocationRequest.QUALITY_LOW_POWER;
        }
    }

    /**
     * Returns null until a live or replayed fused fix has arrived.
     */
    public Location getLatestlocation() {
        return latestLocation;
    }

    /***
     * ###
     *  #  #    # ##### ###### #####  ######  ##    ####  ######
     *  #  ##   #   #   #      #    # #      #  #  #    # #
     *  #  # #  #   #   #####  #    # #####  #    # #      #####
     *  #  #  # #   #   #      #####  #      ###### #      #
     *  #  #   ##   #   #      #   #  #      #    # #    # #
     * ### #    #   #   ###### #    # ###### #    #  ####  ######
     */
    public interface GoogleApiLocationUpdate {
        /**
         * Return location updates to the client via a callback interface
         */
        void onGoogleApiLocationUpdate(Location locationUpdate);
    }
}
