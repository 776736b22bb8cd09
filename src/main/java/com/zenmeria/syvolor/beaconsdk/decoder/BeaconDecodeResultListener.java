package com.zenmeria.syvolor.beaconsdk.decoder;

import com.zenmeria.syvolor.beaconsdk.Beacon;

import java.util.Collection;

public interface BeaconDecodeResultListener {
    /**
     * The decoded beacons, and the ranged beacons that were left undecoded.
     */
    void onSuccess(Collection<Beacon> beacons, Collection<org.altbeacon.beacon.Beacon> invalidBeacons);

    void onFailure(Collection<org.altbeacon.beacon.Beacon> beacons);
}
