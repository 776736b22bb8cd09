package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

/**
 * One iBeacon reading: rssi in dBm, the sender's MAC, its uuid, major and minor, and the scan
 * time in nanoseconds since boot.
 */
public class BeaconSignal {
    private final int rssi;
    private final String mac;
    private final String uuid;
    private final int major;
    private final int minor;
    private final long timestamp;

    public BeaconSignal(int rssi, String mac, String uuid, int major, int minor, long timestamp) {
        this.rssi = rssi;
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.timestamp = timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        return mac;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
