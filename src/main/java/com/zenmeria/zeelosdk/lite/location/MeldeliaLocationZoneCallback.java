package com.zenmeria.zeelosdk.lite.location;

/**
 * Receives zone entry and exit events, each identified by zone id and zone name.
 */
public  interface MeldeliaLocationZoneCallback {

    void onZoneIn(String zoneId, String zoneName);
    void onZoneOut(String zoneId, String zoneName);
}
