/*
 * Gives a process-wide MapEngine that forwards every call to an EngineService, which runs as a
 * started foreground service that is also bound, and queues work that arrives before the binder
 * does. The constructor starts and binds the service right away. onServiceConnected stores the
 * binder and opens the connection latch. It then replays a queued initialize, re-attaches every
 * stored callback, and runs any queued start, stop and refresh, in that order. Callbacks are kept
 * both here and on the binder, so each new connection can attach them again. Shared state lives in
 * atomic flags, volatile fields and the lock object, and destroy releases the binding, the service
 * and the singleton slot.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class EngineServiceWrapper implements MapEngine {

    private static final String TAG = "EngineServiceWrapper";
    /**
     * Guards reading and replacing the singleton in create and clearing it in destroy. It is kept
     * apart from lock, and destroy takes it only after leaving its lock block.
     */
    private static final Object instanceLock = new Object();

    private static volatile EngineServiceWrapper instance;

    private final Context context;
    private final Handler handler;
    private final Object lock = new Object();
    /**
     * One intent is used to start, bind and stop the service, and it carries the engine class name
     * extra.
     */
    private final Intent serviceIntent;

    // State tracking
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Set once by destroy through compareAndSet. Once it is true, attach, initialize, start and
     * refresh refuse the call, and onServiceConnected ignores the binder.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Each pending flag is set when its call arrives while unbound, and cleared when the binder
     * runs it, either directly or in executePendingOperations. Repeated calls while unbound
     * collapse into one replay.
     */
    private volatile boolean initPending = false;
    private volatile boolean startPending = false;
    private volatile boolean stopPending = false;
    private volatile boolean refreshPending = false;
    // Mock location flag remembered for a queued initialize
    private volatile boolean allowMockLocation = false;
    /**
     * Callbacks are stored here apart from the binder so a new connection can re-attach them, and
     * addIfAbsent refuses duplicates. Copy-on-write lists can be iterated while other threads add
     * or remove entries.
     */
    private final CopyOnWriteArrayList<LocationUpdateCallback> locationCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<EngineStatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<HeadingUpdateCallback> headingCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Null until the first connection, and null again after a disconnect or destroy. Callers check
     * bound together with this field before using it.
     */
    private volatile EngineService.EngineBinder engineBinder;
    /**
     * Count of one, created in the constructor and opened either by the first connection or by
     * destroy, so waitForConnection stops waiting in both cases.
     */
    private volatile CountDownLatch connectedLatch;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "Service connected");

            // Same lock as start and destroy, so the binder assignment and the replay cannot
            // interleave with them.
            synchronized (lock) {
                // A connection that arrives after destroy is dropped so the binder is not revived.
                if (destroyed.get()) {
                    Log.w(TAG, "Service connected but wrapper is destroyed");
                    return;
                }
                engineBinder = (EngineService.EngineBinder) service;
                bound.set(true);

                if (connectedLatch != null) {
                    connectedLatch.countDown();
                }

                // Execute any pending operations
                executePendingOperations();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Service disconnected unexpectedly");
            // Clearing bound and the binder makes later calls queue again instead of reaching the
            // lost binder. Stored callbacks stay put, so a later onServiceConnected re-attaches
            // them.
            synchronized (lock) {
                bound.set(false);
                engineBinder = null;
                // Notify callbacks of disconnection
                notifyEngineError();
            }
        }
    };

    /**
     * Private, so it is reached only through create. It keeps the application context for the
     * long-lived binding and binds before returning.
     */
    private EngineServiceWrapper(Context context, String engineClassName) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.serviceIntent = new Intent(context, EngineService.class);
        // The latch exists before binding starts, so a connection always finds it.
        this.connectedLatch = new CountDownLatch(1);

        // Set engine class name in intent
        serviceIntent.putExtra("EngineServiceWrapper.engineClassName", engineClassName);

        // Start and bind service immediately
        bindEngineService();
    }


    /**
     * Reads the engine class name from map and returns the shared wrapper; a missing key throws
     * IllegalArgumentException, and a non-String value throws ClassCastException. An existing
     * instance is destroyed and replaced only when ActivityManager reports the service as started.
     * Otherwise that instance is returned as is, and the class name passed here is not applied.
     */
    public static MapEngine create(Context context, Map map) {
        String engineClassName = (String) map.get("EngineServiceWrapper.engineClassName");

        if (engineClassName == null) {
            throw new IllegalArgumentException("Engine class name is required");
        }

        synchronized (instanceLock) {
            // If there's an existing instance and the service is still running, clean it up
            if (instance != null) {
                boolean serviceRunning = isServiceRunning(context);
                if (serviceRunning) {
                    Logger.d(TAG, "Cleaning up existing instance");
                    // destroy takes instanceLock again. Java monitors are reentrant, so this
                    // thread does not block, and destroy itself also clears instance.
                    instance.destroy();
                    instance = null;
                }
            }

            if (instance == null) {
                instance = new EngineServiceWrapper(context, engineClassName);
            }
            return instance;
        }
    }

    /**
     * Notifies status callbacks that the service connection was lost
     */
    private void notifyEngineError() {
        // Notify status callbacks of the error
        for (EngineStatusCallback callback : statusCallbacks) {
            // Each callback runs in its own try so one that throws does not stop the rest. All of
            // them get code -1 with a fixed message.
            try {
                callback.onEngineError(-1, "Service disconnected unexpectedly");
            } catch (Exception e) {
                Log.e(TAG, "Error in engine status callback", e);
            }
        }
    }

    /**
     * Called only from onServiceConnected, under lock, with engineBinder already set. Initialize
     * runs first, and callbacks are re-attached before the engine starts. If both start and stop
     * were queued, stop runs last. Any exception aborts the remaining steps and leaves their flags
     * set.
     */
    private void executePendingOperations() {
        Logger.d(TAG, "Executing pending operations");

        try {
            // Execute pending initialize
            if (initPending && engineBinder != null) {
                Logger.d(TAG, "Executing pending initialize");
                engineBinder.initialize(allowMockLocation);
                initPending = false;
            }

            // Re-attach callbacks
            for (EngineStatusCallback callback : statusCallbacks) {
                engineBinder.attachEngineStatusCallback(callback);
            }
            for (LocationUpdateCallback callback : locationCallbacks) {
                engineBinder.attachLocationUpdateCallback(callback);
            }
            for (HeadingUpdateCallback callback : headingCallbacks) {
                engineBinder.attachHeadingUpdateCallback(callback);
            }

            // Execute pending start
            if (startPending && engineBinder != null) {
                Logger.d(TAG, "Executing pending start");
                engineBinder.start();
                startPending = false;
            }

            // Execute pending stop
            if (stopPending && engineBinder != null) {
                Logger.d(TAG, "Executing pending stop");
                engineBinder.stop();
                stopPending = false;
            }

            // Execute pending refresh
            if (refreshPending && engineBinder != null) {
                Logger.d(TAG, "Executing pending refresh");
                engineBinder.refreshSite();
                refreshPending = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending operations", e);
        }
    }

    /**
     * Check if service is running
     */
    private static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (EngineService.class.getName().equals(service.service.getClassName())) {
                    Logger.d(TAG, "Service running - started: " + service.started + ", foreground: " + service.foreground);
                    return service.started;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking service status", e);
        }
        return false;
    }

    /**
     * Start and bind to the engine service
     */
    private void bindEngineService() {
        Logger.d(TAG, "Starting and binding service");

        try {
            context.startForegroundService(serviceIntent);

            // Bind to service using application context
            boolean bindResult = context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

            if (!bindResult) {
                Log.e(TAG, "Failed to bind to service");
                // The catch below also catches this throw, so callers always see it wrapped as
                // Service initialization failed.
                throw new RuntimeException("Failed to bind to EngineService");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start/bind service", e);
            throw new RuntimeException("Service initialization failed", e);
        }
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        if (destroyed.get()) {
            Log.w(TAG, "Cannot attach callback to destroyed wrapper");
            return;
        }

        // Always store in wrapper for reconnection scenarios
        statusCallbacks.addIfAbsent(callback);

        // Attach to service if connected
        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.attachEngineStatusCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to attach engine status callback", e);
            }
        }
    }

    @Override
    public void attachHeadingUpdateCallback(HeadingUpdateCallback callback) {
        if (destroyed.get()) {
            Log.w(TAG, "Cannot attach callback to destroyed wrapper");
            return;
        }

        headingCallbacks.addIfAbsent(callback);

        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.attachHeadingUpdateCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to attach heading update callback", e);
            }
        }
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        if (destroyed.get()) {
            Log.w(TAG, "Cannot attach callback to destroyed wrapper");
            return;
        }

        locationCallbacks.addIfAbsent(callback);

        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.attachLocationUpdateCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to attach location update callback", e);
            }
        }
    }

    /**
     * Destroys the wrapper and stops the service if running
     */
    @Override
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            Log.w(TAG, "Wrapper already destroyed");
            return;
        }

        Logger.d(TAG, "Destroying wrapper");

        synchronized (lock) {
            // Stop the engine before the service goes away
            if (bound.get() && engineBinder != null) {
                try {
                    engineBinder.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping engine during destroy", e);
                }
            }

            // Detach all callbacks
            detachAllCallbacks();

            // Unbind service: the binding stands from the constructor on, whether or not the
            // service has connected yet (or has disconnected since)
            try {
                context.unbindService(serviceConnection);
                bound.set(false);
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding service", e);
            }

            // Stop the service completely
            try {
                // Needed as well as unbinding, because the service was started and a started
                // service keeps running until it is stopped.
                context.stopService(serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping service", e);
            }

            engineBinder = null;

            // Opens the latch so a thread blocked in waitForConnection stops waiting once the
            // wrapper is gone.
            if (connectedLatch != null) {
                connectedLatch.countDown();
            }
        }

        // Clear singleton instance
        synchronized (instanceLock) {
            // Clears the slot only if it still holds this wrapper, so destroying an older wrapper
            // leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }

        Logger.d(TAG, "Wrapper destroyed");
    }

    /**
     * Detaches all callbacks
     */
    @Override
    public void detachAllCallbacks() {
        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.detachAllCallbacks();
            } catch (Exception e) {
                Log.e(TAG, "Failed to detach all callbacks", e);
            }
        }
        statusCallbacks.clear();
        locationCallbacks.clear();
        headingCallbacks.clear();
    }

    @Override
    public void detachEngineStatusCallback(EngineStatusCallback callback) {
        statusCallbacks.remove(callback);
        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.detachEngineStatusCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to detach engine status callback", e);
            }
        }
    }

    @Override
    public void detachHeadingUpdateCallback(HeadingUpdateCallback callback) {
        headingCallbacks.remove(callback);
        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.detachHeadingUpdateCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to detach heading update callback", e);
            }
        }
    }

    @Override
    public void detachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationCallbacks.remove(callback);
        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.detachLocationUpdateCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to detach location update callback", e);
            }
        }
    }

    /**
     * Get diagnostic info about wrapper state
     */
    public String getConnectionState() {
        return "Bound: " + bound.get() +
                ", Destroyed: " + destroyed.get() +
                ", Binder: " + (engineBinder != null ? "Available" : "Null");
    }

    @Override
    public Location getUserLocation() {
        if (destroyed.get()) {
            return null;
        }

        if (bound.get() && engineBinder != null) {
            try {
                return engineBinder.getUserLocation();
            } catch (Exception e) {
                Log.e(TAG, "Failed to get user location", e);
            }
        }
        return null;
    }

    /**
     * Initialize engine with given settings, or queue it until the service is bound
     */
    @Override
    public void initialize(boolean allowMockLocation) {
        if (destroyed.get()) {
            throw new IllegalStateException("Cannot initialize destroyed wrapper");
        }
        Logger.d(TAG, "Initialize called with allowMockLocation: " + allowMockLocation);

        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.initialize(allowMockLocation);
                initPending = false; // Clear pending flag on success
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize engine", e);
                throw new RuntimeException("Failed to initialize engine", e);
            }
        } else {
            // Queue for later
            initPending = true;
            this.allowMockLocation = allowMockLocation;
            Logger.d(TAG, "Service not bound, queueing initialize operation");
        }
    }

    @Override
    public boolean isActive() {
        if (destroyed.get()) return false;
        return bound.get() && engineBinder != null && engineBinder.isActive();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed.get();
    }

    @Override
    public void refreshSite() {
        if (destroyed.get()) {
            Log.e(TAG, "Cannot refresh destroyed wrapper");
            return;
        }

        Logger.d(TAG, "Refresh site called");

        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.refreshSite();
                refreshPending = false;
            } catch (Exception e) {
                Log.e(TAG, "Failed to refresh site", e);
            }
        } else {
            refreshPending = true;
            Logger.d(TAG, "Service not bound, queueing refresh operation");
        }
    }

    @Override
    public void start() {
        if (destroyed.get()) {
            Log.e(TAG, "Cannot start destroyed wrapper");
            return;
        }

        Logger.d(TAG, "Start called");

        // Under the connection's lock, so a start queued here is never missed by its replay
        synchronized (lock) {
            if (bound.get() && engineBinder != null) {
                try {
                    engineBinder.start();
                    startPending = false;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start engine", e);
                }
            } else {
                startPending = true;
                Logger.d(TAG, "Service not bound, queueing start operation");
            }
        }
    }

    @Override
    public void stop() {
        Logger.d(TAG, "Stop called");

        if (bound.get() && engineBinder != null) {
            try {
                engineBinder.stop();
                stopPending = false;
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop engine", e);
            }
        } else {
            stopPending = true;
            Logger.d(TAG, "Service not bound, queueing stop operation");
        }
    }

    /**
     * Waits up to the given time for the service to be bound
     */
    public boolean waitForConnection(long timeoutMs) {
        if (bound.get()) {
            return true;
        }

        try {
            return connectedLatch != null &&
                    connectedLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Interrupted while waiting for service connection", e);
            return false;
        }
    }
}
