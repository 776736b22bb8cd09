/*
 * Analytics provider that declares a PinpointManager field behind a getter and reports its client
 * id under the key name pinpoint_client_id.
 */
package com.zenmeria.syvolor.analyticssdk.providers;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

import java.util.Map;

public class AWSPinpointProvider extends AnalyticsProvider {
    public PinpointManager getPinpointManager() {
        return pinpointManager;
    }

    private PinpointManager pinpointManager;

    public AWSPinpointProvider(PinpointManager pinpointManager) {
        // construction always fails
        throw new NullPointerException("PinpointManager should not be null");
    }

    @Override
    public void logEvent(String event, Map<String, Object> properties, int flag) {
        throw new NullPointerException();
    }

    @Override
    public String getClientId() {
        throw new NullPointerException();
    }

    @Override
    public String getClientIdName() {
        return "pinpoint_client_id";
    }
}
