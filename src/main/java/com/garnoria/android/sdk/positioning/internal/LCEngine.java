/*
 * Drives a MapEngine through the LocationEngine lifecycle. The constructor picks a
 * foreground-service engine from MapEngineFactory or a NativeMapEngine built with an empty map,
 * and attaches itself for status, location and heading callbacks. start, stop and destroy post
 * LCEngineTask objects to the main looper. The public static perform methods lead into private
 * routines that initialize and start the engine, stop it, or detach and destroy it, keeping
 * running and hasLocation in step and writing trace log entries.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;

import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;

import java.util.HashMap;

abstract class LCEngine extends LocationEngine implements
        MapEngine.EngineStatusCallback,
        MapEngine.HeadingUpdateCallback,
        MapEngine.LocationUpdateCallback {

    private final MapEngine engine;
    public LCEngine(Context context, boolean foregroundEngine) {
        super(context);
        if(foregroundEngine){
            this.engine = MapEngineFactory.Create(context, MapEngineFactory.MODE_FOREGROUND_SERVICE);
        }else{
            this.engine = new NativeMapEngine(context, new HashMap<>());
        }
        // Attached once here, before any start; releaseEngine detaches them all.
        this.engine.attachEngineStatusCallback(this);
        this.engine.attachLocationUpdateCallback(this);
        this.engine.attachHeadingUpdateCallback(this);
    }

    @Override
    public void start() {
        runOnMainLooper(new LCEngineTask(this, 0));
    }

    @Override
    public void stop() {
        runOnMainLooper(new LCEngineTask(this, 1));
    }

    @Override
    public void destroy() {
        runOnMainLooper(new LCEngineTask(this, 2));
        super.destroy();
    }

    private void startEngine() {
        if (engine == null || isRunning()) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "LCEngine is already running");
            return;
        }
        hasLocation.set(false);
        // Initialize runs on every start, using the mock-location setting as it stands at that
        // moment, and always before engine.start().
        engine.initialize(Settings.EngineSetting.mockLocation);
        engine.start();
        running.set(true); //explicitly mark this engine is currently running successfully
        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "LCEngine is running");
    }

    private void stopEngine() {
        if (engine == null || !isRunning()) {
            TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "LCEngine is not running");
            return;
        }
        engine.stop();
        running.set(false); //explicitly mark this engine is currently stopped successfully
        hasLocation.set(false);
        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SDK_EVENT_LOG, "LCEngine is stopped");
    }

    private void releaseEngine() {
        // Callbacks are detached before destroy, so no late update reaches this object.
        engine.detachAllCallbacks();
        engine.destroy();
    }

    public String getEngineType() {
        return "LC";
    }
    @Override
    public void onLocationUpdated(Location location) {
        // Only the flag is recorded; the location itself is not kept here.
        hasLocation.set(true); //indicate we had a location after start
    }

    /**
     * Public static hooks give other classes in the package access to the private routines.
     */
    public static void performStart(LCEngine engine) {
        engine.startEngine();
    }
    public static void performStop(LCEngine engine) {
        engine.stopEngine();
    }
    public static void performDestroy(LCEngine engine) {
        engine.releaseEngine();
    }
}
