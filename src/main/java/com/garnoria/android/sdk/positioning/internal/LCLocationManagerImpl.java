/*
 * Runs the SDK's single location manager. It reads launch extras and stored preferences, requests
 * license validation from the backend, and turns the returned venues into engine sites with a
 * center and radius plus beacon-to-venue RSSI thresholds. Site detection from EngineManager and
 * beacon scans both lead to downloadSitePackage, whose response loads floor plans and picks the
 * "IA" or "LC" engine under engineLock. Engine output comes back through the MapEngine and
 * EngineCallback hooks: locations become LCLocation objects with floor certainty and region
 * events, headings pass a sensitivity filter, and the results go to copy-on-write listener lists
 * and the trace log. Registering a location listener starts the engine, removing the last one
 * stops tracking, and destroy() tears everything down and clears the singleton.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.resources.IAFloorPlan;
import com.garnoria.android.sdk.positioning.BuildConfig;
import com.garnoria.android.sdk.positioning.LCFloorPlan;
import com.garnoria.android.sdk.positioning.LCLatLng;
import com.garnoria.android.sdk.positioning.LCLocation;
import com.garnoria.android.sdk.positioning.LCLocationListener;
import com.garnoria.android.sdk.positioning.LCLocationManager;
import com.garnoria.android.sdk.positioning.LCLocationRequest;
import com.garnoria.android.sdk.positioning.LCMathUtil;
import com.garnoria.android.sdk.positioning.LCOrientationListener;
import com.garnoria.android.sdk.positioning.LCOrientationRequest;
import com.garnoria.android.sdk.positioning.LCRegion;
import com.garnoria.android.sdk.positioning.LCVenue;
import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.ABeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.BeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.Client;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.survey.data.APIResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.Beacon;
import com.garnoria.android.sdk.positioning.internal.survey.data.LicenseResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.Map;
import com.garnoria.android.sdk.positioning.internal.survey.data.SitePkgResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.Venue;
import com.garnoria.android.sdk.positioning.internal.survey.service.GarnoriaApiClient;
import com.garnoria.android.sdk.positioning.internal.survey.service.SubmissionHandler;
import com.garnoria.android.sdk.positioning.internal.survey.util.Logger;
import com.garnoria.android.sdk.positioning.internal.survey.util.SitePackageUtils;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Location manager implementation for indoor positioning
 */
public class LCLocationManagerImpl extends LCLocationManager implements MapEngine.LocationUpdateCallback, MapEngine.HeadingUpdateCallback, BeaconScanner.BeaconScanCallBack {
    // Constants
    private static final String TAG = "LCLocationManagerImpl";
    /**
     * Width of the window over which recent locations are averaged into floor certainty;
     * recordRecentLocation compares it with differences of Location.timestamp values.
     */
    private static final long FLOOR_CERTAINTY_THRESHOLD_MS = 3000;
    /**
     * SharedPreferences file that holds the generated device id and the last API key passed in the
     * launch extras.
     */
    private static final String PREFS_NAME = "com.garnoria.android.sdk.positioning";
    private static final String DEVICE_ID_KEY = "SdkDeviceId";
    private static final String API_KEY_KEY = "com.garnoria.sdk.apiKey";
    /**
     * Key under which configureClient passes the engine class name to Client.ConfigExtra.
     */
    private static final String ENGINE_TYPE_CONFIG_KEY = "com.garnoria.android.sdk.positioning.internal.MapEngineFactory:EngineType";

    public static final String DEBUG_BLUEDOT = "com.garnoria.android.sdk.positioning.debug.bluedot";
    public static final String DEBUG_GROUND_TRUTH= "com.garnoria.android.sdk.positioning.debug.groundtruth";

    /**
     * Last LCLocation built by publishLocation; setLocation reads it for the lcloc columns of a
     * ground-truth line.
     */
    private volatile LCLocation currentLocation;
    /**
     * Floor plan set by enterFloorPlan; exitFloorPlan reports it in the exit event and then sets
     * it to null.
     */
    private volatile LCFloorPlan currentFloorPlan;
    /**
     * Venue region built by enterSiteRegion after a successful site package download.
     */
    private volatile LCRegion siteRegion;
    private volatile LCLocationRequest locationRequest;
    private volatile LCOrientationRequest orientationRequest;

    private volatile String traceLogName;
    /**
     * Trace id from the license response, set only outside mock mode and used as the session name
     * for TraceLoggerJNI.
     */
    public static String sessionId;
    /**
     * When true, a license response leaves sessionId and the config flags alone and does not start
     * the trace logger, stopTracking does not stop it, and the engine is started with this flag.
     */
    public static volatile boolean usingMockData = false;
    public static String mockDataPath;

    /**
     * Held while venues are applied and while a site package swaps floor plans and switches
     * engines, so a license response and a package response cannot interleave their changes to
     * Settings.Site and the engine manager.
     */
    private final Object engineLock = new Object();
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Set once a site package has been applied; until then onScanResult ignores scans. Nothing in
     * this class clears it again.
     */
    private final AtomicBoolean sitePackageReady = new AtomicBoolean(false);
    /**
     * True between startEngine and stopEngine; compareAndSet on it makes repeated
     * requestLocationUpdates calls start the engine only once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Whether the last published location had a known floor level; updateSiteState sends floor
     * plan events only when this flips.
     */
    private final AtomicBoolean inSite = new AtomicBoolean(false);
    private final AtomicLong locationUpdateCount = new AtomicLong(0);
    /**
     * Last status from EngineCallback.onEngineStatusChanged; configureClient resets it to 0 on a
     * SecurityException.
     */
    private final AtomicInteger engineStatus = new AtomicInteger(0);

    /**
     * Venue id to venue name, rebuilt by applyVenues; onScanResult turns the winning venue id into
     * a name through it.
     */
    private final ConcurrentHashMap<String, String> venueNames = new ConcurrentHashMap<>();
    /**
     * Id of the site whose package was last requested, or the site name from the launch extras;
     * configureClient passes it to Client.Configure.
     */
    private final AtomicReference<String> siteId = new AtomicReference<>();
    private final AtomicReference<String> siteName = new AtomicReference<>();
    /**
     * Name of the site being loaded; onScanResult downloads again only when the winning venue name
     * differs from it.
     */
    private final AtomicReference<String> activeSiteName = new AtomicReference<>();
    /**
     * Recent LC locations with a non-empty areaId, oldest first, used for floor certainty.
     */
    private final ConcurrentLinkedQueue<Location> recentLocations = new ConcurrentLinkedQueue<>();

    /**
     * Both lists are replaced as whole references by updateFloorPlans, never edited in place, so a
     * reader of the volatile field sees either the old or the new list.
     */
    private volatile List<Map> mapResponses = new ArrayList<>();
    private volatile List<LCFloorPlan> floorPlans = new ArrayList<>();

    private volatile Location lastLocation;
    /**
     * Last raw platform location seen by broadcastRawLocation; setLocation writes its coordinates
     * in the gg columns.
     */
    private volatile android.location.Location lastRawLocation;

    /**
     * Copy-on-write lists let listeners be added or removed while an engine thread iterates over
     * them.
     */
    private final CopyOnWriteArrayList<LCLocationListener> locationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LCOrientationListener> orientationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LCRegion.Listener> regionListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so the unlocked fast path in getInstance sees a fully constructed manager.
     */
    private static volatile LCLocationManagerImpl instance;
    private static final Object instanceLock = new Object();

    /**
     * Set only from the license config's "debug" entry.
     */
    public static volatile boolean debug = false;
    /**
     * Taken from the launch extras and possibly replaced by the license config; written into the
     * trace log header.
     */
    public static volatile boolean autoSubmitLog = true;
    /**
     * Static, so each new instance overwrites it from its extras; copied onto engineManager in
     * initializeComponents.
     */
    public static volatile boolean foregroundEngine = false;

    /**
     * Set from the launch extras and possibly replaced by the license config; applyConfigEntry
     * forwards changes to engineManager.
     */
    private volatile Boolean allowMockLocation = false;

    // Engine
    private final String apiKey;
    /**
     * Stable per-install id, generated once and persisted under DEVICE_ID_KEY; written into the
     * trace log header.
     */
    private final String deviceId;
    /**
     * Last broadcast heading in degrees; handleHeading measures new headings against it and
     * publishLocation uses it as the bearing.
     */
    private volatile float heading = 0f;
    /**
     * Share of recent locations on the current area, from 0 to 1, as computed by
     * averageFloorCertainty.
     */
    private volatile float floorCertainty = 0f;
    /**
     * Smallest heading change in degrees that is stored and broadcast; default 1, replaced by each
     * orientation request.
     */
    private volatile double headingSensitivity = 1;
    private volatile double orientationSensitivity = 1;

    /**
     * A new SubmissionHandler replaces this each time log files are found for upload.
     */
    private volatile SubmissionHandler submissionHandler;

    /**
     * Application context, so the long-lived singleton does not hold on to an Activity.
     */
    private final Context context;
    /**
     * Handler on the main looper; stopTracking posts stopEngineTask to it.
     */
    private final Handler mainHandler;
    private EngineManager engineManager;
    /**
     * Scanner created in initializeComponents; it only scans between startEngine and stopTracking.
     */
    private ABeaconScanner beaconScanner;
    /**
     * Built with the API key from the extras; used for license validation and site package
     * downloads.
     */
    private GarnoriaApiClient apiClient;
    // Runnables
    private final Runnable startEngineTask = this::logStartEngine;
    /**
     * Both tasks only write a log line; stopTracking posts stopEngineTask.
     */
    private final Runnable stopEngineTask = this::logStopEngine;

    /**
     * Private constructor for singleton pattern
     */
    private LCLocationManagerImpl(Context ctx, Bundle intentExtras) {
        // Steps run in a fixed order: device id and launch extras first, then the components that
        // read them, then an immediate client configuration when the extras name a site, and last
        // an asynchronous license request whose answer supplies the venues. intentExtras must not
        // be null.
        this.context = ctx.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Initialize device ID from preferences or generate new one
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing id means first use on this install: a random UUID is generated and stored, so
        // later instances reuse the same value.
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        this.deviceId = deviceId;

        // Configure from intent extras
        this.apiKey = intentExtras.getString(API_KEY_KEY);
        // commit writes synchronously, unlike the apply above, so the key is on disk before
        // construction goes on; a null key leaves any stored one untouched.
        if (apiKey != null) {
            prefs.edit().putString(API_KEY_KEY, apiKey).commit();
        }
        foregroundEngine = intentExtras.getBoolean(EXTRA_FOREGROUND_ENGINE, false);
        allowMockLocation = intentExtras.getBoolean(EXTRA_MOCK_LOCATION, false);
        autoSubmitLog = intentExtras.getBoolean(EXTRA_AUTO_LOG, true);
        // The site name extra is stored as siteId, which configureClient hands to
        // Client.Configure.
        String tmpSiteName = intentExtras.getString(EXTRA_SITENAME);
        if (tmpSiteName != null) {
            siteId.set(tmpSiteName);
        }

        // Initialize components
        initializeComponents(ctx, intentExtras);

        // Copied once here; a later license change to allowMockLocation reaches engineManager but
        // not this setting.
        Settings.EngineSetting.mockLocation = allowMockLocation;
        // With a site given up front the client is configured now; otherwise configuration waits
        // for a site package that selects the LC engine.
        if (siteId.get() != null) {
            configureClient();
        }

        // Validate license
        validateLicense();
    }

    /**
     * Gets or creates the singleton instance
     */
    public static LCLocationManagerImpl getInstance(Context context, Bundle extras) {
        // Double-checked locking: the volatile read returns an existing manager without locking,
        // and the second check inside the lock keeps two threads from both constructing one.
        // Context and extras are used only on the call that constructs; later calls ignore them
        // until destroy clears the slot.
        if (instance != null) {
            return instance;
        }

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new LCLocationManagerImpl(context, extras);
            }
            return instance;
        }
    }

    /**
     * Handle location update from engine
     */
    @Override
    public void onLocationUpdated(Location loc) {
        // Goes through handleLocationUpdate, which drops locations after destroy.
        handleLocationUpdate(loc);
    }

    @Override
    public void onRawLocationUpdated(android.location.Location location) {
        // Keeps the location for ground-truth logging and rebroadcasts it as a debug intent.
        broadcastRawLocation(location);
    }

    /**
     * Counts the detected beacons per site and switches to the site with the most beacons
     */
    @Override
    public void onScanResult(List<BeaconSignal> results) {
        // Scans are ignored until a site package is loaded and after destroy. Each beacon is keyed
        // as "uuid,major,minor", the form applyVenues stores, and counts toward its venue only if
        // its RSSI reaches that beacon's threshold.
        if (!sitePackageReady.get() || destroyed.get()) return;
        HashMap<String, Integer> siteBeaconCount = new HashMap<>();
        for (BeaconSignal beaconSignal : results) {
            String id = beaconSignal.getUuid() + "," + beaconSignal.getMajor() + "," + beaconSignal.getMinor();
            // check if this beacon should be considered.
            if (Settings.Site.beaconIDs.contains(id)) {
                // determine site for this beacon
                Pair<String, Double> pair = Settings.Site.id_siteId_thres.get(id);
                // Example: a threshold of -80 counts a beacon heard at -75 and skips one heard at
                // -85.
                if (pair != null && beaconSignal.getRssi() >= pair.second) {
                    // merge starts a venue at 1 and adds 1 for each further counted beacon.
                    siteBeaconCount.merge(pair.first, 1, Integer::sum); // increment beacon count for id
                    Log.d(TAG, "BeaconDetect: " + pair.first);
                }
            }
        }
        // The venue with the most counted beacons wins, so counts {A=3, B=1} pick A; on a tie the
        // pick follows HashMap iteration order, and with no counted beacon siteId is null and
        // nothing happens.
        String siteId = siteBeaconCount.entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse(null);
        Log.d(TAG, "BeaconDetect: " + siteId + " " + this.siteId.get());
        if (siteId != null) {
            String siteName = venueNames.get(siteId);
            // if site name is different, download new site package
            String existingSiteName = activeSiteName.get();
            // Repeated scans of the same venue do not download again, and since
            // downloadSitePackage sets activeSiteName at once, scans arriving while a request is
            // pending do not repeat it either.
            if (existingSiteName == null || !existingSiteName.equals(siteName)) {
                Log.i("BeaconDetect", "onScanResult: IA manager switch site " + siteName);
                downloadSitePackage(siteId, siteName);
            }
        }
    }

    /**
     * Handle heading updates from engine
     */
    @Override
    public void onHeadingUpdated(double heading, double accuracy) {
        // Engine headings in radians take the same conversion and sensitivity filter as
        // EngineCallback headings.
        handleHeading(heading, accuracy);
    }

    // Private helper methods

    private EngineCallback createEngineCallback() {
        // Routes EngineManager callbacks into this manager: LC locations to publishLocation
        // through handleLocationUpdate, IA and plain platform locations straight to location
        // listeners, filtered headings to orientation listeners, and region events to region
        // listeners. Start and stop events are ignored.
        return new EngineCallback() {
            @Override public void onHeadingUpdated(double heading, double accuracy) {
                handleHeading(heading, accuracy);
            }

            @Override
            public void onEngineStarted() {}

            @Override
            public void onEngineStopped() {}

            @Override
            public void onEngineStatusChanged(String provider, int status, Bundle extras) {
                // Only stored here; no shown code reads it.
                engineStatus.set(status);
            }

            @Override
            public void onIALocationUpdated(IALocation location) {
                notifyIaLocation(location);
            }

            @Override
            public void onLCLocationUpdated(Location location) {
                handleLocationUpdate(location);
            }

            @Override
            public void onGGLocationUpdated(android.location.Location location) {
                notifyLocationListeners(location);
            }

            @Override
            public void onHeadingChanged(long timestamp, double value) {
                // Unlike onHeadingUpdated, these values reach orientation listeners without
                // conversion or sensitivity filtering.
                for (LCOrientationListener orientationListener : orientationListeners) {
                    orientationListener.onHeadingChanged(timestamp, value);
                }

            }

            @Override
            public void onRawLocationUpdated(android.location.Location location) {
                broadcastRawLocation(location);
            }

            @Override
            public void onEnterRegion(String id, String name, String type) {
                // The id is matched against the loaded floor plans, so a floor plan id yields a
                // region carrying that plan and any other id a region with a null plan.
                LCRegion region = toRegion(id, name, type);
                for (LCRegion.Listener listener : regionListeners) {
                    listener.onEnterRegion(region);
                }
            }

            @Override
            public void onExitRegion(String id, String name, String type) {
                LCRegion region = toRegion(id, name, type);
                for (LCRegion.Listener listener : regionListeners) {
                    listener.onExitRegion(region);
                }
            }

            @Override
            public void onEngineError(int errorCode, String errorMessage, Throwable throwable) {
                // Errors are only logged; listeners are not told and nothing is retried.
                Log.e(TAG, "Engine error: " + errorCode + " - " + errorMessage, throwable);
            }
        };
    }

    /**
     * Records the site as current before the request goes out, so activeSiteName already matches
     * while the download is pending. The response is handled asynchronously in
     * handleSitePackageResponse or logSitePackageFailure. Returns at once after destroy.
     */
    private void downloadSitePackage(String siteId, String siteName) {
        if (destroyed.get()) return;

        this.siteId.set(siteId);
        this.activeSiteName.set(siteName);
        this.siteName.set(siteName);

        broadcastDebugMessage("Downloading package : " + siteName, "#F39200");

        // onResponse also receives HTTP error responses; onFailure covers requests that produced
        // no response.
        apiClient.getSitePackageInfo(siteId, new Callback<APIResponse<SitePkgResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<SitePkgResponse>> call,
                                   Response<APIResponse<SitePkgResponse>> response) {
                handleSitePackageResponse(response, siteName);
            }

            @Override
            public void onFailure(Call<APIResponse<SitePkgResponse>> call, Throwable t) {
                logSitePackageFailure(siteName, t);
            }
        });
    }

    /**
     * Success needs a 2xx status and a body; the package's maps become floor plans and its config
     * picks the engine, all under engineLock so venue updates cannot interleave. The venue region
     * is entered after the lock is released, once floorPlans holds the new plans.
     */
    private void handleSitePackageResponse(Response<APIResponse<SitePkgResponse>> response, String siteName) {
        if (response.isSuccessful() && response.body() != null) {
            SitePkgResponse pkgResponse = response.body().getData();
            HashMap<String, HashMap<String, String>> config = pkgResponse.decodeConfig();
            String message = "Download package success : " + siteName;
            broadcastDebugMessage(message, "#00FF00");
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);

            synchronized (engineLock) {
                updateFloorPlans(response.body().getData());
                sitePackageReady.set(true);

                // Check if we should use IA engine
                try {
                    // For LC, the running engine is stopped before Settings.Site and
                    // Settings.EngineSetting change and before configureClient re-runs
                    // Client.Configure with the new siteId; then switchToEngine is told "LC". For
                    // IA the LC settings stay as they were.
                    boolean shouldUseIA = SitePackageUtils.shouldUseIAEngine(config);
                    if (!shouldUseIA) {
                        // LC Engine: stop the current engine first
                        engineManager.stopCurrentEngine();
                        if (config != null && config.containsKey("ble_ttl")) {
                            // The old map is cleared before the field is pointed at the package's
                            // "ble_ttl" entry, so any other holder of the old map sees it empty.
                            Settings.Site.venue_floor_classifier_config.clear();
                            Settings.Site.venue_floor_classifier_config = config.get("ble_ttl");
                        }
                        if (config != null && config.containsKey("locacc_scale")) {
                            // Values arrive as strings under "value"; {"locacc_scale": {"value":
                            // "1.5"}} sets 1.5. A value that does not parse throws
                            // NumberFormatException, which the catch below does not cover.
                            Settings.Site.locacc_scale = Double.parseDouble(config.get("locacc_scale").get("value"));
                        }
                        if (config != null && config.containsKey("wifi_rssi_filter")) {
                            // Same form for an integer: "value": "-90" sets the filter to -90.
                            Settings.EngineSetting.wifi_rssi_filter = Integer.parseInt(config.get("wifi_rssi_filter").get("value"));
                            Log.d(TAG, "handleSitePackageResponse: wifi_rssi_filter " + config.get("wifi_rssi_filter").get("value"));
                        }
                        configureClient();
                    }
                    engineManager.switchToEngine(shouldUseIA ? "IA" : "LC");
                } catch (StreamCorruptedException e) {
                    Log.e(TAG, "Failed to switch engine", e);
                }
            }

            enterSiteRegion();
        } else {
            // On an HTTP error or an empty body, activeSiteName is reset from siteName and nothing
            // else changes; sitePackageReady keeps its previous value.
            String message = "Download package failed : " + siteName;
            // reset active site name to the stored site name
            activeSiteName.set(this.siteName.get());
            broadcastDebugMessage(message, "#FF0000");
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);
        }
    }

    /**
     * A request that produced no response is logged, broadcast and written to the trace log; the
     * site fields set by downloadSitePackage stay as set.
     */
    private void logSitePackageFailure(String siteName, Throwable throwable) {
        String message = "Download package failed : " + siteName;
        Log.e(TAG, message, throwable);
        broadcastDebugMessage(message, "#FF0000");
        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);
    }

    /**
     * A valid response needs a 2xx status, a body and data. Outside mock mode the server's trace
     * id becomes sessionId and the boolean flags are applied before the trace logger starts, so
     * the header written by writeTraceHeaders shows the server's values. Venues are applied in
     * every mode, under engineLock.
     */
    private void handleLicenseResponse(Response<APIResponse<LicenseResponse>> response) {
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            LicenseResponse licenseResponse = response.body().getData();

            if (!usingMockData) {
                // Initialize session
                sessionId = licenseResponse.getTraceId();
                applyConfigMap(licenseResponse.decodeConfig());
            }
            // Apply venues configuration
            synchronized (engineLock) {
                applyVenues(licenseResponse.getVenues());
            }
            if (!usingMockData) {
                // Activate trace logger
                traceLogName = TraceLoggerJNI.getInstance().start(sessionId);
                writeTraceHeaders();
            }
            broadcastDebugMessage("Validated license...", "#00FF00");
        } else {
            // An unsuccessful or empty response only logs and broadcasts the license error;
            // applyVenues does not run, so no sites are added from it.
            reportLicenseFailure();
        }
    }

    private void handleLicenseFailure(Throwable throwable) {
        // Reached when the license request gets no response at all; the error is logged with its
        // throwable.
        showLicenseError(throwable);
    }

    /**
     * Order matters: the API client must exist before the constructor's validateLicense, and
     * engineManager before configureClient or applyVenues use it. sessionId is still whatever an
     * earlier license response left, or null on a first instance.
     */
    private void initializeComponents(Context ctx, Bundle intentExtras) {
        // Initialize logging
        Logger.init(context);

        // Initialize TraceLogger singleton
        TraceLoggerJNI.getInstance().initialized(context,sessionId);
        // A closed trace log goes to the upload
        TraceLoggerJNI.getInstance().setListener(this::submitLogPaths);

        // Initialize beacon scanner
        beaconScanner = ABeaconScanner.Create(context);
        // Prepared here; scanning starts only in startEngine.
        beaconScanner.initiate(context);

        // EngineManager gets the caller's context and the full extras, not the application
        // context.
        this.engineManager = new EngineManager(ctx, intentExtras);
        this.engineManager.setAllowMockLocation(allowMockLocation);
        // Site detection and engine events come back through the listeners created here, so they
        // are set before anything can start the engine.
        this.engineManager.setSiteDetectionListener(this.createSiteListener());
        this.engineManager.setEngineCallback(this.createEngineCallback());
        this.engineManager.foregroundEngine = foregroundEngine;

        this.apiClient = new GarnoriaApiClient(context, apiKey);
    }

    /**
     * Entering a site or moving to another one downloads that site's package; leaving a site is
     * only logged, so the previous floor plans and engine stay loaded.
     */
    private EngineManager.SiteDetector.SiteDetectionListener createSiteListener() {
        return new EngineManager.SiteDetector.SiteDetectionListener() {
            @Override
            public void onSiteChanged(EngineManager.SiteDetector.Site previousSite, EngineManager.SiteDetector.Site newSite, android.location.Location location) {
                String message = "Site changed from " + previousSite.name + " to " + newSite.name;
                Logger.d(TAG, message);
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);
                downloadSitePackage(newSite.id, newSite.name);
            }

            @Override
            public void onSiteEntered(EngineManager.SiteDetector.Site site, android.location.Location location) {
                String message = "Site entered: " + site.name;
                Logger.d(TAG, message);
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);
                downloadSitePackage(site.id, site.name);
            }

            @Override
            public void onSiteExited(EngineManager.SiteDetector.Site site, android.location.Location location) {
                String message = "Site exited: " + site.name;
                Logger.d(TAG, message);
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, message);
            }
        };
    }

    /**
     * Sent once from the constructor; the answer goes to handleLicenseResponse or
     * handleLicenseFailure.
     */
    private void validateLicense() {
        apiClient.validate(new Callback<APIResponse<LicenseResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<LicenseResponse>> call,
                                   Response<APIResponse<LicenseResponse>> response) {
                handleLicenseResponse(response);
            }

            @Override
            public void onFailure(Call<APIResponse<LicenseResponse>> call, Throwable t) {
                handleLicenseFailure(t);
            }
        });
    }

    /**
     * A null config map leaves every flag unchanged.
     */
    private void applyConfigMap(HashMap<String, HashMap<String, String>> config) {
        if (config == null) {
            return;
        }
        config.forEach(this::applyConfigEntry);
    }

    /**
     * Only entries whose "type" is "boolean" in any letter case and that carry a "value" are
     * applied; key "debug" with {"type": "Boolean", "value": "TRUE"} sets debug to true, while
     * "value": "yes" parses as false. Other keys are ignored.
     */
    private void applyConfigEntry(String key, HashMap<String, String> value) {
        if (value == null || !"boolean".equalsIgnoreCase(value.get("type")) || !value.containsKey("value")) {
            return;
        }
        boolean boolValue = Boolean.parseBoolean(value.get("value"));
        switch (key) {
            case "allowMockLocation":
                allowMockLocation = boolValue;
                // Forwarded to the engine manager; Settings.EngineSetting.mockLocation keeps the
                // value set in the constructor.
                engineManager.setAllowMockLocation(allowMockLocation);
                break;
            case "autoSubmitLog":
                autoSubmitLog = boolValue;
                break;
            case "debug":
                debug = boolValue;
                break;
        }
    }

    /**
     * Writes the trace log preamble: library, app and device identity, selected sensors, time
     * zone, the boot-relative clock at start, the bluedot and beacon CSV headers, the log file
     * name and current config, then three blank lines and a commit. Runs right after
     * TraceLoggerJNI.start, so traceLogName is already set.
     */
    private void writeTraceHeaders() {
        TraceLoggerJNI logger = TraceLoggerJNI.getInstance();
        logger.addHeader("Library Id," + BuildConfig.LIBRARY_PACKAGE_NAME);
        logger.addHeader("Library Version," + BuildConfig.VERSION_NAME);
        logger.addHeader("Application Id," + context.getPackageName());
        logger.addHeader("Device," + deviceId);
        logger.addHeader("Device Model," + Build.MODEL);
        logger.addHeader(String.format("Device SDK,AOS %d", Build.VERSION.SDK_INT));
        logger.addHeader("Sensor," + getModels(context));
        logger.addHeader("Time Zone," + TimeZone.getDefault().getID());
        logger.addHeader(String.format("ElapsedRealtimeNanos,%d", SystemClock.elapsedRealtimeNanos()));
        logger.addHeader(TraceLogger.LoggerIndex_Bluedot.createCsvHeader());
        logger.addHeader(TraceLogger.LoggerIndex_Beacon.createCsvHeader());
        logger.addHeader("Log file," + traceLogName + "_" + sessionId + ".csv");
        HashMap<String, Object> configMap = new HashMap<>();
        configMap.put("SiteName", siteId.get());
        configMap.put("AutoSubmitLog", autoSubmitLog);
        configMap.put("MockLocation", allowMockLocation);
        // Joined as key=value pairs separated by ";" in HashMap iteration order, giving for
        // example "SiteName=null;AutoSubmitLog=true;MockLocation=false".
        String configCsv = configMap.entrySet()
                .stream()
                .map(LCLocationManagerImpl::describeMapEntry)
                .collect(Collectors.joining(";"));
        logger.addHeader("Config," + configCsv);
        logger.addNewLine();
        logger.addNewLine();
        logger.addNewLine();
        logger.commit();
    }

    /**
     * Formats one entry as "key=value"; a null value prints as "null".
     */
    static String describeMapEntry(java.util.Map.Entry<String, Object> entry) {
        return String.format("%s=%s", entry.getKey(), entry.getValue());
    }

    /**
     * Replaces the known venues wholesale: the names, the engine manager's sites and the beacon
     * tables onScanResult reads. Beacon tables are built locally first and moved into
     * Settings.Site at the end. A beacon listed under two venues appears twice in beaconIDs but
     * maps to the venue listed last. Each venue needs a non-null center.
     */
    private void applyVenues(List<Venue> venues) {
        venueNames.clear();
        List<String> beaconIds = new ArrayList<>();
        HashMap<String, Pair<String, Double>> beaconSiteThresh = new HashMap<>();
        engineManager.clearSites();

        // Venue details
        for (Venue venue : venues) {
            venueNames.put(venue.getId(), venue.getName());

            if (venue.getBeacons() != null) {
                for (Beacon beacon : venue.getBeacons()) {
                    beaconIds.add(beacon.getId());
                    Pair<String, Double> pair = new Pair<>(venue.getId(), beacon.getThres());
                    beaconSiteThresh.put(beacon.getId(), pair);
                }
            }

            engineManager.addSite(
                    venue.getId(),
                    venue.getName(),
                    venue.getCenter().getLat(),
                    venue.getCenter().getLng(),
                    venue.getRadius()
            );
        }
        // The list is swapped as a new reference, while the threshold map is cleared and refilled
        // in place; a scan running between those steps finds no threshold and skips those beacons
        // through the null check in onScanResult.
        Settings.Site.beaconIDs =  Collections.synchronizedList(beaconIds);
        Settings.Site.id_siteId_thres.clear();
        Settings.Site.id_siteId_thres.putAll(beaconSiteThresh);
    }

    /**
     * Each of the two fields is replaced with a new list rather than edited, so concurrent readers
     * keep a complete list.
     */
    private void updateFloorPlans(SitePkgResponse response) {
        mapResponses = response.getMaps();
        floorPlans = mapResponses.stream()
                .map(this::toFloorPlan)
                .collect(Collectors.toList());
    }

    /**
     * Compared with equals on the plan's id, so targetFloorId may be null but the plan's id must
     * not be.
     */
    private static boolean matchesFloorPlan(String targetFloorId, LCFloorPlan floorPlan) {
        return floorPlan.getId().equals(targetFloorId);
    }

    /**
     * Writes the location to the trace log as a bluedot entry.
     *
     * @param loc location to log
     */
    public void logBluedotLocation(LCLocation loc) {
        // Fields are placed at their LoggerIndex_Bluedot positions so the line lines up with the
        // header from writeTraceHeaders. Any position left unset stays null, which String.join
        // writes as "null", as floorID does when the location has no floor plan.
        if (destroyed.get()) return;

        String[] bluedotFields = new String[TraceLogger.LoggerIndex_Bluedot.size.getValue()];
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.latitude.getValue()] = String.valueOf(loc.getLatitude());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.longitude.getValue()] = String.valueOf(loc.getLongitude());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.altitude.getValue()] = String.valueOf(loc.getAltitude());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.horizontalAccuracy.getValue()] = String.valueOf(loc.getAccuracy());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.course.getValue()] = String.valueOf(loc.getBearing());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.floorCertainty.getValue()] = String.valueOf(loc.getFloorCertainty());
        bluedotFields[TraceLogger.LoggerIndex_Bluedot.floorLevel.getValue()] = String.valueOf(loc.getFloorLevel());
        if (loc.getRegion() != null && loc.getRegion().getFloorPlan() != null) {
            bluedotFields[TraceLogger.LoggerIndex_Bluedot.floorID.getValue()] = loc.getRegion().getFloorPlan().getId();
        }
        String line = String.join(",", bluedotFields);
        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.BLUEDOT, line);
    }

    /**
     * Floor plan regions use type 1, the number toRegion gives "FLOOR_PLAN", and carry the current
     * site's id and name.
     */
    private void enterFloorPlan(LCFloorPlan floorPlan) {
        currentFloorPlan = floorPlan;
        LCRegion region = new LCRegion(
                1,
                System.currentTimeMillis(),
                siteId.get(),
                siteName.get(),
                null,
                floorPlan
        );
        for (LCRegion.Listener listener : regionListeners) {
            listener.onEnterRegion(region);
        }
    }

    /**
     * Does nothing without a current floor plan, so two exits in a row send one event.
     */
    private void exitFloorPlan() {
        if (currentFloorPlan != null) {
            LCRegion region = new LCRegion(
                    1,
                    System.currentTimeMillis(),
                    siteId.get(),
                    siteName.get(),
                    null,
                    currentFloorPlan
            );
            for (LCRegion.Listener listener : regionListeners) {
                listener.onExitRegion(region);
            }
            currentFloorPlan = null;
        }
    }

    /**
     * Needs both a site id and name; the venue region has type 2, the number toRegion gives
     * "VENUE", and its venue lists the floor plans just loaded.
     */
    private void enterSiteRegion() {
        String site = siteId.get();
        String name = siteName.get();
        if (site != null && name != null) {
            siteRegion = new LCRegion(
                    2,
                    System.currentTimeMillis(),
                    site,
                    name,
                    new LCVenue(name, site, floorPlans, null, null),
                    null
            );
            for (LCRegion.Listener listener : regionListeners) {
                listener.onEnterRegion(siteRegion);
            }
        }
    }

    /**
     * Turns an LC engine location into an LCLocation. The location joins the recent window before
     * certainty is averaged, so it counts toward its own certainty. Floor level and region come
     * from Settings.Site tables keyed by areaId; an areaId missing from floorIAFloorIndice counts
     * as outside the site, and an empty one also gives certainty 0.
     */
    private void publishLocation(Location loc) {
        lastLocation = loc;
        recordRecentLocation(loc);

        // Floor Index
        Integer floorLevel = loc.areaId.isEmpty() ? null : Settings.Site.floorIAFloorIndice.get(loc.areaId);

        // Determine if inside site
        boolean insideSite = (floorLevel != null);
        // Example: four locations in the window, three with the same areaId as this one, give a
        // floorCertainty of 0.75.
        floorCertainty = averageFloorCertainty(loc.areaId);

        // Build location
        LCLocation.Builder builder = new LCLocation.Builder()
                .withAccuracy((float) loc.radius)
                .withBearing(heading)
                .withFloorCertainty(floorCertainty)
                .withLongitude(loc.x)
                .withLatitude(loc.y)
                .withProvider("LC")
                .withTime(loc.timestamp);
        // Without a floor level the location carries neither floor level nor region.
        if (floorLevel != null) {
            builder.withFloorLevel(floorLevel);
            builder.withRegion(Settings.Site.floorIARegion.get(loc.areaId));
        }
        // Runs before the location is built, so region listeners hear of entering or leaving
        // before location listeners get the new location.
        updateSiteState(insideSite, loc.areaId);

        currentLocation = builder.build();

        for (LCLocationListener listener : locationListeners) {
            listener.onLocationChanged(currentLocation);
        }

        // Log
        logBluedotLocation(currentLocation);
    }

    /**
     * Acts only when inside/outside flips: entering selects the floor plan for areaId, leaving
     * exits the current one. A new areaId while staying inside selects no other plan.
     */
    private void updateSiteState(boolean insideSite, String areaId) {
        if (inSite.get() != insideSite) {
            inSite.set(insideSite);
            if (insideSite) {
                selectFloorPlan(areaId);
            } else {
                exitFloorPlan();
            }
        }
    }

    /**
     * Returns true only for the call that actually starts; the beacon scanner joins here so venue
     * beacons can switch sites during tracking.
     */
    private boolean startEngine() {
        if (started.compareAndSet(false, true)) {
            engineManager.start(usingMockData);
            // Beacons of the venues switch the site (onScanResult)
            beaconScanner.addScanCallback(this);
            beaconScanner.startScan();
            return true;
        }
        return false;
    }

    /**
     * Stops the engine only if it was started; beacon scanning is stopped separately in
     * stopTracking.
     */
    private void stopEngine(){
        if (started.compareAndSet(true, false)) {
            engineManager.stop();
        }
    }

    /**
     * Ends a tracking session: closes the trace log outside mock mode, stops the engine and beacon
     * scanning, and clears the site fields. sitePackageReady, floor plans and venue tables are
     * kept.
     */
    private void stopTracking() {
        // Trigger trace logger stop
        if (!usingMockData) TraceLoggerJNI.getInstance().stop();
        Logger.d(TAG, "stop engine");
        stopEngine();
        // Stop beacon scanning
        beaconScanner.removeScanCallback(this);
        beaconScanner.stopScan();
        // Post stop engine task
        mainHandler.post(stopEngineTask);

        // cleanup some info
        activeSiteName.set(null);
        // With activeSiteName null, the next winning venue in onScanResult differs from it and
        // starts a download again.
        siteName.set(null);
        siteId.set(null);
    }

    /**
     * The counter starts at 0 and is incremented before the check, so each update passes and is
     * published; locations after destroy are dropped.
     */
    private void handleLocationUpdate(Location location) {
        if (destroyed.get()) return;

        if (locationUpdateCount.incrementAndGet() > 0) {
            publishLocation(location);
        }
    }

    /**
     * IA locations skip publishLocation: currentLocation, floor certainty and the trace log are
     * not updated. Each listener gets a newly built LCLocation whose region, venue and floor plan
     * are copied from the IA region, or a null region when it has none.
     */
    private void notifyIaLocation(IALocation location) {
        if (destroyed.get()) return;

        for (LCLocationListener listener : locationListeners) {
            LCRegion region = toRegion(location, toVenue(location), toFloorPlan(location));
            listener.onLocationChanged(new LCLocation(
                    location.getAccuracy(),
                    location.getAltitude(),
                    location.getBearing(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getFloorCertainty(),
                    location.getFloorLevel(),
                    location.hasFloorCertainty(),
                    location.hasFloorLevel(),
                    region,
                    "IA",
                    location.getTime()));
        }
    }

    /**
     * Plain platform locations are wrapped through LCLocation.Builder.withLocation, one new object
     * per listener.
     */
    private void notifyLocationListeners(android.location.Location location) {
        if (destroyed.get()) return;

        for (LCLocationListener listener : locationListeners) {
            listener.onLocationChanged(new LCLocation.Builder().withLocation(location).build());
        }
    }

    /**
     * Converts the engine's radians to degrees and broadcasts only when
     * LCMathUtil.calAzimuthDifference between the stored heading and the new one reaches
     * headingSensitivity. With sensitivity 1, a difference of 0.6 is dropped and the stored
     * heading stays, while 1.2 passes and becomes the new reference; dropped values are never
     * stored, so a slow turn is broadcast once its total change reaches the threshold.
     */
    private void handleHeading(double heading, double accuracy) {
        if (destroyed.get()) return;

        // radians to degrees
        final double headingDeg = heading * 57.29577951308232;

        Log.i(TAG, "onHeadingUpdated: " + headingDeg + " " + accuracy);

        // Apply sensitivity filtering
        if (LCMathUtil.calAzimuthDifference(this.heading, headingDeg) >= headingSensitivity) {
            // Stored as a float, which publishLocation also uses as the bearing.
            this.heading = (float) headingDeg;

            // Broadcast to listeners
            for (LCOrientationListener listener : orientationListeners) {
                listener.onHeadingChanged(System.currentTimeMillis(), this.heading);
            }
        }
    }
    /**
     * Adds locations with a known area to the certainty window. At most one old entry is removed
     * per call, when the newest is more than FLOOR_CERTAINTY_THRESHOLD_MS past the oldest: oldest
     * at 1000 and new at 4500 drops the oldest, but after a long gap the window shrinks by only
     * one entry per new location.
     */
    private void recordRecentLocation(Location newLocation) {
        if (newLocation.areaId.isEmpty()) {
            return;
        }

        recentLocations.add(newLocation);
        Location oldest = recentLocations.peek();
        if (oldest == null) {
            return;
        }

        if (newLocation.timestamp - oldest.timestamp > FLOOR_CERTAINTY_THRESHOLD_MS) {
            recentLocations.poll();
        }
    }

    /**
     * Returns the share of window entries whose areaId equals the given one, from 0 to 1; an empty
     * areaId or an empty window gives 0.
     */
    private float averageFloorCertainty(String areaId) {
        if (areaId.isEmpty()) {
            return 0f;
        }
        int count = recentLocations.size();
        if (count == 0) {
            return 0f;
        }
        long matches = recentLocations.stream()
                .mapToLong(entry -> areaMatchScore(areaId, entry))
                .sum();
        return (float) matches / count;
    }

    /**
     * 1 for a matching area and 0 otherwise, so the sum is the match count.
     */
    private static long areaMatchScore(String target, Location l) {
        return l.areaId.equals(target) ? 1 : 0;
    }

    /**
     * Sends an app-wide broadcast with the text and a hex color string under "messageColor"; used
     * for package and license status.
     */
    private void broadcastDebugMessage(String msg, String color) {
        Intent intent = new Intent("com.garnoria.android.sdk.positioning.debug.message")
                .putExtra("message", msg)
                .putExtra("messageColor", color);
        context.sendBroadcast(intent);
    }

    /**
     * Used when the license request got no response; logged as an error with its throwable.
     */
    private void showLicenseError(Throwable throwable) {
        String errMsg = context.getString(R.string.error_message_license_check_failed);
        Logger.e(TAG, errMsg, throwable);
        broadcastDebugMessage(errMsg, "#FF0000");
    }

    // Override abstract methods


    @Override
    public boolean requestLocationUpdates(LCLocationRequest request, LCLocationListener listener) {
        // Returns false after destroy. A listener already present is not added again and the call
        // returns false, but the request is stored and startEngine is called either way, which
        // does nothing if the engine already runs.
        if (destroyed.get()) {
            Log.w(TAG, "Cannot request location updates - manager is destroyed");
            return false;
        }

        Logger.d(TAG, "requestLocationUpdates");
        boolean added = false;

        if (!locationListeners.contains(listener)) {
            Logger.d(TAG, "adding listener: " + listener);
            added = locationListeners.add(listener);
        }

        this.locationRequest = request;
        startEngine();

        return added;
    }

    /**
     * Tracking stops whenever the list is empty after the call, even if this listener was never
     * registered; orientation and region listeners do not keep tracking alive.
     */
    @Override
    public boolean removeLocationUpdates(LCLocationListener listener) {
        Logger.d(TAG, "removeLocationUpdates");
        boolean removed = locationListeners.remove(listener);
        Logger.d(TAG, "removing listener: " + listener);

        if (locationListeners.isEmpty()) {
            stopTracking();
        }

        return removed;
    }

    /**
     * Only the first call does the work, guarded by compareAndSet. Tracking stops before listeners
     * are cleared and the engine manager is destroyed; the singleton slot is cleared only if it
     * still holds this manager, so a later getInstance builds a new one from fresh extras.
     */
    @Override
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            Log.w(TAG, "Manager already destroyed");
            return;
        }

        Logger.d(TAG, "Destroying LCLocationManager");

        // Stop all operations
        stopTracking();

        // Clear listeners
        locationListeners.clear();
        orientationListeners.clear();
        regionListeners.clear();

        // Cleanup engine
        engineManager.destroy();

        // Clear singleton instance
        synchronized (instanceLock) {
            if (instance == this) {
                instance = null;
            }
        }

        Log.d(TAG, "LCLocationManager destroyed");
    }

    /**
     * The request's sensitivities replace the current ones for all orientation listeners, even
     * when this listener was already present and addIfAbsent returns false.
     */
    @Override
    public boolean registerOrientationListener(LCOrientationRequest request, LCOrientationListener listener) {
        if (destroyed.get()) return false;

        Logger.d(TAG, "registerOrientationListener");
        this.orientationRequest = request;
        this.headingSensitivity = request.getHeadingSensitivity();
        this.orientationSensitivity = request.getOrientationSensitivity();

        return orientationListeners.addIfAbsent(listener);
    }

    @Override
    public boolean unregisterOrientationListener(LCOrientationListener listener) {
        // Removing an orientation listener does not stop tracking.
        Logger.d(TAG, "unregisterOrientationListener");
        return orientationListeners.remove(listener);
    }

    @Override
    public boolean registerRegionListener(LCRegion.Listener listener) {
        // Returns false after destroy; a listener already present is not added twice.
        if (destroyed.get()) return false;

        Logger.d(TAG, "registerRegionListener");
        return regionListeners.addIfAbsent(listener);
    }

    @Override
    public boolean unregisterRegionListener(LCRegion.Listener listener) {
        Logger.d(TAG, "unregisterRegionListener");
        return regionListeners.remove(listener);
    }

    /**
     * Floor locking is not supported here; the call only logs.
     */
    @Override
    public void lockFloor(int floor) {
        Log.i(TAG, "lockFloor: Not available");
    }

    @Override
    public void lockIndoors(boolean useIndoor) {
        // configureClient sets this flag back to true each time it runs, so a later LC site
        // package undoes lockIndoors(true).
        Settings.EngineSetting.supportOutdoorPositioning = !useIndoor;
    }

    /**
     * Writes a ground-truth record of three four-column groups: the given location (gt), the last
     * LC location (lcloc) and the last raw platform location (gg). A missing group becomes four
     * empty fields so columns stay aligned, and the raw group always has -999 as floor level and
     * an empty floor id. In an English locale, latitude 1.5, longitude 2.5, floor 3 on plan "F"
     * with neither other group gives "1.500000,2.500000,3,F,,,,,,,,".
     */
    @Override
    public void setLocation(LCLocation location) {
        if (destroyed.get()) return;

        String line = "";
        String floorId = "";

        // gt
        if( location.getRegion()!=null && location.getRegion().getFloorPlan()!=null)  floorId = location.getRegion().getFloorPlan().getId();
        line = String.format("%f,%f,%d,%s",
                location.getLatitude(),
                location.getLongitude(),
                location.getFloorLevel(),
                floorId);

        // lcloc
        floorId = "";
        if(currentLocation != null) {
            if(currentLocation.getRegion()!=null && currentLocation.getRegion().getFloorPlan()!=null) floorId = currentLocation.getRegion().getFloorPlan().getId();
            line = line.concat(String.format(",%f,%f,%d,%s",
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    currentLocation.getFloorLevel(),
                    floorId));
        }else{
            line = line.concat(",,,,");
        }

        // gg
        if(lastRawLocation!=null){
            line = line.concat(String.format(",%f,%f,-999,",
                    lastRawLocation.getLatitude(),
                    lastRawLocation.getLongitude()));
        }else{
            line = line.concat(",,,,");
        }

        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.GT, line);
    }

    @Override
    public void unlockFloor() {
        Log.i(TAG, "unlockFloor: Not available");
    }

    // Conversion methods
    private LCVenue toVenue(IALocation location) {
        // Copies only the IA venue's name and id; the other venue fields stay null. Returns null
        // without an IA region or venue.
        if (location.getRegion() != null && location.getRegion().getVenue() != null) {
            return new LCVenue(
                    location.getRegion().getVenue().getName(),
                    location.getRegion().getVenue().getId(),
                    null,
                    null,
                    null
            );
        }
        return null;

    }

    /**
     * Copies every IA floor plan field, including the center and four corners; null without a
     * region or floor plan.
     */
    private LCFloorPlan toFloorPlan(IALocation location) {
        if (location.getRegion()!=null && location.getRegion().getFloorPlan() != null) {
            IAFloorPlan iaFloorPlan = location.getRegion().getFloorPlan();

            return new LCFloorPlan(
                    iaFloorPlan.getId(),
                    iaFloorPlan.getName(),
                    iaFloorPlan.getUrl(),
                    iaFloorPlan.getFloorLevel(),
                    iaFloorPlan.getBitmapWidth(),
                    iaFloorPlan.getBitmapHeight(),
                    iaFloorPlan.getWidthMeters(),
                    iaFloorPlan.getHeightMeters(),
                    iaFloorPlan.getBearing(),
                    new LCLatLng(iaFloorPlan.getCenter().latitude, iaFloorPlan.getCenter().longitude),
                    new LCLatLng(iaFloorPlan.getTopLeft().latitude, iaFloorPlan.getTopLeft().longitude),
                    new LCLatLng(iaFloorPlan.getBottomLeft().latitude, iaFloorPlan.getBottomLeft().longitude),
                    new LCLatLng(iaFloorPlan.getTopRight().latitude, iaFloorPlan.getTopRight().longitude),
                    new LCLatLng(iaFloorPlan.getBottomRight().latitude, iaFloorPlan.getBottomRight().longitude)
            );
        }
        return null;
    }

    /**
     * Converts a site package map; pixel sizes are truncated to int and the metric size and angle
     * narrowed to float. mapAlign and all its nested values must be non-null.
     */
    private LCFloorPlan toFloorPlan(Map floorPlan) {
        return new LCFloorPlan(
                floorPlan.getId(),
                floorPlan.getName(),
                floorPlan.getMapImg(),
                floorPlan.getLevel(),
                (int) floorPlan.getMapAlign().getSize().getWidth(),
                (int) floorPlan.getMapAlign().getSize().getHeight(),
                (float) floorPlan.getMapAlign().getSizeInMeters().getWidth(),
                (float) floorPlan.getMapAlign().getSizeInMeters().getHeight(),
                (float) floorPlan.getMapAlign().getAngle(),
                new LCLatLng(floorPlan.getMapAlign().getCenter().getLat(), floorPlan.getMapAlign().getCenter().getLng()),
                new LCLatLng(floorPlan.getMapAlign().getCorners().getTl().getLat(), floorPlan.getMapAlign().getCorners().getTl().getLng()),
                new LCLatLng(floorPlan.getMapAlign().getCorners().getBl().getLat(), floorPlan.getMapAlign().getCorners().getBl().getLng()),
                new LCLatLng(floorPlan.getMapAlign().getCorners().getTr().getLat(), floorPlan.getMapAlign().getCorners().getTr().getLng()),
                new LCLatLng(floorPlan.getMapAlign().getCorners().getBr().getLat(), floorPlan.getMapAlign().getCorners().getBr().getLng())
        );
    }

    /**
     * An engine's region by its type's name (EngineManager.regionTypeName), with the site
     * package's floor plan of that id.
     */
    private LCRegion toRegion(String id, String name, String type) {
        // The region type is the position of type in the list, so "FLOOR_PLAN" gives 1, "VENUE" 2
        // and a name not in the list -1. The floor plan is the first loaded plan whose id equals
        // the region id, or null.
        LCFloorPlan floorPlan = floorPlans.stream()
                .filter(plan -> matchesFloorPlan(id, plan))
                .findFirst()
                .orElse(null);
        return new LCRegion(Arrays.asList("UNKNOWN", "FLOOR_PLAN", "VENUE", "GEOFENCE").indexOf(type),
                System.currentTimeMillis(), id, name, null, floorPlan);
    }

    /**
     * Keeps the IA region's own type and timestamp; null when the location has no region.
     */
    private LCRegion toRegion(IALocation location, LCVenue venue, LCFloorPlan floorPlan) {
        if (location.getRegion() != null) {
            return new LCRegion(
                    location.getRegion().getType(),
                    location.getRegion().getTimestamp(),
                    location.getRegion().getId(),
                    location.getRegion().getName(),
                    venue,
                    floorPlan
            );
        }
        return null;
    }

    /**
     * Enters the first loaded plan with this id; with no match nothing is entered and
     * currentFloorPlan keeps its value.
     */
    private void selectFloorPlan(String floorPlanId) {
        floorPlans.stream()
                .filter(floorPlan -> matchesFloorPlan(floorPlanId, floorPlan))
                .findFirst()
                .ifPresent(this::enterFloorPlan);
    }

    /**
     * Returns the device's sensors of the selected types as a semicolon-delimited list.
     */
    public static String getModels(Context context) {
        // Keeps only accelerometer, gyroscope, magnetometer, gravity, pressure and step counter
        // sensors, each as "type=vendor:name" in SensorManager's order; a device with none of them
        // gives an empty string.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        List<Integer> selectedSensors = Arrays.asList(
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GRAVITY,
                Sensor.TYPE_PRESSURE,
                Sensor.TYPE_STEP_COUNTER
        );

        return deviceSensors.stream()
                .filter(sensor -> selectedSensors.contains(sensor.getType()))
                .map(sensor -> describeSensor(sensor))
                .collect(Collectors.joining(";"));
    }

    /**
     * The type is the numeric Sensor constant, not its name.
     */
    static String describeSensor(Sensor sensor) {
        return sensor.getType() + "=" + sensor.getVendor() + ":" + sensor.getName();
    }

    /**
     * Matches .csv or .log in any letter case, so "TRACE.CSV" is accepted.
     */
    static boolean acceptLogFile(File file){
        return file.getName().toLowerCase().endsWith(".csv") || file.getName().toLowerCase().endsWith(".log");
    }


    /**
     * Turns the path strings from the trace logger's listener into File objects for
     * submitLogFiles.
     */
    private void submitLogPaths(String[] logPaths) {
        final File[] files = Arrays.stream(logPaths)
                .map(File::new)
                .toArray(File[]::new);
        submitLogFiles(files);
    }

    /**
     * Uploads every .csv or .log file found in the cache's TRACE_LOG_PATH directory through a new
     * SubmissionHandler; a missing or empty directory submits nothing.
     */
    private void submitLogFiles(File[] files) {
        // get log files from working directory
        File workingLogDir = new File(context.getCacheDir(), TRACE_LOG_PATH);
        File[] logFiles = workingLogDir.listFiles(pathname -> acceptLogFile(pathname));
        if (logFiles != null && logFiles.length > 0) {
            // start submission service
            submissionHandler = new SubmissionHandler(context, apiKey);
            submissionHandler.startWork(logFiles);
        }
    }

    /**
     * Ignored after destroy; the location is kept for setLocation's gg columns and sent as an
     * LCLocation under "data" on the debug location action.
     */
    private void broadcastRawLocation(android.location.Location loc) {
        if (destroyed.get()) return;

        this.lastRawLocation = loc;
        Intent intent = new Intent("com.garnoria.android.sdk.positioning.debug.location");
        intent.putExtra("data", LCLocation.from(loc));
        context.sendBroadcast(intent);
    }

    void logStartEngine() {
        Logger.d(TAG, "Executing start engine");
    }

    /**
     * Run on the main looper when stopTracking posts stopEngineTask.
     */
    void logStopEngine() {
        Logger.d(TAG, "Executing stop engine");
    }

    /**
     * Used when a license response arrived but was unsuccessful or empty; logged at debug level.
     */
    private void reportLicenseFailure() {
        String errorMsg = context.getString(R.string.error_message_license_check_failed);
        Logger.d(TAG, errorMsg);
        broadcastDebugMessage(errorMsg, "#FF0000");
    }

    /**
     * Configures the offline Client for the current siteId with WGS84 output and outdoor
     * positioning on, and names the native engine class through Client.ConfigExtra. A
     * StreamCorruptedException from Client is logged and swallowed; a SecurityException resets
     * engineStatus to 0 and is rethrown to the constructor or the package callback.
     */
    private void configureClient() {
        Settings.EngineSetting.outputInWGS84 = true;
        Settings.EngineSetting.supportOutdoorPositioning = true;

        try {
            Log.i(TAG, "initialize config " + siteId.get());
            Client.Configure(context, siteId.get());

            // Select the native map engine
            HashMap<String, Object> extraBundle = new HashMap<>();
            extraBundle.put(ENGINE_TYPE_CONFIG_KEY, "com.garnoria.android.sdk.positioning.internal.NativeMapEngine");
            Client.ConfigExtra(extraBundle);
            Log.i(TAG, "initialize: config extra");
        } catch (StreamCorruptedException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        } catch (SecurityException e) { //if permissions aren't given
            Logger.e(TAG, "Permission Not Granted", e);
            engineStatus.set(0);
            throw e;
        }
    }

    /**
     * Extra keys read by the constructor; the EXTRA_SITENAME value becomes siteId.
     */
    private static final String EXTRA_SITENAME = "com.garnoria.android.sdk.adaptive.intent.extras.sitename";
    private static final String EXTRA_FOREGROUND_ENGINE = "com.garnoria.android.sdk.adaptive.intent.extras.foregroundEngine";
    private static final String EXTRA_MOCK_LOCATION = "com.garnoria.android.sdk.adaptive.intent.extras.mockLocation";
    private static final String EXTRA_AUTO_LOG = "com.garnoria.android.sdk.adaptive.intent.extras.autolog";
    /**
     * Subdirectory of the app cache that submitLogFiles scans for trace logs.
     */
    private static final String TRACE_LOG_PATH = "tracelog";
}
