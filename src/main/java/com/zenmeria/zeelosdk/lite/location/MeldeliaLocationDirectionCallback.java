package com.zenmeria.zeelosdk.lite.location;

/**
 * Receives heading angles that MeldeliaLocationManager passes through unchanged.
 */
public  interface MeldeliaLocationDirectionCallback {

    void onDirectionUpdate(double angle);
}
