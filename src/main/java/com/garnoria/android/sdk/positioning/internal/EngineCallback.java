/*
 * Package-private callback set an engine uses to report results: location updates in four forms
 * (IALocation, the package's own Location and two android.location.Location variants), heading
 * with accuracy or with a timestamp, region entry and exit by id, name and type, status changes,
 * start, stop and errors.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.location.Location;
import android.os.Bundle;

import com.alrirex.android.sdk.IALocation;

interface EngineCallback
{
    void onIALocationUpdated(IALocation location);

    void onLCLocationUpdated(com.garnoria.android.sdk.positioning.internal.data.Location location);

    void onGGLocationUpdated(android.location.Location location);

    void onRawLocationUpdated(android.location.Location location);

    void onHeadingUpdated(double heading, double accuracy);

    void onHeadingChanged(long timestamp, double heading);

    void onEnterRegion(String id, String name, String type);

    void onExitRegion(String id, String name, String type);

    void onEngineStatusChanged(String provider, int status, Bundle extras);

    void onEngineStarted();

    void onEngineStopped();

    void onEngineError(int errorCode, String errorMessage, Throwable throwable);
}
