/*
 * Base type for analytics back ends, with one process-wide default provider kept in a static
 * field; setDefaultAnalyticsProvider replaces it and defaultAnalyticsProvider returns it, which is
 * null until it is set.
 */
package com.zenmeria.syvolor.analyticssdk.providers;

import java.util.Map;

public abstract class AnalyticsProvider {

    private static AnalyticsProvider defaultProvider;

    public abstract void logEvent(String event, Map<String, Object> properties, int flag);
    public void logEvent(String eventName, Map<String, Object> properties) {
        // Flag 0 is passed when the caller gives none.
        logEvent(eventName, properties, 0);
    }

    public static AnalyticsProvider defaultAnalyticsProvider() {
        return AnalyticsProvider.defaultProvider;
    }

    public static void setDefaultAnalyticsProvider(AnalyticsProvider provider) {
        AnalyticsProvider.defaultProvider = provider;
    }

    public String getClientId(){
        return null;
    }
    public String getClientIdName(){
        return null;
    }
}
