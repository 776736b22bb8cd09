/*
 * Stand-in for the App Center SDK's Analytics service: the one instance that AppCenterProvider
 * locks while it logs an event. No App Center SDK runs here.
 */
package com.microsoft.appcenter.analytics;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }
}
