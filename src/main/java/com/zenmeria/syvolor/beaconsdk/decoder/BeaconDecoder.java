package com.zenmeria.syvolor.beaconsdk.decoder;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

/**
 * Turns ranged beacons into the SDK's beacons, telling the listener which it could decode.
 */
public interface BeaconDecoder {
    void decodeBeacons(Collection<Beacon> beacons, BeaconDecodeResultListener listener);

    boolean isVaildBeacon(Beacon rawBeacon);
}
