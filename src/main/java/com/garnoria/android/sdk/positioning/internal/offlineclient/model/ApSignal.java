package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

/**
 * One Wi-Fi access point reading: its BSSID, rssi in dBm, the scan time in microseconds and the
 * frequency in MHz.
 */
public class ApSignal {
    private final String apAddress;
    private final double rssi;
    private final long microTimestamp;
    private final int frequency;

    public ApSignal(String apAddress, double rssi, long microTimestamp, int frequency) {
        this.apAddress = apAddress;
        this.rssi = rssi;
        this.microTimestamp = microTimestamp;
        this.frequency = frequency;
    }

    public String getApAddress() {
        return apAddress;
    }

    public double getRssi() {
        return rssi;
    }

    public long getMicroTimestamp() {
        return microTimestamp;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * "bssid,rssi" with the rssi in whole dBm, e.g. "aa:bb:cc:dd:ee:ff,-67".
     */
    public String toPairString() {
        return apAddress + "," + (int) rssi;
    }
}
