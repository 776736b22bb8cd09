/*
 * Fans one logEvent call out to providers fixed at construction, with the properties and flag
 * unchanged.
 */
package com.zenmeria.syvolor.analyticssdk.providers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Hands each event on to every one of its providers, in order.
 */
public class AnalyticsMultipleProvider extends AnalyticsProvider {

    private final List<AnalyticsProvider> providers;

    public AnalyticsMultipleProvider(AnalyticsProvider... providers) {
        // Arrays.asList wraps the varargs array as a fixed-size list; with no arguments, events go
        // nowhere.
        this.providers = Arrays.asList(providers);
    }

    public List<AnalyticsProvider> getProviders() {
        return providers;
    }

    @Override
    public void logEvent(String event, Map<String, Object> properties, int flag) {
        for (AnalyticsProvider provider : providers) {
            provider.logEvent(event, properties, flag);
        }
    }
}
