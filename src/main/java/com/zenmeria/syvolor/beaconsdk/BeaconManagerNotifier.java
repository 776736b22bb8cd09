package com.zenmeria.syvolor.beaconsdk;

import java.util.Collection;

/**
 * Hears what a BeaconManager ranges, Bluetooth turning on or off, and errors.
 */
public interface BeaconManagerNotifier {
    void didRangeBeacons(Collection<Beacon> beacons);

    void didChangeBluetoothPoweredState(boolean bluetoothIsOn);

    void didError(BeaconManagerError error);
}
