/*
 * Drives a location manager through the LocationEngine lifecycle, running each step as an
 * IAEngineTask on the main looper. The public static perform methods lead into private routines
 * that register or unregister the region, orientation and location listeners, or destroy the
 * manager. Those routines keep running and hasLocation in step with listener registration.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IAOrientationListener;
import com.alrirex.android.sdk.IAOrientationRequest;
import com.alrirex.android.sdk.IARegion;

abstract class IAEngine extends LocationEngine implements
        IALocationListener,
        IAOrientationListener,
        IARegion.Listener {

    private final IALocationManager locationManager;

    public IAEngine(Context context, Bundle bundle) {
        super(context);
        locationManager = IALocationManager.create(context, bundle);
    }

    @Override
    public void start() {
        runOnMainLooper(new IAEngineTask(this, 1));
    }

    @Override
    public void stop() {
        runOnMainLooper(new IAEngineTask(this, 0));
    }

    @Override
    public void destroy() {
        stop(); //stop updates before the destroy task runs
        runOnMainLooper(new IAEngineTask(this, 2));
        super.destroy();
    }

    private void startLocationUpdates() {
        // Returning early when already running keeps a repeated start from registering listeners
        // twice. Resetting hasLocation means only a fix after this start sets it.
        if (locationManager == null || isRunning()) return;
        hasLocation.set(false);
        locationManager.registerRegionListener(this);
        locationManager.registerOrientationListener(
                new IAOrientationRequest(0,0), this);
        locationManager.requestLocationUpdates(
                IALocationRequest.create(), this, Looper.getMainLooper());
        running.set(true); //explicitly mark this engine is currently running successfully
    }

    private void stopLocationUpdates() {
        // Does nothing when not running, so a repeated stop or the stop inside destroy is
        // harmless.
        if (!isRunning()) return;
        locationManager.removeLocationUpdates(this);
        locationManager.unregisterOrientationListener(this);
        locationManager.unregisterRegionListener(this);
        running.set(false); //explicitly mark this engine is currently stopped successfully
        hasLocation.set(false);
    }

    private void destroyLocationManager() {
        if (locationManager != null) {
            locationManager.destroy();
        }
    }

    public String getEngineType() {
        return "IA";
    }

    @Override
    public void onLocationChanged(IALocation location) {
        if(location != null){
            hasLocation.set(true); //indicate we had a location after start
        }
    }

    /**
     * Public static hooks give other classes in the package access to the private routines.
     */
    public static void performStart(IAEngine engine) {
        engine.startLocationUpdates();
    }

    public static void performStop(IAEngine engine) {
        engine.stopLocationUpdates();
    }

    public static void performDestroy(IAEngine engine) {
        engine.destroyLocationManager();
    }
}
