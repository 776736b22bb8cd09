/*
 * Wraps a LocationAdapter and links the two both ways: the constructor stores the adapter and
 * points the adapter's locationManager field back at this manager, then starts an online
 * validation whose result callback does nothing. Start and stop record the requested state and
 * forward to the adapter, while heading queries go straight to the adapter. The listener is only
 * stored here and handed out through getListener.
 */
package com.zenmeria.syvolor.locationsdk;

import android.content.Context;

import com.zenmeria.syvolor.analyticssdk.DataService;
import com.zenmeria.syvolor.common.OnlineValidator;
import com.zenmeria.syvolor.common.OnlineValiidatorCallback;
import com.zenmeria.syvolor.locationsdk.locationAdapter.LocationAdapter;

public class LocationManager {
    /**
     * Location status to indicate if the location provider is still updating
     */
    public static final int StatusLocationUpdatingStarted = 1;
    public static final int StatusLocationUnknownError = 0;
    public static final int StatusLocationUpdatingNotStarted = 2;

    /**
     * Private, so instances from outside this class must be built with an adapter.
     */
    private LocationManager(Context context) {}
    private boolean isStarted;
    private boolean isOnlineValidated;

    public LocationManager(LocationAdapter adapter, Context context) {
        setLocationAdapter(adapter, context);
    }

    private LocationListener listener;

    /**
     * Set listener as null to remove the attachment
     */
    public void setListener(LocationListener listener) {
        this.listener = listener;

    }

    private void setLocationAdapter(final LocationAdapter locationAdapter, Context context) {
        this.locationAdapter = locationAdapter;
        locationAdapter.locationManager = this;
        // Set to true before validate is called and never changed by the callback, so start and
        // stop reach the adapter whatever the validation result.
        isOnlineValidated = true;
        OnlineValidator.getSharedInstance(context).validate(0, DataService.getSharedInstance(context).getAnalyticsRef(), new OnlineValiidatorCallback() {
            @Override
            public void onResolved(boolean isValid) {
           }
        });
    }

    /**
     * isStarted is recorded even when the call is not forwarded to the adapter.
     */
    public void startLocationUpdate() {
            isStarted = true;
            if (locationAdapter != null && isOnlineValidated) {
                this.locationAdapter.startUpdatingLocation();
            }
    }

    public void stopLocationUpdate() {
        isStarted = false;
        if (locationAdapter != null && isOnlineValidated) {
            this.locationAdapter.stopUpdatingLocation();
        }
    }

    /**
     * A null adapter already fails in the constructor when its locationManager field is set, so
     * this call assumes a non-null adapter.
     */
    public boolean headingAvailable() {
        return locationAdapter.headingAvailable();
    }

    public int getHeadingAccuracy() {
       return  locationAdapter.getHeadingAccuracy();
    }

    public LocationListener getListener() {
        return listener;
    }

    private LocationAdapter locationAdapter;

    public LocationAdapter getLocationAdapter() {
        return locationAdapter;
    }

    private double headingAccuracy;
}
