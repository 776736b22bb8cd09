/*
 * Declares the contract of a positioning engine: a lifecycle of initialize, start, stop and
 * destroy, queries for the user's location and engine state, a site refresh, and three callback
 * kinds (status, location, heading) that callers attach and detach one at a time or all together.
 */
package com.garnoria.android.sdk.positioning.internal;

import com.garnoria.android.sdk.positioning.internal.data.Location;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

interface MapEngine {
    void initialize(boolean isMock);
    void destroy();

    void start();
    void stop();

    Location getUserLocation();
    boolean isDestroyed();
    boolean isActive();

    void refreshSite();

    /**
     * Callback interface for engine status
     */
    interface EngineStatusCallback {
        void onEngineStarted();
        void onEngineStopped();
        /**
         * Implementers must supply only the start and stop events; initialization and error events
         * fall back to these defaults, which only write a debug log under the "SDK" tag.
         */
        default void onEngineInitialized() {
            Logger.d("SDK", "Engine initialized");
        }
        default void onEngineError(int errorCode, String message) {
            Logger.d("SDK", "Engine error: " + errorCode + ", " + message);
        }
    }

    void attachEngineStatusCallback(MapEngine.EngineStatusCallback callback);
    void detachEngineStatusCallback(MapEngine.EngineStatusCallback callback);

    /**
     * Callback interface for location update
     */
    interface LocationUpdateCallback {
        void onLocationUpdated(Location location);
        /**
         * Takes the platform Location, unlike onLocationUpdated, which takes the SDK's own data
         * type of the same simple name, hence the fully qualified type here.
         */
        void onRawLocationUpdated(android.location.Location location);
    }

    void attachLocationUpdateCallback(LocationUpdateCallback callback);
    void detachLocationUpdateCallback(LocationUpdateCallback callback);

    interface HeadingUpdateCallback {
        /**
         * Called when heading updates are available.
         *
         * @param headingDeg Heading value in degrees
         * @param accuracyDeg Heading accuracy estimate in degrees
         */
        void onHeadingUpdated(double headingDeg, double accuracyDeg);
    }

    void attachHeadingUpdateCallback(HeadingUpdateCallback callback);
    void detachHeadingUpdateCallback(HeadingUpdateCallback callback);

    void detachAllCallbacks();
}
