/*
 * Turns one SNTP exchange into a running clock: getClockOffset derives the offset from the packet
 * timestamps, getSntpTime adds it to the local time base, and now and nowInMilliseconds advance
 * that result by the elapsedRealtime ticks counted since the exchange.
 */
package com.zenmeria.syvolor.analyticssdk.internal;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NtpV3Packet;

public class NTPTime {

    NtpV3Packet packet;

    public NTPTime(NtpV3Packet packet, long elapsedRealtime, long localTimeBase) {
        this.packet = packet;
        this.elapsedRealtimeBase = elapsedRealtime;
        this.localTimeBase = localTimeBase;
    }

    /**
     * Reading of SystemClock.elapsedRealtime paired with the exchange; now and nowInMilliseconds
     * subtract it from the current reading of that clock, so it must come from the same clock.
     */
    private long elapsedRealtimeBase;
    /**
     * Used both as T4, the local arrival time in the offset formula, and as the base that
     * getSntpTime adds the offset to.
     */
    private long localTimeBase;


    /** Time offset in milliseconds */
    public long getClockOffset() {
        // 24, 32 and 40 are the packet offsets of the originate, receive and transmit timestamps
        long T1 = packet.getOriginateTimeStamp().getTime();
        long T2 = packet.getReceiveTimeStamp().getTime();
        long T3 = packet.getTransmitTimeStamp().getTime();
        long T4 = localTimeBase;
        // Example: T1 1000, T2 1600, T3 1610 and T4 1050 give 600 + 560 = 1160, which is halved to
        // an offset of 580 ms.
        long delta = (T2 - T1) + (T3 - T4);
        return delta / 2;
    }

    /** System.currentTimeMillis counterpart in milliseconds */
    public long getSntpTime()
    {
        return localTimeBase + getClockOffset();
    }

    public long now() {
        long sntpTime = getSntpTime();
        long ntpTimeReference = elapsedRealtimeBase;

        long systemTimeReference = SystemClock.elapsedRealtime();

        long timeInMilliseconds = systemTimeReference - ntpTimeReference + sntpTime;

        // Integer division truncates to whole seconds, so 12999 ms gives 12.
        return timeInMilliseconds / 1000;
    }

    public long nowInMilliseconds() {

        long sntpTime = getSntpTime();
        long ntpTimeReference = elapsedRealtimeBase;
        long systemTimeReference = SystemClock.elapsedRealtime();

        // Example: a base reading of 5000, a current reading of 8000 and SNTP time S give S +
        // 3000.
        return systemTimeReference - ntpTimeReference + sntpTime;
    }

}
