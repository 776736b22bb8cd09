/*
 * Ties the device's location sources to the LbsClient positioning engine and decides, fix by fix,
 * whether the user is indoors or outdoors. WiFi scans, smoothed beacon scans, GPS, cellular and
 * Google location updates are fed in during initialize() and switched on and off by start() and
 * stop(). LbsClient reports fixes and headings back through the _native* methods, which
 * map-constrain the fixes and fan them out to the registered callbacks. The calls run in the order
 * Create, initialize, start, stop, destroy, guarded by atomic flags. Mode state, the switching
 * debounce and location fields are shared across the native, Google and main-thread paths under
 * stateLock.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.ABeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconResultPipe;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconSmoothFilter;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.CellularManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.GPSManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.GoogleApiManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR.SensorDataReplayPipe;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.AWifiScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.ScanResultPipe;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiScanUploader;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.MockManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.Client;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MapConstraint;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MathUtil;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Position;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.SurveyDataLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import lbsclient.LbsClient;

/**
 * Process-wide singleton built through Create; it also registers itself as the beacon scan
 * listener and as the Google location listener.
 */
class NativeMapEngine
        implements MapEngine, SurveyDataLoader.Registry,
        GoogleApiManager.GoogleApiLocationUpdate, BeaconScanner.BeaconScanCallBack {

    // Constants
    private static final int INDOOR_PIN_COLOR = Color.rgb(35, 167, 241);
    /**
     * One of these two colors is written into the global Settings.Site.PIN_COLOR on every indoor
     * or outdoor switch.
     */
    private static final int OUTDOOR_PIN_COLOR = Color.rgb(241, 35, 35);
    public static final int INITIAL_STATE = 0;

    /**
     * Volatile so the unlocked first check in Create sees a fully built instance; destroy clears
     * it.
     */
    private static volatile NativeMapEngine instance = null;
    private static final Object instanceLock = new Object();

    // Threading and lifecycle management
    private final Context context;
    /**
     * Bound to the main looper, so the delayed site restart and the switching reset run on the
     * main thread.
     */
    private final Handler mainHandler;
    /**
     * Copy-on-write lists let the notify loops iterate a snapshot while callbacks attach or detach
     * on other threads; addIfAbsent keeps each callback registered once.
     */
    private final CopyOnWriteArrayList<EngineStatusCallback> engineStatusCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LocationUpdateCallback> locationUpdateCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<HeadingUpdateCallback> headingUpdateCallbacks =
            new CopyOnWriteArrayList<>();
    /**
     * Pipes whose initiate() fails are dropped during initializeComponents.
     */
    private final CopyOnWriteArrayList<SensorDataReplayPipe> sensorSources = new CopyOnWriteArrayList<>();

    /**
     * Guards the switching flag and the location fields across the native callback, the Google
     * callback, beacon scans and the handler reset.
     */
    private final Object stateLock = new Object();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * While true, native indoor fixes are not published and Google fixes drive userLocation
     * instead.
     */
    private volatile boolean outdoorMode = false;

    /**
     * Debounce: set by each mode switch and cleared 5000 ms later or on stop; while set, no
     * further switch is made.
     */
    private volatile boolean switching = false;
    private final ScanResultPipe scanResultPipe = new ScanResultPipe();
    private final BeaconResultPipe beaconResultPipe = new BeaconResultPipe();
    private final GPSManager gpsManager = new GPSManager();
    private final CellularManager cellularManager = new CellularManager();

    // Location state
    private volatile Location userLocation;
    /**
     * Latest Google fix, read by correctOutdoorLocation; it can be null until the first fix
     * arrives.
     */
    private volatile android.location.Location googleLocation;
    /**
     * Last native fix after map constraint, before any WGS84 conversion or outdoor correction.
     */
    private volatile Location nativeLocation;

    // Configuration
    private final List probes;
    private final Uri sourceUri;
    private GoogleApiManager googleApiManager;
    private ABeaconScanner beaconScanner;
    /**
     * Default scanner; initializeComponents initiates whichever scanner is set when it runs.
     */
    private WifiScanner wifiScanner = new AWifiScanner();
    private final WifiScanUploader wifiScanUploader = new WifiScanUploader();

    /**
     * Keeps the application context so the singleton holds no activity. Reads "Probes" (an empty
     * list when the key is absent) and "sourceUri" from args; a value of the wrong type fails the
     * cast here.
     */
    public NativeMapEngine(Context context, Map args) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.probes = (List) args.getOrDefault("Probes", Collections.emptyList());
        this.sourceUri = (Uri) args.get("sourceUri");
    }

    // extern API functions

    @Override
    public boolean isActive() {
        // Active means started and not yet destroyed; an initialized but unstarted engine is
        // inactive.
        return started.get() && !destroyed.get();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * Double-checked locking. Only the first call since the last destroy builds an engine, and
     * later calls return it, ignoring their context and args.
     */
    public static MapEngine Create(Context context, Map<String, Object> args) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NativeMapEngine(context, args);
                }
            }
        }
        return instance;
    }

    @Override
    public void initialize(boolean mockData) {
        // The compare-and-set lets exactly one caller proceed. A failure inside the try below
        // resets the flag, so initialize can be called again.
        if (!initialized.compareAndSet(false, true)) {
            Log.w("NativeMapEngine", "Engine already initialized");
            return;
        }

        // A destroyed engine throws here instead of reporting through onEngineError like the other
        // checks.
        if (destroyed.get()) {
            throw new IllegalStateException("Cannot initialize destroyed engine");
        }

        Logger.d("NativeMapEngine", "Initializing NativeMapEngine...");

        try {
            // Components come first because survey loading and the scanners are set up before the
            // native engine reads the site folder; listeners hear onEngineInitialized only after
            // both succeed.
            initializeComponents(mockData);
            setupNativeEngine();
            notifyEngineInitialized();

            Logger.d("NativeMapEngine", "NativeMapEngine initialized successfully");
        } catch (Exception e) {
            Log.e("NativeMapEngine", "Failed to initialize engine", e);
            initialized.set(false);
            notifyEngineError(-1, "Engine initialization failed: " + e.getMessage());
        }
    }

    /**
     * Error codes: -1 destroyed, -2 not initialized, -3 a failure while starting. A second start
     * while running only logs.
     */
    @Override
    public void start() {
        if (destroyed.get()) {
            Log.e("NativeMapEngine", "Cannot start destroyed engine");
            notifyEngineError(-1, "Cannot start destroyed engine");
            return;
        }

        if (!initialized.get()) {
            Log.e("NativeMapEngine", "Cannot start uninitialized engine");
            notifyEngineError(-2, "Cannot start uninitialized engine");
            return;
        }

        if (!started.compareAndSet(false, true)) {
            Log.w("NativeMapEngine", "Engine already started");
            return;
        }

        Logger.d("NativeMapEngine", "Starting NativeMapEngine...");

        try {
            // Sensors start before the native engine, so scan data is flowing when LbsClient
            // starts.
            startSensors();
            nativeStart();
            notifyEngineStarted();
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "NativeMapEngine started");
        } catch (Exception e) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "NativeMapEngine start failed: " + e.getMessage());
            started.set(false);
            notifyEngineError(-3, "Engine start failed: " + e.getMessage());
        }
    }

    /**
     * Acts only when the engine is started. The flag is cleared first, so it stays false even if a
     * step below throws (reported as -4).
     */
    @Override
    public void stop() {
        if (!started.compareAndSet(true, false)) {
            Log.w("NativeMapEngine", "Engine already stopped");
            return;
        }

        Logger.d("NativeMapEngine", "Stopping NativeMapEngine...");

        try {
            stopSensors();
            nativeStop();
            // Clears any pending debounce so a later start can switch modes at once.
            cancelPendingSwitch();
            notifyEngineStopped();

            Logger.d("NativeMapEngine", "NativeMapEngine stopped successfully");
        } catch (Exception e) {
            Log.e("NativeMapEngine", "Failed to stop engine", e);
            notifyEngineError(-4, "Engine stop failed: " + e.getMessage());
        }
    }

    /**
     * Runs once; later calls only log.
     */
    @Override
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            Log.w("NativeMapEngine", "Engine already destroyed");
            return;
        }

        Log.d("NativeMapEngine", "Destroying NativeMapEngine...");

        // Stop engine if running
        if (started.get()) {
            // Stops before the callbacks are cleared, so listeners still get onEngineStopped.
            stop();
        }

        detachAllCallbacks();
        // An engine initialized but never started was never stopped: it leaves the process-wide
        // Google fix manager here, which keeps platform updates on while any callback is attached.
        GoogleApiManager.getInstance().removeCallback(this);
        // Drops a pending switching reset. A delayed site restart is not removed, but
        // restartNativeEngine checks destroyed before acting.
        mainHandler.removeCallbacks(resetSwitchingTask);
        sensorSources.clear();

        // Clear static instance
        synchronized (instanceLock) {
            // Clears the singleton only if it is still this engine, so a newer instance made by
            // Create is left alone.
            if (instance == this) {
                instance = null;
            }
        }

        // Clear state
        synchronized (stateLock) {
            userLocation = null;
            googleLocation = null;
            nativeLocation = null;
        }

        Log.d("NativeMapEngine", "NativeMapEngine destroyed");
    }

    // Callback management methods

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        // Attach calls are ignored after destroy; detach always works.
        if (!destroyed.get()) {
            engineStatusCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void detachEngineStatusCallback(EngineStatusCallback callback) {
        engineStatusCallbacks.remove(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        if (!destroyed.get()) {
            locationUpdateCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void detachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationUpdateCallbacks.remove(callback);
    }

    @Override
    public void attachHeadingUpdateCallback(HeadingUpdateCallback callback) {
        if (!destroyed.get()) {
            headingUpdateCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void detachHeadingUpdateCallback(HeadingUpdateCallback callback) {
        headingUpdateCallbacks.remove(callback);
    }

    @Override
    public void detachAllCallbacks() {
        engineStatusCallbacks.clear();
        locationUpdateCallbacks.clear();
        headingUpdateCallbacks.clear();
    }

    @Override
    public Location getUserLocation() {
        // Null before the first fix and after destroy. Indoors the value is in WGS84 or floor
        // coordinates, depending on outputInWGS84; outdoors it is the Google longitude and
        // latitude.
        return userLocation;
    }

    /**
     * Re-runs native setup and configuration without stopping. The engine restarts 3000 ms later
     * on the main thread, and only if it is still started and not destroyed at that point.
     */
    @Override
    public void refreshSite() {
        if (destroyed.get()) {
            Log.e("NativeMapEngine", "Cannot refresh destroyed engine");
            return;
        }

        Logger.d("NativeMapEngine", "Refreshing site configuration...");
        // Only the folder is forwarded to LbsClient; nativeSetup drops the mock flag.
        nativeSetup(Settings.Site.siteRootFolder, LCLocationManagerImpl.usingMockData);
        configure();

        // Schedule engine restart after configuration
        mainHandler.postDelayed(() -> restartNativeEngine(), 3000);
    }

    /**
     * Only pipes added before initialize are initiated, since initializeComponents initiates the
     * list once.
     */
    @Override
    public void addSensorSource(SensorDataReplayPipe pipe) {
        if (!destroyed.get()) {
            sensorSources.addIfAbsent(pipe);
        }
    }

    /**
     * A scanner set after initialize is not initiated or wired to the scan pipes by this class,
     * yet start and stop still call it.
     */
    @Override
    public void addWifiSource(WifiScanner scannerSource) {
        if (!destroyed.get()) {
            wifiScanner = scannerSource;
        }
    }

    /**
     * Wires each source to its consumer. WiFi scans go to scanResultPipe and, with enableFisone,
     * to the uploader. Beacon scans go through the smoothing filter to beaconResultPipe, and
     * unsmoothed to onScanResult.
     */
    private void initializeComponents(boolean mockData) {
        // Load site survey data
        if (sourceUri != null) {
            // Passes this engine as the loader's Registry; skipped when no sourceUri was given.
            SurveyDataLoader.Load(sourceUri, this, context);
        }

        // Initialize scanners and managers
        beaconScanner = ABeaconScanner.Create(context);
        googleApiManager = GoogleApiManager.getInstance();

        // Initialize WiFi scanning
        scanResultPipe.initiate(context);
        wifiScanner.initiate(context, WifiScanner.ScanOptions.DEFAULT);
        wifiScanner.addScanCallback(scanResultPipe);

        if (Settings.Site.enableFisone){
            wifiScanUploader.initiate(context);
            wifiScanner.addScanCallback(wifiScanUploader);
        }

        // Initialize Beacon scanning
        beaconResultPipe.initiate(context);
        // The filter window is signalLivePeriodMs rounded to the nearest whole value.
        BeaconSmoothFilter beaconSmoothFilter =
                new BeaconSmoothFilter(Math.round(Settings.Site.Beacon.signalLivePeriodMs));
        beaconSmoothFilter.addScanCallback(beaconResultPipe);

        beaconScanner.initiate(context);
        beaconScanner.addScanCallback(beaconSmoothFilter);
        // For dynamic venue auto switching
        beaconScanner.addScanCallback(this);

        // Initialize sensor sources
        for (SensorDataReplayPipe pipe : sensorSources) {
            // Removing during the loop is allowed because the copy-on-write iterator walks a
            // snapshot.
            if (!pipe.initiate(context)) {
                sensorSources.remove(pipe);
            }
        }

        // Initialize location managers
        gpsManager.initiate(context, mockData);
        cellularManager.initiate(context, mockData);
        googleApiManager.initiate(context, true);
        // Listening starts now for outdoor support; startSensors attaches again after every stop.
        if (Settings.EngineSetting.supportOutdoorPositioning) {
            googleApiManager.attachCallback(this);
        }
    }

    /**
     * nativeSetup registers this engine's location and heading-only callbacks with LbsClient, then
     * the probes, classifier, accuracy scale and configuration are applied.
     */
    private void setupNativeEngine() {
        Log.i("NativeMapEngine", "Setting up native engine with folder: " +
                Settings.Site.siteRootFolder);

        nativeSetup(Settings.Site.siteRootFolder, LCLocationManagerImpl.usingMockData);

        // Attach probes
        for (Object probe : probes) {
            attachProbe(probe);
        }

        // Setup floor classifier
        if (!Settings.Site.venue_floor_classifier_config.isEmpty()) {
            // Flattens dictValue into "{k=v, k=v}"; for example {a=1, b=2} gives "{a=1, b=2}". The
            // separator is added only once the builder holds more than the opening brace, and
            // entry order follows the map's iteration.
            Object dictVal = Settings.Site.venue_floor_classifier_config.get("dictValue");
            if (dictVal instanceof Map) {
                Map<?, ?> dict = (Map<?, ?>) dictVal;
                StringBuilder arg = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : dict.entrySet()) {
                    if (arg.length() > 1) {
                        arg.append(", ");
                    }
                    arg.append(entry.getKey()).append("=").append(entry.getValue());
                }
                arg.append("}");
                setClassifierOnFloor(arg.toString());
            }
        }
        // The accuracy scale is set before configure() so the configuration runs with it.
        set_locacc_scale(Settings.Site.locacc_scale);
        configure();
    }

    // lifecycle

    private void startSensors() {

        // Mirrors stopSensors; Google updates are started last, after the callback is attached.
        wifiScanner.startPeriodicScan();
        beaconScanner.startScan();
        gpsManager.startScan();
        cellularManager.startScan();
        // Attached again on each start, since each stop removes it
        if (Settings.EngineSetting.supportOutdoorPositioning) {
            googleApiManager.attachCallback(this);
        }
        googleApiManager.startScan();
    }

    private void stopSensors() {
        wifiScanner.stopPeriodicScan();
        beaconScanner.stopScan();
        gpsManager.stopScan();
        cellularManager.stopScan();
        // The Google callback is removed here; the next start attaches it again.
        googleApiManager.removeCallback(this);
        googleApiManager.stopScan();
    }

    /**
     * Runs from the refreshSite delay, and only when the engine is still running at that moment.
     */
    private void restartNativeEngine() {
        if (started.get() && !destroyed.get()) {
            nativeStop();
            nativeStart();
            Logger.d("NativeMapEngine", "Site refresh completed");
        }
    }

    // utility

    private void notifyEngineStarted() {
        // Each listener call is wrapped so one throwing listener does not stop the rest; only this
        // start notice is also written to the trace log.
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            try {
                callback.onEngineStarted();
            } catch (Exception e) {
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "Error in engine started callback");
                Log.e("NativeMapEngine", "Error in engine started callback", e);
            }
        }
    }

    private void notifyEngineStopped() {
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            try {
                callback.onEngineStopped();
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in engine stopped callback", e);
            }
        }
    }

    private void notifyEngineError(int code, String message) {
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            try {
                callback.onEngineError(code, message);
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in engine error callback", e);
            }
        }
    }

    private void notifyEngineInitialized() {
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            try {
                callback.onEngineInitialized();
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in engine initialized callback", e);
            }
        }
    }

    /**
     * Runs on the thread that delivered the fix, and from the native and Google paths it runs
     * while stateLock is held.
     */
    private void notifyLocationUpdated(Location location) {
        for (LocationUpdateCallback callback : locationUpdateCallbacks) {
            try {
                callback.onLocationUpdated(location);
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in location update callback", e);
            }
        }
    }

    private void notifyRawLocation(android.location.Location location) {
        for (LocationUpdateCallback callback : locationUpdateCallbacks) {
            try {
                callback.onRawLocationUpdated(location);
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in raw location update callback", e);
            }
        }
    }

    private void notifyHeadingUpdated(double bearing, double accuracy) {
        for (HeadingUpdateCallback callback : headingUpdateCallbacks) {
            try {
                callback.onHeadingUpdated(bearing, accuracy);
            } catch (Exception e) {
                Log.e("NativeMapEngine", "Error in heading update callback", e);
            }
        }
    }

    /**
     * Every caller holds stateLock and has checked that switching is false. The switch blocks the
     * next one for 5000 ms.
     */
    private void switchToIndoor() {
        switching = true;
        mainHandler.postDelayed(resetSwitchingTask, 5000);
        outdoorMode = false;
        Settings.Site.PIN_COLOR = INDOOR_PIN_COLOR;
        Logger.d("NativeMapEngine", "Switched to indoor mode");
    }

    private void switchToOutdoor() {
        switching = true;
        mainHandler.postDelayed(resetSwitchingTask, 5000);
        outdoorMode = true;
        Settings.Site.PIN_COLOR = OUTDOOR_PIN_COLOR;
        Log.d("NativeMapEngine", "Switched to outdoor mode");
    }

    private void cancelPendingSwitch() {
        mainHandler.removeCallbacks(resetSwitchingTask);
        synchronized (stateLock) {
            switching = false;
        }
    }

    /**
     * Posted through resetSwitchingTask; takes stateLock so the reset does not interleave with a
     * switch decision.
     */
    private void resetSwitching() {
        synchronized (stateLock) {
            switching = false;
        }
    }

    /**
     * Polls the Google manager for its newest fix so the outdoor correction uses fresh data. In
     * outdoor mode the native fix is dropped here, and userLocation then changes only on the
     * Google path.
     */
    private void updateLocationWithLatest(Position position, double accuracy, String areaId) {
        googleLocation = googleApiManager.getLatestlocation();

        if (!outdoorMode) {
            handleIndoorLocation(position, accuracy, areaId);
        }
    }

    private void handleIndoorLocation(Position position, double accuracy, String areaId) {
        // Stored raw first; publishLocation overwrites it with the converted and corrected value.
        userLocation = new Location(position.getX(), position.getY(), areaId, accuracy);

        // The outdoor check runs only for points that MapConstraint accepts as lying in a switch
        // zone.
        if (MapConstraint.checkValidPointForSwitchZone(position, areaId)) {
            checkOutdoorSwitch(position, areaId);
        }

        publishLocation(userLocation);
    }

    /**
     * Example with thresholds 4 and 10: a count of 7 snaps the point into the area's switch-zone
     * polygons before the site test. A count of 12 switches outdoors at once. A count of 3, or
     * exactly 10, skips snapping and switches only if the point lies outside the site polygon. The
     * snapped position is local, so the published fix is not moved by it.
     */
    private void checkOutdoorSwitch(Position position, String areaId) {
        int averageSatelliteCount = cellularManager.getSatelliteCount();

        if (averageSatelliteCount > Settings.Site.GNSS.satelliteLowerThreshold &&
                averageSatelliteCount < Settings.Site.GNSS.satelliteUpperThreshold) {
            position = MapConstraint.fitPositionWithinPolygons(position,
                    MapConstraint.floorMapSwitchZone.get(areaId));
        }

        if (!switching && (averageSatelliteCount > Settings.Site.GNSS.satelliteUpperThreshold ||
                !MathUtil.insidePolygonRayCast(Settings.Site.sitePolygon, position.convertWGS84()))) {
            switchToOutdoor();
        }
    }

    /**
     * Converts to WGS84 when configured, applies the outdoor correction and stores the result. It
     * notifies only indoors, and outdoorMode can become true only when supportOutdoorPositioning
     * is on.
     */
    private void publishLocation(Location location) {
        Location published = userLocation = correctOutdoorLocation(
                Settings.EngineSetting.outputInWGS84 ? convertToWgs84(location) : location);

        if (!outdoorMode) {
            notifyLocationUpdated(published);
        }
    }

    /**
     * Keeps the radius, and falls back to the unconverted input when the WGS84 conversion gives
     * null.
     */
    private Location convertToWgs84(Location location) {
        Position position = new Position(location.x, location.y, location.areaId);
        position = position.convertWGS84();

        if (position != null) {
            return new Location(position.getX(), position.getY(), position.getAreaId(),
                    location.radius);
        }

        return location;
    }

    /**
     * Position holds longitude as x and latitude as y, with no area. It switches indoors when the
     * fix lies inside the site polygon or the satellite count is at or below the lower threshold.
     * The fix is published straight as longitude and latitude whatever outputInWGS84 says,
     * including on the call that switches.
     */
    private void processOutdoorLocation(android.location.Location location) {
        Position position = new Position(location.getLongitude(), location.getLatitude());
        Logger.d("NativeMapEngine", "Processing outdoor location - inside polygon: " +
                MathUtil.insidePolygonRayCast(Settings.Site.sitePolygon, position) +
                ", outdoor mode: " + outdoorMode);

        if (!switching &&
                (MathUtil.insidePolygonRayCast(Settings.Site.sitePolygon, position) ||
                        cellularManager.getSatelliteCount() <= Settings.Site.GNSS.satelliteLowerThreshold)) {
            switchToIndoor();
        }

        userLocation = new Location(position.getX(), position.getY(), position.getAreaId(),
                location.getAccuracy());
        notifyLocationUpdated(userLocation);
    }


    // Native callback methods called from JNI
    private void _nativeLocationUpdate(double x, double y, double r, String areaId) {
        // Invoked by LbsClient through the reference registered in nativeSetup, so it runs on the
        // engine's thread; updates after destroy are dropped.
        if (destroyed.get()) return;

        synchronized (stateLock) {
            // The global last area is recorded before constraint, from the raw native area id.
            Settings.lastAreaId = areaId;

            // MapConstraint.run adjusts the raw point, while the native radius r is passed through
            // unchanged as the accuracy.
            Position pos = MapConstraint.run(new Position(x, y, areaId));
            nativeLocation = new Location(pos.getX(), pos.getY(), areaId, r);

            Logger.d("NativeMapEngine", "Native location update - outdoor mode: " + outdoorMode);

            if (!Settings.EngineSetting.supportOutdoorPositioning) {
                setUserLocation(pos, r);
            } else {
                updateLocationWithLatest(pos, r, areaId);
            }
        }
    }

    private void setUserLocation(Position pos, double r) {
        userLocation = new Location(pos.getX(), pos.getY(), pos.getAreaId(), r);
        publishLocation(userLocation);
    }

    private void _nativeHeadingUpdate(double bearing, double accuracy) {
        if (destroyed.get()) return;

        Log.d("NativeMapEngine", "Heading update: " + bearing + " \u00b1 " + accuracy);
        notifyHeadingUpdated(bearing, accuracy);
    }

    /**
     * Registered in nativeSetup as the heading source. The value is converted to degrees only for
     * the log, and listeners get it unchanged with accuracy 0.0.
     */
    private void _nativeHeadingUpdateOnly(double bearing) {
        if (destroyed.get()) return;

        Log.d("NativeMapEngine", "Heading update (rad): " + bearing + " (deg): " + Math.toDegrees(bearing));
        notifyHeadingUpdated(bearing, 0.0);
    }

    @Override
    public void onGoogleApiLocationUpdate(android.location.Location location) {
        // Rejected fixes are not stored and are not passed to the raw listeners.
        if (destroyed.get() || !isAcceptableGoogleLocation(location)) {
            return;
        }

        // Raw fixes reach listeners in both modes, before the lock is taken.
        notifyRawLocation(location);

        synchronized (stateLock) {
            googleLocation = location;

            if (outdoorMode) {
                processOutdoorLocation(location);
            }
        }
    }

    /**
     * In mock-data mode every fix passes. Otherwise the fix's mock status must match the
     * mockLocation setting: with it false a mock fix is rejected, and with it true a real fix is.
     */
    private boolean isAcceptableGoogleLocation(android.location.Location location) {
        if (LCLocationManagerImpl.usingMockData) {
            return true;
        }

        boolean isMockLocation = MockManager.isMock(location);
        boolean expectMockLocation = Settings.EngineSetting.mockLocation;

        return isMockLocation == expectMockLocation;
    }

    @Override
    public void onScanResult(List<BeaconSignal> scanResults) {
        // Gets unsmoothed beacon lists. A switch indoors happens only when the top-scoring site is
        // the site the Client is currently set to, and no switch is pending.
        if (destroyed.get() || scanResults.isEmpty()) return;

        String matchingSiteId = findSiteFromBeacons(scanResults);

        if (matchingSiteId != null && matchingSiteId.equals(Client.GetSiteName())) {
            Log.i("NativeMapEngine", "Beacon detection triggered indoor switch for site: " + matchingSiteId);

            synchronized (stateLock) {
                if (!switching) {
                    switchToIndoor();
                }
            }
        }
    }

    /**
     * Counts, per site, the known beacons whose RSSI reaches that beacon's threshold. With a
     * threshold of -75, readings of -70 and -80 add only 1. It returns null when no beacon
     * qualifies, and on a tie HashMap iteration order picks the winner.
     */
    private String findSiteFromBeacons(List<BeaconSignal> scanResults) {
        Map<String, Integer> siteScores = new HashMap<>();

        for (BeaconSignal result : scanResults) {
            // Key format "uuid,major,minor" must match the entries in Settings.Site.beaconIDs and
            // id_siteId_thres.
            String beaconKey = result.getUuid() + "," + result.getMajor() + "," + result.getMinor();

            if (!Settings.Site.beaconIDs.contains(beaconKey)) {
                continue;
            }

            Pair<String, Double> siteThreshold = Settings.Site.id_siteId_thres.get(beaconKey);
            if (siteThreshold != null && result.getRssi() >= siteThreshold.second) {
                siteScores.merge(siteThreshold.first, 1, Integer::sum);
            }
        }

        return siteScores.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    /**
     * Applies only to the one area id written below and only while a Google fix exists. The
     * negated comparison passes accuracies under 20 and also NaN. The fix is then replaced by the
     * Google fix, either as longitude and latitude or mapped into floor coordinates.
     */
    private Location correctOutdoorLocation(Location loc) {
        if (googleLocation != null && "f8b6b844-7bd1-4d16-88c1-c84f50c5c9c1".equals(loc.areaId)) {
            if (!(googleLocation.getAccuracy() >= 20)) {
                if (Settings.EngineSetting.outputInWGS84) {
                    return new Location(googleLocation.getLongitude(),
                            googleLocation.getLatitude(), loc.areaId, googleLocation.getAccuracy());

                } else {
                    return transformToFloorCoordinates(loc.areaId);
                }
            }
        }

        return loc;
    }

    /**
     * Affine map: the row vector [lon, lat, 1] times a 3-row matrix with two columns. For rows
     * [a,b],[c,d],[e,f], x = lon*a + lat*c + e and y = lon*b + lat*d + f. Without a matrix it
     * returns userLocation, which both callers have just set to the uncorrected fix.
     */
    private Location transformToFloorCoordinates(String areaId) {
        double[][] matrix = Settings.Site.floorXYTransMatrix.get(areaId);
        if (matrix == null) {
            return userLocation;
        }

        double[] vector = {
                googleLocation.getLongitude(),
                googleLocation.getLatitude(),
                1.0
        };
        double[] result = new double[2];

        for (int j = 0; j < matrix[0].length; j++) {
            result[j] = 0.0;
            for (int i = 0; i < 3; i++) {
                result[j] += vector[i] * matrix[i][j];
            }
        }

        return new Location(result[0], result[1], areaId, googleLocation.getAccuracy());
    }

    // Clears the switching flag some time after a mode switch
    private final Runnable resetSwitchingTask = this::resetSwitching;

    // The positioning engine's calls (stubs/lbsclient); it reports through the callbacks above
    private void set_locacc_scale(double locacc_scale) {
        LbsClient.setLocationAccuracyScale(locacc_scale);
    }

    /**
     * Registers the location and heading-only callbacks; the usingMockData argument is not passed
     * to LbsClient.
     */
    private boolean nativeSetup(String siteFolder, boolean usingMockData) {
        return LbsClient.setup(context, siteFolder, this::_nativeLocationUpdate, this::_nativeHeadingUpdateOnly);
    }

    private void attachProbe(Object probe) {
        // the engine takes no probes
    }

    private void configure() {
        LbsClient.configure();
    }

    private void nativeStart() {
        LbsClient.start();
    }

    private void nativeStop() {
        LbsClient.stop();
    }

    private void setClassifierOnFloor(String classifier) {
        // the engine has no floor classifier
    }
}
