/*
 * The error kinds that BeaconManagerNotifier.didError reports.
 */
package com.zenmeria.syvolor.beaconsdk;

public enum BeaconManagerError {
    BLUETOOTH_POWER_OFF,
    RANGING_NOT_START,
    BLE_NOT_SUPPORTED,
    BLE_NOT_FOUND
}
