/*
 * Sends events to HockeyApp's MetricsManager after converting each property value to a string. The
 * client id is always null, and its key name is hockeyapp_client_id.
 */
package com.zenmeria.syvolor.analyticssdk.providers;

import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

public class HockeyAppProvider extends AnalyticsProvider {

    @Override
    public void logEvent(String event, Map<String, Object> properties, int flag) {

        Map<String,String> stringProperties = null;
        Map<String,Double> measurements = null;

        // Without properties, both maps stay null and trackEvent receives null for them; with
        // properties, measurements is an empty map because nothing is put into it.
        if (properties != null)
        {
            stringProperties = new HashMap<String,String>();
            measurements = new HashMap<String,Double>();

            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // A null value is stored as null, not as the text null.
                stringProperties.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }

        if (AnalyticsManager.isDebug()){
            Log.d("HockeyAppProvider", "[HockeyAppProvider]event:" + event + "\n\tProperties:" + (stringProperties == null ? null : Arrays.toString(stringProperties.entrySet().toArray())) + "\tMeasurements:" + (measurements == null ? null : Arrays.toString(measurements.entrySet().toArray())));
        }

        MetricsManager.trackEvent(event, stringProperties, measurements);

    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public String getClientIdName() {
        return "hockeyapp_client_id";
    }
}
