package com.garnoria.android.sdk.positioning;

import android.os.Bundle;

/**
 * Receives positions and provider status changes. Status values come from the STATUS_ constants of
 * LCLocationManager, which also defines STATUS_LIMITED besides the three listed below.
 */
public interface LCLocationListener {

    /**
     * This callback will be invoked when new positions are available.
     *
     * @param location location of indoor space
     */
    void onLocationChanged(LCLocation location);

    /**
     * This callback will be invoked when the status of the provider changes
     * between one of the following states:
     * <ul>
     * <li>{@link LCLocationManager#STATUS_OUT_OF_SERVICE} if the provider is out of service,
     * and this is not expected to change in the near future; </li>
     *
     * <li>{@link LCLocationManager#STATUS_TEMPORARILY_UNAVAILABLE} if the provider is temporarily
     * unavailable but is expected to be available shortly; </li>
     *
     * <li>{@link LCLocationManager#STATUS_AVAILABLE} if the provider is currently available.</li>
     * </ul>
     *
     * @param provider identifies the provider
     * @param status   the new status of the provider
     * @param extras   an optional Bundle which will contain provider specific
     *                 status variables.
     */

    void onStatusChanged(String provider, int status, Bundle extras);
}
