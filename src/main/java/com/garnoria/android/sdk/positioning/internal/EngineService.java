/*
 * Runs as a foreground Android service that owns at most one MapEngine and relays its events to
 * bound clients. onStartCommand reads an engine class name from the intent and, if no engine
 * exists yet, creates one and attaches three relay objects to it. Each relay forwards every event
 * to the matching list of client callbacks. Clients bind to get the EngineBinder, attach their
 * callbacks and call initialize, start, stop or refreshSite, which reach the engine only once it
 * has been created. onDestroy sets the destroyed flag first, tears the engine down and nulls it,
 * so later binder calls throw, return early or find no engine.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground Service that manages a MapEngine lifecycle.
 */
public class EngineService extends Service {
    private static final String TAG = "EngineService";
    /**
     * startForeground rejects an id of 0, so this must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Used by both createNotificationChannel and buildNotification; the notification shows only
     * under a channel registered with this same id.
     */
    private static final String CHANNEL_ID = "garnoria_positioning_service";

    /**
     * Volatile because client threads calling the binder read it while lifecycle callbacks on the
     * main thread write it. initializeEngine sets it, and it is nulled on a failed setup and in
     * onDestroy.
     */
    private volatile MapEngine engine;
    /**
     * Selects the engine initializeEngine builds and is returned by getEngineClassName.
     */
    private volatile String engineClassName;
    private final AtomicBoolean serviceRunning = new AtomicBoolean(false);
    /**
     * Set once in onDestroy and never cleared; binder methods check it to refuse work on a
     * torn-down service.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Binder handed to bound clients
    private final EngineBinder binder = new EngineBinder();

    // Callback management
    private final CopyOnWriteArrayList<MapEngine.EngineStatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The client lists are CopyOnWriteArrayList, so the dispatch loops iterate a snapshot.
     * Attaching or detaching during a dispatch, even from inside a callback, doesn't throw and
     * takes effect from the next event.
     */
    private final CopyOnWriteArrayList<MapEngine.LocationUpdateCallback> locationCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MapEngine.HeadingUpdateCallback> headingCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Binder for client communication
     */
    public class EngineBinder extends Binder {
        /**
         * Initialize the engine
         */
        public void initialize(boolean allowMockLocation) {
            Logger.d(TAG, "Binder: initialize called");
            // Unlike start, this throws IllegalStateException rather than returning, both after
            // destroy and when no engine exists yet, e.g. when a client binds before any start
            // command supplied a class name.
            if (destroyed.get()) {
                throw new IllegalStateException("Service is destroyed");
            }
            if (engine == null) {
                throw new IllegalStateException("Engine not initialized");
            }
            engine.initialize(allowMockLocation);
        }

        /**
         * Start the engine
         */
        public void start() {
            Logger.d(TAG, "Binder: start called");
            if (destroyed.get()) {
                Log.w(TAG, "Cannot start - service is destroyed");
                return;
            }
            // read once: onDestroy may clear the field meanwhile
            MapEngine engine = EngineService.this.engine;
            // A missing engine is only logged: the call does nothing and status callbacks hear
            // nothing.
            if (engine == null) {
                Log.w(TAG, "Cannot start - engine not initialized");
                return;
            }
            engine.start();
        }

        /**
         * Stop the engine
         */
        public void stop() {
            Logger.d(TAG, "Binder: stop called");
            // No destroyed check is needed here, since onDestroy nulls the field and the call then
            // does nothing.
            if (engine != null) {
                engine.stop();
            }
        }

        /**
         * Refresh the site
         */
        public void refreshSite() {
            Logger.d(TAG, "Binder: refreshSite called");
            if (destroyed.get()) {
                Log.w(TAG, "Cannot refresh - service is destroyed");
                return;
            }
            if (engine == null) {
                Log.w(TAG, "Cannot refresh - engine not initialized");
                return;
            }
            engine.refreshSite();
        }

        /**
         * Get user location
         */
        public Location getUserLocation() {
            // Null before the engine is created and after destroy; read once, as onDestroy may
            // clear it meanwhile.
            MapEngine engine = EngineService.this.engine;
            // Also null when no start command has yet supplied a usable class name.
            if (engine == null) {
                return null;
            }
            return engine.getUserLocation();
        }

        /**
         * Check if engine is active
         */
        public boolean isActive() {
            return engine != null && engine.isActive();
        }

        /**
         * Check if service is running
         */
        public boolean isServiceRunning() {
            return serviceRunning.get();
        }

        /**
         * Check if service is destroyed
         */
        public boolean isDestroyed() {
            return destroyed.get();
        }

        /**
         * Get comprehensive service status
         */
        public String getServiceStatus() {
            // With no engine and one status callback this gives "Service Running: true, Engine:
            // None, Callbacks: Status=1, Location=0, Heading=0".
            return String.format("Service Running: %s, Engine: %s, Callbacks: Status=%d, Location=%d, Heading=%d",
                    isServiceRunning(),
                    engine != null ? engine.getClass().getSimpleName() : "None",
                    statusCallbacks.size(),
                    locationCallbacks.size(),
                    headingCallbacks.size());
        }

        /**
         * Get engine class name
         */
        public String getEngineClassName() {
            // Null if no start command carried the extra; it is kept after onDestroy.
            return engineClassName;
        }

        /**
         * Attach engine status callback
         */
        public void attachEngineStatusCallback(MapEngine.EngineStatusCallback callback) {
            Logger.d(TAG, "Binder: attaching engine status callback");
            // addIfAbsent compares with equals, so attaching the same callback twice keeps one
            // entry and it is called once per event.
            statusCallbacks.addIfAbsent(callback);
        }

        /**
         * Detach engine status callback
         */
        public void detachEngineStatusCallback(MapEngine.EngineStatusCallback callback) {
            Logger.d(TAG, "Binder: detaching engine status callback");
            statusCallbacks.remove(callback);
        }

        /**
         * Attach location update callback
         */
        public void attachLocationUpdateCallback(MapEngine.LocationUpdateCallback callback) {
            Logger.d(TAG, "Binder: attaching location update callback");
            locationCallbacks.addIfAbsent(callback);
        }

        /**
         * Detach location update callback
         */
        public void detachLocationUpdateCallback(MapEngine.LocationUpdateCallback callback) {
            Logger.d(TAG, "Binder: detaching location update callback");
            locationCallbacks.remove(callback);
        }

        /**
         * Attach heading update callback
         */
        public void attachHeadingUpdateCallback(MapEngine.HeadingUpdateCallback callback) {
            Logger.d(TAG, "Binder: attaching heading update callback");
            headingCallbacks.addIfAbsent(callback);
        }

        /**
         * Detach heading update callback
         */
        public void detachHeadingUpdateCallback(MapEngine.HeadingUpdateCallback callback) {
            Logger.d(TAG, "Binder: detaching heading update callback");
            headingCallbacks.remove(callback);
        }

        /**
         * Detach all callbacks
         */
        public void detachAllCallbacks() {
            Logger.d(TAG, "Binder: detaching all callbacks");
            // Only the client lists are cleared. The service's relays stay attached to the engine,
            // so events keep arriving and go to empty lists.
            statusCallbacks.clear();
            locationCallbacks.clear();
            headingCallbacks.clear();
        }

        /**
         * Get callback counts for debugging
         */
        public int getCallbackCounts() {
            // Sums the three lists, e.g. 1 status, 2 location and 0 heading give 3;
            // getServiceStatus shows the split.
            return statusCallbacks.size() + locationCallbacks.size() + headingCallbacks.size();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is registered before startForeground because the notification built for it
        // names CHANNEL_ID.
        Logger.d(TAG, "Service created");

        // Create notification channel
        createNotificationChannel();

        // Start as foreground service
        startForeground(NOTIFICATION_ID, buildNotification());

        serviceRunning.set(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "Service start command received");

        // Without an intent no extra can be read, so engineClassName and engine keep their values.
        if (intent != null) {
            // Get engine class name for proper disambiguation
            engineClassName = intent.getStringExtra("EngineServiceWrapper.engineClassName");
            Logger.d(TAG, "Engine class name: " + engineClassName);

            // Initialize engine if not already done
            if (engineClassName != null && engine == null) {
                initializeEngine();
            }
        }

        // After the system kills and recreates the service, onStartCommand may run again with a
        // null intent, and then no engine is created.
        return START_STICKY; // Restart if killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "Service bind requested");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "Service unbind requested");
        // Return true so that onRebind is called for later bindings
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "Service being destroyed");

        // destroyed is set before the engine is torn down, so binder calls that check it from here
        // on return early or throw instead of reaching an engine that is being destroyed.
        destroyed.set(true);
        serviceRunning.set(false);

        if (engine != null) {
            // Detach, stop and destroy run in that order inside one try. If one throws, the rest
            // are skipped and the error is logged, and the field is still nulled below.
            try {
                engine.detachAllCallbacks();
                engine.stop();
                engine.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Error cleaning up engine", e);
            }
            engine = null;
        }

        // Clear all callbacks
        statusCallbacks.clear();
        locationCallbacks.clear();
        headingCallbacks.clear();

        super.onDestroy();
        Logger.d(TAG, "Service destroyed");
    }

    /**
     * Builds the engine named by engineClassName and attaches the three relays. On any exception
     * the engine is left null and every attached status callback gets onEngineError.
     */
    private void initializeEngine() {
        if (destroyed.get()) {
            Log.w(TAG, "Cannot initialize engine - service is destroyed");
            return;
        }

        Logger.d(TAG, "Initializing engine: " + engineClassName);

        try {
            HashMap<String, Object> config = new HashMap<>();

            // For now, we only support the native engine
            if (NativeMapEngine.class.getName().equals(engineClassName)) {
                // Only NativeMapEngine, by its full class name, is recognised. Any other name
                // throws and is handled by the catch below.
                engine = NativeMapEngine.Create(this, config);
            } else {
                Log.e(TAG, "Unknown engine class: " + engineClassName);
                throw new IllegalArgumentException("Unknown engine class: " + engineClassName);
            }

            // Set up engine callbacks
            engine.attachEngineStatusCallback(engineStatusCallback);
            // The engine receives the service's own relays, never client callbacks, so clients
            // attach and detach on the binder without touching the engine.
            engine.attachLocationUpdateCallback(locationUpdateCallback);
            engine.attachHeadingUpdateCallback(headingUpdateCallback);

            Logger.d(TAG, "Engine initialized successfully");

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize engine", e);
            // A failure after the assignment, such as while attaching relays, also drops the
            // engine, so binder calls treat it as absent.
            engine = null;

            // Notify callbacks of initialization failure
            for (MapEngine.EngineStatusCallback callback : statusCallbacks) {
                try {
                    // Sent with code -1 only to clients attached by now; one that binds later gets
                    // no record of it. An exception without a message yields "Failed to initialize
                    // engine: null".
                    callback.onEngineError(-1, "Failed to initialize engine: " + e.getMessage());
                } catch (Exception callbackException) {
                    Log.e(TAG, "Error in engine error callback", callbackException);
                }
            }
        }
    }

    private Notification buildNotification() {
        // Stays null when the package has no launch activity; the notification then has no tap
        // action.
        PendingIntent pendingIntent = null;

        // Pending intent that opens the app from the notification, if it has a launch activity
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // Newer Android versions require a mutability flag on a PendingIntent.
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
            // extras.
            pendingIntent = PendingIntent.getActivity(
                    this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // Ongoing, without a time, in the service category; the channel's low importance keeps it
        // quiet.
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Garnoria Positioning")
                .setContentText("Location services running in background")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private void createNotificationChannel() {
        // Channel creation is safe to call multiple times
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Garnoria Positioning Service",
                NotificationManager.IMPORTANCE_LOW
        );
        // Once a channel exists, Android ignores later changes to its importance, sound or
        // vibration made through createNotificationChannel, so edits here reach existing installs
        // only under a new CHANNEL_ID.
        channel.setDescription("Background positioning service for Garnoria SDK");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // getSystemService can return null, and then no channel is registered.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    // Engine callbacks
    private final MapEngine.EngineStatusCallback engineStatusCallback = new MapEngine.EngineStatusCallback() {
        @Override
        public void onEngineInitialized() {
            Logger.d(TAG, "Engine initialized - notifying " + statusCallbacks.size() + " callbacks");
            // Each client call has its own try/catch, so a throwing callback is logged and the
            // rest still run; every relay method below uses the same pattern.
            for (MapEngine.EngineStatusCallback callback : statusCallbacks) {
                try {
                    callback.onEngineInitialized();
                } catch (Exception e) {
                    Log.e(TAG, "Error in engine initialized callback", e);
                }
            }
        }

        @Override
        public void onEngineStarted() {
            Logger.d(TAG, "Engine started - notifying " + statusCallbacks.size() + " callbacks");
            for (MapEngine.EngineStatusCallback callback : statusCallbacks) {
                try {
                    callback.onEngineStarted();
                } catch (Exception e) {
                    Log.e(TAG, "Error in engine started callback", e);
                }
            }
        }

        @Override
        public void onEngineStopped() {
            Logger.d(TAG, "Engine stopped - notifying " + statusCallbacks.size() + " callbacks");
            for (MapEngine.EngineStatusCallback callback : statusCallbacks) {
                try {
                    callback.onEngineStopped();
                } catch (Exception e) {
                    Log.e(TAG, "Error in engine stopped callback", e);
                }
            }
        }

        @Override
        public void onEngineError(int errorCode, String errorMessage) {
            Log.e(TAG, "Engine error: " + errorCode + " - " + errorMessage);
            for (MapEngine.EngineStatusCallback callback : statusCallbacks) {
                try {
                    callback.onEngineError(errorCode, errorMessage);
                } catch (Exception e) {
                    Log.e(TAG, "Error in engine error callback", e);
                }
            }
        }
    };

    /**
     * Like the other two relay fields, this is created when the service object is constructed,
     * before onCreate, so it exists when initializeEngine attaches it.
     */
    private final MapEngine.LocationUpdateCallback locationUpdateCallback = new MapEngine.LocationUpdateCallback() {
        @Override
        public void onLocationUpdated(Location location) {
            for (MapEngine.LocationUpdateCallback callback : locationCallbacks) {
                try {
                    callback.onLocationUpdated(location);
                } catch (Exception e) {
                    Log.e(TAG, "Error in location update callback", e);
                }
            }
        }

        @Override
        public void onRawLocationUpdated(android.location.Location location) {
            // Raw and processed fixes share locationCallbacks, so every location client receives
            // both kinds.
            for (MapEngine.LocationUpdateCallback callback : locationCallbacks) {
                try {
                    callback.onRawLocationUpdated(location);
                } catch (Exception e) {
                    Log.e(TAG, "Error in raw location update callback", e);
                }
            }
        }
    };

    private final MapEngine.HeadingUpdateCallback headingUpdateCallback = new MapEngine.HeadingUpdateCallback() {
        @Override
        public void onHeadingUpdated(double heading, double headingAccuracy) {
            for (MapEngine.HeadingUpdateCallback callback : headingCallbacks) {
                try {
                    callback.onHeadingUpdated(heading, headingAccuracy);
                } catch (Exception e) {
                    Log.e(TAG, "Error in heading update callback", e);
                }
            }
        }
    };
}
