/*
 * Adapts one wrapped object to three callback interfaces by passing it and the callback argument
 * to a static method. The target is cast to that method's type inside each callback, so a target
 * of the wrong type fails with ClassCastException only when that callback fires.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.location.Location;

import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerListener;

import callbacks.SuccessListener;

/**
 * Forwards each callback to a static method on the object it wraps.
 */
public final class DelegatingListener implements LocationProviderWrapper.LocationUpdateListener, TraceLoggerListener, SuccessListener {

    /**
     * Its required type depends on which interface this instance is registered under:
     * GlobalLocationManager, LocationUpdateListener or LCLocationManagerImpl.
     */
    public final Object _target;

    public DelegatingListener(final Object target) {
        super();
        _target = target;
    }

    @Override
    public void onLocationChanged(final Location location) {
        EngineManager.GlobalLocationManager.onLocationChanged((EngineManager.GlobalLocationManager) _target, location);
    }

    @Override
    public void onSuccess(final Object result) {
        // The result is cast to Location, so a non-null success value of any other type throws
        // here.
        LocationProviderWrapper.notifyLocation((LocationProviderWrapper.LocationUpdateListener) _target, (Location) result);
    }

    @Override
    public void onTracesAvailable(final String[] logPaths) {
        LCLocationManagerImpl.submitLogPaths((LCLocationManagerImpl) _target, logPaths);
    }

}
