package com.zenmeria.zeelosdk.lite.location;

/**
 * Receives zone entry and exit events, each identified by floor id and zone id.
 */
public  interface MeldeliaLocationZoneCallback {

    void onZoneIn(String floorId, String zoneId);
    void onZoneOut(String floorId, String zoneId);
}
