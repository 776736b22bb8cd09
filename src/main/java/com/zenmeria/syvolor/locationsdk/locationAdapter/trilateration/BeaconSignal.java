/*
 * Keeps a rolling window of RSSI and distance readings for one beacon, and reports their averages
 * and newest values. Each putSignalWithRSSI call writes one slot of a ring buffer and restarts a
 * countdown on the main thread's Handler. If no reading arrives within the timeout interval, both
 * buffers are cleared and the TimeoutCallback is told. The plan position is set separately through
 * setLocation and read back by the trilateration code.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.os.Handler;
import android.os.Looper;

import com.zenmeria.syvolor.beaconsdk.Beacon;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.math3.stat.StatUtils;

public class BeaconSignal {

    public interface TimeoutCallback {
        public void onTimeout(BeaconSignal signal);
    }

    private UUID uuid;
    private long uid;

    private TrilaterationLocation location;

    private int major;
    private int minor;

    private int windowSize;
    private int sampleSize;
    /**
     * Next slot to write, wrapping to 0 at windowSize, while sampleSize counts the filled slots up
     * to windowSize.
     */
    private int sampleIndex;

    private double rssiSamples[];
    private double distanceSamples[];

    private Double latestRssi;
    private Double latestDistance;

    private long timeoutInterval;

    private TimeoutCallback timeoutCallback;

    /**
     * Bound to the main looper, so the timeout runnable and its callback run on the main thread
     * whichever thread posts or resets them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BeaconSignal(Beacon beacon, int windowSize, long timeoutInterval, TimeoutCallback timeoutCallback) {
        this.uuid = beacon.getUUID();
        this.uid = beacon.getUID();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.windowSize = windowSize;
        this.timeoutInterval = timeoutInterval;
        this.rssiSamples = new double[windowSize];
        this.distanceSamples = new double[windowSize];
        this.timeoutCallback = timeoutCallback;

        // A zero or negative interval turns the timeout off entirely, here and in resetTimeout.
        if (timeoutInterval > 0)
            startTimeoutCountdown();
    }

    private void startTimeoutCountdown() {
        handler.postDelayed(timeoutRunnable, timeoutInterval);
    }

    public void setLocation(TrilaterationLocation location) {
        this.location = location;
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // reset samples to no effect on average calculation
            Arrays.fill(rssiSamples, 0);
            Arrays.fill(distanceSamples, 0);
            // Zeroing both counters makes the next put write slot 0, so the averages cover only
            // new readings; latestRssi and latestDistance survive the reset.
            sampleIndex = 0;
            sampleSize = 0;

            if (timeoutCallback != null)
                timeoutCallback.onTimeout(BeaconSignal.this);
        }
    };

    public void resetTimeout() {
        // This is safe to be called If not cancelled previously.
        handler.removeCallbacks(timeoutRunnable);

        if (timeoutInterval > 0)
            startTimeoutCountdown();
    }

    public void putSignalWithRSSI(double rssi, double distance) {
        if (sampleSize < windowSize) {
            sampleSize++;
        }

        // Only a negative RSSI or a positive distance counts as a reading; otherwise the slot
        // repeats the last good value, or keeps what it already held if there was none yet.
        if (rssi < 0) {
            rssiSamples[sampleIndex] = rssi;
            latestRssi = rssi;
        } else if (latestRssi != null) {
            rssiSamples[sampleIndex] = latestRssi;
        }

        if (distance > 0) {
            distanceSamples[sampleIndex] = distance;
            latestDistance = distance;
        } else if (latestDistance != null) {
            distanceSamples[sampleIndex] = latestDistance;
        }

        // Example: with windowSize 3, four puts leave sampleIndex at 1 and sampleSize at 3.
        if (++sampleIndex >= windowSize) {
            sampleIndex = 0;
        }

        // Every put pushes the timeout back by the full interval.
        resetTimeout();
    }

    @Override
    protected void finalize() throws Throwable {
        handler.removeCallbacks(timeoutRunnable);

        super.finalize();
    }

    public double getRSSIAverage() {
        // Slots 0 to sampleSize-1 are exactly the filled ones, because writing restarts at 0 after
        // a reset; with no samples StatUtils.mean returns NaN.
        return StatUtils.mean(rssiSamples, 0, Math.min(sampleSize, rssiSamples.length));
    }

    public double getDistanceAverage() {
        return StatUtils.mean(distanceSamples, 0, Math.min(sampleSize, distanceSamples.length));
    }

    public double getLatestRSSI() {
        // Steps back one slot with wrap-around, so a sampleIndex of 0 in a window of 3 reads slot
        // 2; returns 0 when the buffer is empty.
        return sampleSize > 0 ? rssiSamples[(sampleIndex - 1 + windowSize) % windowSize] : 0;
    }

    public double getLatestDistance() {
        return sampleSize > 0 ? distanceSamples[(sampleIndex - 1 + windowSize) % windowSize] : 0;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getUid() {
        return uid;
    }

    public TrilaterationLocation getLocation() {
        return location;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
