package com.garnoria.android.sdk.positioning;

import android.content.Context;
import android.os.Bundle;

import com.garnoria.android.sdk.positioning.internal.LCLocationManagerImpl;

/**
 * Provides access to the indoor positioning service and related services.
 */
public abstract class LCLocationManager {

    public static final String EXTRA_BASE_URL = "com.garnoria.sdk.url";
    public static final String EXTRA_API_KEY = "com.garnoria.sdk.apiKey";
    public static final String EXTRA_API_SECRET = "com.garnoria.sdk.api_secret";

    public static final String EXTRA_LOCATION = "com.garnoria.android.sdk.adaptive.intent.extras.location";
    public static final String EXTRA_GEOFENCE_EVENT = "com.garnoria.android.sdk.adaptive.intent.extras.geofenceEvent";
    public static final String EXTRA_AUTO_LOG = "com.garnoria.android.sdk.adaptive.intent.extras.autolog";
    public static final String EXTRA_USE_MOCK_DATA = "com.garnoria.android.sdk.adaptive.intent.extras.useMockData";
    public static final String EXTRA_MOCK_DATA_PATH = "com.garnoria.android.sdk.adaptive.intent.extras.mockDataPath";
    public static final String EXTRA_MOCK_LOCATION = "com.garnoria.android.sdk.adaptive.intent.extras.mockLocation";
    public static final String EXTRA_FOREGROUND_ENGINE = "com.garnoria.android.sdk.adaptive.intent.extras.foregroundEngine";


    public static final String EXTRA_SITENAME = "com.garnoria.android.sdk.adaptive.intent.extras.sitename";


    /**
     * The location provider is out of service.
     */
    public static final int STATUS_OUT_OF_SERVICE = 0;

    /**
     * The location provider is temporarily unavailable but is expected to be available shortly.
     */
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 1;

    /**
     * The location provider is currently available.
     */
    public static final int STATUS_AVAILABLE = 2;

    /**
     * The location provider temporarily limited to providing information.
     * <p/>
     * Client code should use this value to provide recovery action to user.
     */
    public static final int STATUS_LIMITED = 10;

    /**
     * @see #create(Context, Bundle)
     */
    public static LCLocationManager create(Context context) {
        // Passes an empty Bundle, so no options are set.
        return create(context, new Bundle());
    }

    /**
     * Returns an instance based on the given context and options.
     */
    public static LCLocationManager create(Context context, Bundle options) {
        // Construction is delegated entirely to LCLocationManagerImpl.getInstance with the given
        // options.
        return LCLocationManagerImpl.getInstance(context, options);
    }

    /**
     * Registers for region notifications. Events will be delivered to the given callback.
     *
     * @param listener the listener to callback
     * @return true if operation succeeded
     */
    public abstract boolean registerRegionListener(LCRegion.Listener listener);

    /**
     * Unregisters from region notifications.
     *
     * @param listener the listener to callback
     * @return true if operation succeeded
     */
    public abstract boolean unregisterRegionListener(LCRegion.Listener listener);

    /**
     * Register a location listener to receive location updates.
     * <p/>
     * <p>The location updates will stop when {@link #removeLocationUpdates(LCLocationListener)} is called.
     *
     * @param request   the {@link LCLocationRequest}
     * @param listener lister to receive location updates
     */
    public abstract boolean requestLocationUpdates(LCLocationRequest request, LCLocationListener listener);

    /**
     * Orientation listeners are registered apart from location listeners and are removed with
     * unregisterOrientationListener.
     */
    public abstract boolean registerOrientationListener(LCOrientationRequest request, LCOrientationListener listener);

    public abstract boolean unregisterOrientationListener(LCOrientationListener listenerToRemove);
    /**
     * Remove existing location listener. After calling this, it will no longer receive location updates.
     *
     * @param listener the listener to remove, the same instance used when adding.
     */
    public abstract boolean removeLocationUpdates(LCLocationListener listener);

    /**
     * Set the location estimate.
     *
     * @param location manually set location
     */
    public abstract void setLocation(LCLocation location);

    /**
     * Locks to a specific floor.
     *
     * @param floor integer indicating vertical level of the building, 0 being the ground floor.
     *
     * @deprecated
     */
    @Deprecated
    public abstract void lockFloor(int floor);

    /**
     * Enable or disable tracking in indoor mode.
     *
     * @param status true to enable indoor tracking, false otherwise.
     *
     * @deprecated
     */
    @Deprecated
    public abstract void lockIndoors(boolean status);


    /**
     * Should deallocate internal objects and resources. Call this always when exiting app.
     */
    public abstract void destroy();

    /**
     * Releases a floor lock set by {@link #lockFloor(int)}.
     *
     * @deprecated
     */
    @Deprecated
    public abstract void unlockFloor();

    /**
     * Returns the current version name of the positioning SDK.
     */
    public static String getVersion() {
        // Both values come from the generated BuildConfig, so they change only with a new build of
        // the SDK.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Returns the current build number of the positioning SDK.
     */
    public static long getBuildNum() {
        // Returned as a long because the build number can exceed the int range; for example,
        // 2603091024 is greater than 2147483647.
        return BuildConfig.VERSION_CODE;
    }

}
