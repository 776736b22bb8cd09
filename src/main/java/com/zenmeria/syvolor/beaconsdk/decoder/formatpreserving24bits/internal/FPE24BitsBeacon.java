package com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits.internal;

import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.zenmeria.syvolor.beaconsdk.Beacon;

/**
 * A beacon whose low byte of the major and its minor are its id encrypted under the high byte of
 * the major as round, on the day's key.
 */
public class FPE24BitsBeacon extends Beacon {

    private final byte[] decryptionKey;

    public FPE24BitsBeacon(org.altbeacon.beacon.Beacon internalBeacon, byte[] decryptionKey) {
        super(internalBeacon);
        this.decryptionKey = decryptionKey;
    }

    /**
     * -1 when the id can't be decrypted for the day before, of or after now (NTP time).
     */
    @Override
    public long getUID() {
        return FPE24BitsDecrypt.decrypt(decryptionKey, getMajor() >> 8, ((getMajor() & 0xFF) << 16) | getMinor(),
                AnalyticsManager.getNTPTimestampInMilliseconds() / 1000);
    }
}
