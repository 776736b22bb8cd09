package com.zenmeria.syvolor.beaconsdk;

import java.io.Serializable;

/**
 * One scanned beacon in the BeaconCache, with its decoded beacon (null while unknown) and the
 * epoch millisecond time it expires at.
 */
public class BeaconCacheEntry implements Serializable {

    private final org.altbeacon.beacon.Beacon beacon;
    private final Beacon decodedBeacon;
    private final long expiryTime;

    public BeaconCacheEntry(org.altbeacon.beacon.Beacon beacon, Beacon decodedBeacon, long expiryTime) {
        this.beacon = beacon;
        this.decodedBeacon = decodedBeacon;
        this.expiryTime = expiryTime;
    }

    public org.altbeacon.beacon.Beacon getBeacon() {
        return beacon;
    }

    public Beacon getDecodedBeacon() {
        return decodedBeacon;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiryTime;
    }
}
